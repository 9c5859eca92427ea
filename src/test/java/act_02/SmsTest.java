/*
 * Tests the cheat shop and the paid continue, both paid by SMS sends that fail until a test calls
 * Paid.set(true). buyLives walks the pause menu into the shop and confirms its first offer, and
 * LoseTest.loseLastLife brings up the continue offer. Paid sets a static flag shared by every
 * test, so it is reset after each one.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Paid;

/** The cheat shop and the paid continue, paid by SMS through the stand-in. */
public class SmsTest {
   /** Pause, 游戏秘籍, the first item (3 lives), and 确定 on its offer page. */
   static void buyLives(Emu emu) {
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("gameState", 7);
      PauseTest.choose(emu, 0);
      emu.waitFor("pauseState", 8);
      emu.press(Emu.FIRE);
      emu.waitFor("pauseState", 9);
      emu.press(Emu.SOFT_LEFT);
   }

   /**
    * Without this reset, a paid test would leave later tests in this run paid, whatever order
    * JUnit picks.
    */
   @After
   public void unpaid() {
      Paid.set(false);
   }

   @Test
   public void unpaidShopItemFailsAndRightSoftReturnsToPause() {
      Emu emu = Emu.play();
      buyLives(emu);
      emu.waitFor("shopReady", 0);
      // Status 1 follows a refused send; the paid test below waits for 0 after a send that went
      // through.
      emu.waitFor("smsSender.status", 1);
      assertTrue(emu.texts().contains("发送失败"));
      // The refused purchase leaves the starting 3 lives as they were.
      assertEquals(3, emu.i("player.lives"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("pauseState", 1);
   }

   @Test
   public void unpaidContinueFailsAndRightSoftLeadsToGameOver() {
      Emu emu = Emu.play();
      LoseTest.loseLastLife(emu);
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("purchaseDone", 1);
      assertTrue(emu.texts().contains("发送失败"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("gameState", 1);
      emu.press(Emu.FIRE);
      emu.waitFor("screen", 1);
   }

   @Test
   public void paidShopRewardAndPaidContinueTakeEffect() {
      Paid.set(true);
      Emu emu = Emu.play();
      buyLives(emu);
      emu.waitFor("smsSender.status", 0);
      assertTrue(emu.texts().contains("发送完成"));
      // The 3 starting lives plus the 3 bought give 6.
      assertEquals(6, emu.i("player.lives"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("pauseState", 1);
      PauseTest.choose(emu, 1);
      emu.waitFor("gameState", 2);

      LoseTest.loseLastLife(emu);
      // The x is taken before paying, so the check below proves the continue revives the player
      // where they fell.
      int x = emu.i("player.posX");
      emu.press(Emu.SOFT_LEFT);
      emu.waitFor("purchaseDone", 1);
      assertTrue(emu.texts().contains("发送成功"));
      emu.press(Emu.SOFT_RIGHT);
      emu.waitFor("gameState", 2);
      assertEquals(0, emu.i("lastStage"));
      // The continue gives 3 lives on the same stage 0.
      assertEquals(3, emu.i("player.lives"));
      assertEquals(x, emu.i("player.posX"));
   }
}
