package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Losing: the last life lost, the continue offer, game over and back to the title. */
public class LoseTest {
   /** One life and one health point left, and the player kept on the first enemy until it hurts. */
   static void loseLastLife(Emu emu) {
      emu.set("player.lives", 1);
      emu.set("player.originX", 1);
      long end = System.currentTimeMillis() + 20000;
      while (emu.i("gameState") != 15 && System.currentTimeMillis() < end) {
         emu.set("player.posX", emu.i("actors[1].posX"));
         emu.set("player.posY", emu.i("actors[1].posY"));
         Emu.sleep(50);
      }
      assertEquals(15, emu.i("gameState"));
   }

   @Test
   public void lastLifeOffersContinueThenGameOverThenTitle() {
      Emu emu = Emu.play();
      loseLastLife(emu);
      assertTrue(emu.texts().contains("主角原地复活:"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("gameState", 1);
      List<String> texts = emu.texts();
      assertEquals(2, texts.size());
      assertFalse(texts.get(0).isEmpty());
      emu.press(Emu.FIRE);
      emu.waitFor("screen", 1);
   }

   @Test
   public void gameOverContinuesOnceFromTheChapterStart() {
      Emu emu = Emu.play();
      emu.set("nextStage", 5); // as the exit from stage 4 would
      emu.waitFor("lastStage", 5);
      loseLastLife(emu);
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("gameState", 1);
      emu.press(Emu.FIRE);
      emu.waitFor("screen", 1);
      emu.choose(1);
      emu.waitFor("gameState", 2);
      assertEquals(4, emu.i("lastStage"));
      emu.set("nextStage", 5);
      emu.waitFor("lastStage", 5);
      Emu.sleep(200); // the stage's own save has run
      assertEquals(5, emu.i("lastStage"));
   }
}
