package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Interruption: another screen hides the canvas (hideNotify), and screen 8 takes over. */
public class InterruptTest {
   @Rule
   public TemporaryFolder home = new TemporaryFolder();

   /** Shows another screen in the canvas's place, as a call would, and then the canvas again. */
   static void interrupt(Emu emu) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      Displayable canvas = display.getCurrent();
      display.setCurrent(new Form("call"));
      emu.waitFor("screen", 8);
      display.setCurrent(canvas);
   }

   @Test
   public void screen8ShowsItsLabelsAndLeftSoftResumesPlay() {
      Emu emu = Emu.play();
      emu.hold(Emu.RIGHT, 300);
      interrupt(emu);
      int x = emu.i("player.posX"); // play stands still on screen 8
      List<String> texts = emu.texts();
      assertEquals(3, texts.size()); // title, left and right label
      for (String text : texts) {
         assertFalse(text.isEmpty());
      }
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("screen", 5);
      assertEquals(2, emu.i("gameState"));
      assertEquals(x, emu.i("player.posX"));
   }

   @Test
   public void rightSoftSavesAndEndsTheMidlet() throws Exception {
      Emu emu = Emu.titleWithFiles(home.getRoot());
      emu.choose(0);
      emu.waitFor("gameState", 2);
      RecordStore.deleteRecordStore("data"); // the stage's own save: only screen 8's may count
      interrupt(emu);
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("quit", 1); // set after the save
      SaveTest.end(emu);
      assertFalse(MIDletBridge.getCurrentMIDlet() == emu.midlet);
      emu = Emu.titleWithFiles(home.getRoot());
      emu.choose(1);
      emu.waitFor("gameState", 2);
   }
}
