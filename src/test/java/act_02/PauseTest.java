package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu (left soft in play), and the overwrite question a saved game brings to the title. */
public class PauseTest {
   /** Moves the pause cursor to item (0 cheats, 1 resume, 2 help, 3 title) and confirms it. */
   static void choose(Emu emu, int item) {
      while (emu.i("pauseIndex") != item) {
         int at = emu.i("pauseIndex");
         emu.press(Emu.DOWN);
         emu.waitFor("pauseIndex", (at + 1) % 4);
      }
      emu.press(Emu.FIRE);
   }

   /**
    * Pause, then back to the title, which saves: there is a saved game from here on. Returns the
    * player's x as it was saved.
    */
   static int saveAndQuitToTitle(Emu emu) {
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 7);
      int x = emu.i("player.posX");
      choose(emu, 3);
      emu.waitFor("screen", 1);
      return x;
   }

   @Test
   public void pauseHelpAndResume() {
      Emu emu = Emu.play();
      emu.hold(Emu.RIGHT, 300);
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 7);
      int x = emu.i("player.posX");
      choose(emu, 2);
      emu.waitFor("pauseState", 7);
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("pauseState", 1);
      choose(emu, 1);
      emu.waitFor("gameState", 2);
      assertEquals(x, emu.i("player.posX"));
   }

   @Test
   public void titleSavesAndContinueRestoresTheStage() {
      Emu emu = Emu.play();
      emu.set("nextStage", 4); // as an exit to stage 4 would
      emu.waitFor("lastStage", 4);
      emu.hold(Emu.RIGHT, 300);
      int x = saveAndQuitToTitle(emu);
      emu.choose(1);
      emu.waitFor("gameState", 2);
      assertEquals(4, emu.i("lastStage"));
      assertEquals(x, emu.i("player.posX"));
      // play goes on: the pause menu's first item is the one under its cursor, the cheat shop
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 7);
      emu.press(Emu.FIRE);
      emu.waitFor("pauseState", 8);
   }

   @Test
   public void newGameOverASavedGameAsksFirst() {
      Emu emu = Emu.play();
      emu.set("player.hitCounter", 7); // red stars, kept by the save
      saveAndQuitToTitle(emu);
      emu.choose(0);
      emu.waitFor("screen", 11);
      assertTrue(emu.texts().contains("确定"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("screen", 1);
      emu.choose(0);
      emu.waitFor("screen", 11);
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 2);
      assertEquals(0, emu.i("lastStage"));
      assertEquals(0, emu.i("player.hitCounter"));
   }
}
