package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu (left soft in play), and the overwrite question a saved game brings to the title. */
public class PauseTest {
   /** Moves the pause cursor to item (0 cheats, 1 resume, 2 help, 3 title) and confirms it. */
   static void choose(Emu emu, int item) {
      while (emu.i("pauseIndex") != item) {
         emu.press(Emu.DOWN);
      }
      emu.press(Emu.FIRE);
   }

   /** Pause, then back to the title, which saves: there is a saved game from here on. */
   static void saveAndQuitToTitle(Emu emu) {
      emu.press(Emu.SOFT_LEFT);
      choose(emu, 3);
      emu.waitFor("screen", 1);
   }

   @Test
   public void pauseHelpAndResume() {
      Emu emu = Emu.play();
      emu.hold(Emu.RIGHT, 300);
      int x = emu.i("player.posX");
      emu.press(Emu.SOFT_LEFT);
      assertEquals(7, emu.i("gameState"));
      choose(emu, 2);
      assertEquals(7, emu.i("pauseState"));
      emu.press(Emu.SOFT_RIGHT);
      assertEquals(1, emu.i("pauseState"));
      choose(emu, 1);
      assertEquals(2, emu.i("gameState"));
      assertEquals(x, emu.i("player.posX"));
   }

   @Test
   public void titleSavesAndContinueRestoresTheStage() {
      Emu emu = Emu.play();
      emu.set("nextStage", 4); // as an exit to stage 4 would
      emu.waitFor("lastStage", 4);
      emu.hold(Emu.RIGHT, 300);
      int x = emu.i("player.posX");
      saveAndQuitToTitle(emu);
      TitleTest.choose(emu, 1);
      emu.waitFor("gameState", 2);
      assertEquals(4, emu.i("lastStage"));
      assertEquals(x, emu.i("player.posX"));
      // play goes on: the pause menu's first item is the one under its cursor, the cheat shop
      emu.press(Emu.SOFT_LEFT);
      emu.press(Emu.FIRE);
      assertEquals(8, emu.i("pauseState"));
   }

   @Test
   public void newGameOverASavedGameAsksFirst() {
      Emu emu = Emu.play();
      emu.set("player.hitCounter", 7); // red stars, kept by the save
      saveAndQuitToTitle(emu);
      TitleTest.choose(emu, 0);
      emu.waitFor("screen", 11);
      assertTrue(emu.texts().contains("确定"));
      emu.press(Emu.SOFT_RIGHT);
      assertEquals(1, emu.i("screen"));
      TitleTest.choose(emu, 0);
      emu.waitFor("screen", 11);
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 2);
      assertEquals(0, emu.i("lastStage"));
      assertEquals(0, emu.i("player.hitCounter"));
   }
}
