package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The 26 stages: each loads with the player on floor at its spawn point and a way on. */
public class StageTest {
   static final int[] BOSS_STAGES = {3, 7, 11, 17, 21, 25};

   /** Starts a new game from the title and waits for play on stage 0. */
   static Emu newGame() {
      Emu emu = Emu.title();
      emu.choose(0);
      emu.waitFor("screen", 5);
      emu.waitFor("gameState", 2);
      return emu;
   }

   static boolean isBossStage(int stage) {
      for (int b : BOSS_STAGES) {
         if (b == stage) {
            return true;
         }
      }
      return false;
   }

   /** A jump by key (KEY3: to the right), then waits until the player stands again. */
   static void jump(Emu emu, int... keys) {
      for (int key : keys) {
         emu.press(key);
      }
      long end = System.currentTimeMillis() + 4000;
      while (emu.i("player.animSet") != 0 && System.currentTimeMillis() < end) {
         Emu.sleep(20);
      }
   }

   /** Stage 0 (stages.py stage0_terrain): over the block, up the ledges to the walkway, over the
    * plate and the box, down to the ledge, a double jump onto the exit block, right into the exit. */
   @Test
   public void stageZeroIsCrossedByKeysIntoStageOne() {
      Emu emu = newGame();
      emu.runRight(144);
      jump(emu, Emu.KEY3);
      assertTrue("over the block", emu.i("player.posX") > 224);
      emu.runRight(330);
      for (int i = 0; i < 6 && emu.i("player.posY") > 176; i++) {
         jump(emu, Emu.KEY3);
      }
      assertEquals("on the walkway", 176, emu.i("player.posY"));
      emu.runRight(880);
      for (int i = 0; i < 6 && emu.i("player.posX") < 1060; i++) {
         jump(emu, Emu.KEY3);
      }
      assertEquals("down on the ledge", 208, emu.i("player.posY"));
      emu.runRight(1280);
      jump(emu, Emu.KEY3, Emu.KEY3);
      assertEquals("double jump onto the exit block", 144, emu.i("player.posY"));
      emu.runRight(1440);
      emu.waitFor("screen", 6);
      emu.waitFor("nextStage", -1);
      assertEquals(1, emu.i("lastStage"));
      assertEquals(2, emu.i("gameState"));
      int spawn = emu.i("loader.spawnPoints[0]");
      assertEquals(spawn >> 21 & 2047, emu.i("player.posX"));
      assertEquals(spawn >> 10 & 2047, emu.i("player.posY"));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }

   @Test
   public void everyStageHasPlayerOnFloorAtSpawnAndAnExitOrBoss() {
      Emu emu = newGame();
      for (int stage = 0; stage <= 25; stage++) {
         emu.load(stage);
         String at = "stage " + stage;
         assertEquals(at, stage, emu.i("lastStage"));
         int spawn = emu.i("loader.spawnPoints[0]");
         int x = emu.i("player.posX"), y = emu.i("player.posY");
         assertEquals(at + " spawn x", spawn >> 21 & 2047, x);
         assertEquals(at + " spawn y", spawn >> 10 & 2047, y);
         int floor = (Integer) emu.call(emu.canvas, "tileAt", x / 16, y / 16);
         assertTrue(at + " floor attr " + floor, floor == -2 || floor == 2 || floor == 5);
         if (isBossStage(stage)) {
            Object actors = emu.get("actors");
            int bosses = 0;
            for (int i = 0; i < Array.getLength(actors); i++) {
               bosses += emu.i("actors[" + i + "].mode") == 1 ? 1 : 0;
            }
            assertEquals(at + " bosses", 1, bosses);
         } else {
            boolean leadsOn = false;
            for (short[] exit : (short[][]) emu.get("loader.exitAreas")) {
               leadsOn |= exit[4] == stage + 1;
            }
            assertTrue(at + " has an exit to the next stage", leadsOn);
            Emu.sleep(100);
            assertEquals(at + " still standing", y, emu.i("player.posY"));
         }
      }
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
