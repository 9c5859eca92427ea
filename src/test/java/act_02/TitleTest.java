/*
 * Drives the title menu from a fresh MIDlet through each of its items. Each test reads the game's
 * screen number to follow where a choice leads.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Title menu: splash, cursor, continue without a record, help, more games, exit. */
public class TitleTest {
   @Test
   public void splashLeadsToTitleAndCursorWraps() {
      Emu emu = Emu.start();
      assertEquals("act_02.GameCanvas", emu.canvas.getClass().getName());
      emu.waitFor("screen", 1);
      emu.press(Emu.DOWN);
      assertEquals(1, emu.i("menuIndex"));
      emu.press(Emu.UP);
      emu.press(Emu.UP);
      // The cursor starts at 0, so DOWN gives 1, and UP twice goes back to 0 and then wraps to the
      // last index, 4.
      assertEquals(4, emu.i("menuIndex"));
   }

   @Test
   public void continueWithoutRecordAndHelpReturnToTitle() {
      Emu emu = Emu.title();
      // With no saved game, continue opens screen 10, which right soft closes again.
      emu.choose(1);
      emu.waitFor("screen", 10);
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("screen", 1);

      emu.choose(2);
      emu.waitFor("screen", 2);
      int top = emu.i("scrollY");
      Emu.sleep(300);
      // Help scrolls upward by itself, so scrollY only drops while the screen stays open.
      assertTrue("help text scrolls", emu.i("scrollY") < top);
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("screen", 1);
   }

   @Test
   public void moreGamesOpensTheInfoUrl() {
      final List<String> texts = new ArrayList<String>();
      // Opening the link shows up as an emulator message, so this listener collects message texts
      // to catch it.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            // The listener may run on another thread, so the list is locked while the test reads
            // it.
            synchronized (texts) {
               texts.add(text);
            }
         }
      });
      Emu emu = Emu.title();
      emu.choose(3);
      emu.waitFor("screen", 12);
      emu.press(Emu.SOFT_LEFT);
      long end = System.currentTimeMillis() + 5000;
      while (texts.isEmpty() && System.currentTimeMillis() < end) {
         Emu.sleep(20);
      }
      synchronized (texts) {
         assertTrue(texts.toString(), texts.toString().contains("http://game.example"));
      }
   }

   @Test
   public void exitEndsTheMidlet() {
      Emu emu = Emu.title();
      // UP from index 0 wraps to item 4, exit.
      emu.press(Emu.UP);
      // FIRE is pressed up to five times, stopping once the game sets quit.
      for (int n = 0; n < 5 && !emu.is("quit"); n++) {
         emu.press(Emu.FIRE);
         Emu.sleep(300);
      }
      long end = System.currentTimeMillis() + 5000;
      // Gives the emulator up to five seconds to let go of the MIDlet before checking that it
      // ended.
      while (MIDletBridge.getCurrentMIDlet() == emu.midlet && System.currentTimeMillis() < end) {
         Emu.sleep(20);
      }
      assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
