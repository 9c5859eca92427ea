package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Boss stages: the intro dialogs, the guardians, the beaten boss that leads on, and the ending. */
public class BossTest {
   /** Index in actors of the stage's boss (the mode-1 actor). */
   static int boss(Emu emu) {
      for (int i = 0; i < Array.getLength(emu.get("actors")); i++) {
         if (emu.i("actors[" + i + "].mode") == 1) {
            return i;
         }
      }
      throw new AssertionError("no boss");
   }

   /** The dialog and page shown: "id/pageIndex". */
   static String page(Emu emu) {
      return emu.i("dialogId") + "/" + emu.i("pageIndex");
   }

   /** Presses FIRE through the script's dialogs until path has the value it leads to. */
   static void playScript(Emu emu, String path, int value) {
      emu.waitFor("pendingEvent", -1);
      long end = System.currentTimeMillis() + 20000;
      while (emu.i(path) != value && System.currentTimeMillis() < end) {
         if (emu.i("gameState") == 5) {
            emu.press(Emu.FIRE);
         }
         Emu.sleep(20);
      }
      emu.waitFor(path, value);
   }

   /** Brings the boss to its last hit point and lands the hit with the attack key. */
   static void beatBoss(Emu emu) {
      String boss = "actors[" + boss(emu) + "]";
      emu.set(boss + ".originX", 1);
      long end = System.currentTimeMillis() + 20000;
      while (emu.i(boss + ".active") == 1 && System.currentTimeMillis() < end) {
         int d = emu.i(boss + ".posX") - emu.i("player.posX");
         if (Math.abs(d) > 36) {
            emu.hold(d > 0 ? Emu.RIGHT : Emu.LEFT, 60);
         } else {
            emu.press(Emu.FIRE);
         }
      }
      assertEquals("boss beaten", 0, emu.i(boss + ".active"));
   }

   @Test
   public void introDialogsAdvanceByKeysAndTheBeatenBossLeadsToTheNextChapter() {
      Emu emu = StageTest.newGame();
      emu.load(3);
      emu.waitFor("gameState", 5);
      List<Integer> dialogs = new ArrayList<Integer>();
      long end = System.currentTimeMillis() + 20000;
      while (emu.i("gameState") != 2 && System.currentTimeMillis() < end) {
         if (emu.i("gameState") != 5) {
            Emu.sleep(20);
            continue;
         }
         int id = emu.i("dialogId");
         String at = page(emu);
         if (!dialogs.contains(id)) {
            dialogs.add(id);
         }
         emu.waitFor("textComplete", 1);
         Emu.sleep(300);
         assertEquals("a dialog waits for a key", at + " 5", page(emu) + " " + emu.i("gameState"));
         if (at.endsWith("/0")) {
            String body = ((String[]) emu.get("loader.textLines"))[id].split(":")[1];
            assertEquals("the box shows the dialog's text", body, emu.get("visibleText"));
         }
         emu.press(Emu.FIRE);
         assertTrue("the key turns the page or closes the dialog", !at.equals(page(emu))
               || emu.i("gameState") != 5);
      }
      assertEquals("stage 3's intro: knight, then boss", Arrays.asList(7, 8), dialogs);
      emu.waitFor("gameState", 2);

      // a hit step as large as the player's blow (2) still takes a point off
      emu.set("actors[" + boss(emu) + "].height", 2);
      beatBoss(emu);
      playScript(emu, "screen", 6);
      List<String> texts = emu.texts();
      for (String line : ((String[][]) emu.get("loader.storyTexts"))[1]) {
         assertTrue("chapter 1's story on the loading screen: " + texts, texts.contains(line));
      }
      emu.waitFor("nextStage", -1);
      assertEquals("first stage of the next chapter", 4, emu.i("lastStage"));
      assertEquals(2, emu.i("gameState"));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }

   @Test
   public void beatingStage25sBossShowsTheEndingThenAnyKeyTheTitle() {
      Emu emu = StageTest.newGame();
      emu.load(25);
      playScript(emu, "gameState", 2);
      // a guardian woken as the boss's summons wake it walks one 2-px step a frame, then sleeps
      emu.set("guardians[0].paused", true);
      emu.set("guardians[0].active", true);
      String walk = emu.watch("guardians[0].posX", () -> { }, 400);
      emu.set("guardians[0].paused", false);
      assertTrue("a woken guardian walks 2 px a frame: " + walk, walk.contains("100 98 96"));
      beatBoss(emu);
      playScript(emu, "gameState", 0);
      assertEquals(Arrays.asList((String[]) emu.get("endingLines")), emu.texts());
      emu.press(Emu.KEY1);
      emu.waitFor("screen", 1);
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
