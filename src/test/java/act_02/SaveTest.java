package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** Saving: the save point's 自动保存, and the save made on entering a stage outliving the MIDlet. */
public class SaveTest {
   @Rule
   public TemporaryFolder home = new TemporaryFolder();

   /** Ends the MIDlet without any save of its own, as closing it on the phone would. */
   static void end(Emu emu) {
      emu.set("quit", true);
      long end = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getCurrentMIDlet() == emu.midlet && System.currentTimeMillis() < end) {
         Emu.sleep(20);
      }
   }

   @Test
   public void steppingOntoTheSavePointShowsAutoSave() {
      Emu emu = Emu.play(); // the player starts on stage 0's save point
      emu.hold(Emu.RIGHT, 400);
      emu.hold(Emu.LEFT, 400);
      emu.waitFor("player.hasCollided", 1);
      assertTrue(emu.texts().contains("自动保存"));
   }

   @Test
   public void enteringAStageSavesForContinueAfterRestart() {
      Emu emu = Emu.titleWithFiles(home.getRoot());
      emu.choose(0);
      emu.waitFor("gameState", 2);
      emu.set("player.rank", 3);
      emu.set("nextStage", 4); // as an exit to stage 4 would
      emu.waitFor("lastStage", 4);
      end(emu);
      emu = Emu.titleWithFiles(home.getRoot());
      emu.choose(1);
      emu.waitFor("gameState", 2);
      assertEquals(4, emu.i("lastStage"));
      assertEquals("the player as saved", 3, emu.i("player.rank"));
   }
}
