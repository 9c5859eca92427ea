package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. It creates the one GameCanvas on the first startApp and shows
 * it; GameCanvas reaches the MIDlet through instance (platformRequest, destroyApp).
 */
public class Start extends MIDlet {
   static Start instance;
   GameCanvas canvas;

   public Start() {
      instance = this;
   }

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         this.canvas.appUrl = this.getAppProperty("MIDlet-Info-URL");
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
