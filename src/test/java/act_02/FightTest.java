/*
 * Checks fighting through Emu on stage 0 and stage 3. Each case puts the player by an enemy whose
 * place the stage fixes, presses keys, then reads the player's fields and the bullet pools back to
 * test blinking after a hit, the FIRE combo, the crouch attack, the boomerang, the meteors and the
 * boss's catching shot. Health starts at 10, so a touch (2) leaves 8 and a shot (1) leaves 9.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3, fighting, and the projectiles. */
public class FightTest {
   /**
    * Counts the flying entries among indexes 0..9 of pool, adding Emu.i's 1 or 0 for each enabled
    * flag. The pool must have at least ten entries.
    */
   static int shots(Emu emu, String pool) {
      int n = 0;
      for (int i = 0; i < 10; i++) {
         n += emu.i(pool + "[" + i + "].enabled");
      }
      return n;
   }

   @Test
   public void enemyHitBlinkThenComboAndCrouchAttack() {
      // stage 0: a melee enemy (actors[2], 6 hp) patrols the floor around x 712
      final Emu emu = Emu.stage(0);
      // At 0 the player is not blinking (see the next assertion), so the enemy's touch can land.
      emu.set("player.idleTimer", 0);
      emu.place(700, 304);
      emu.waitFor("player.originX", 8);
      assertTrue("a hit starts the blinking", emu.i("player.idleTimer") > 0);
      // The distinct drawEnabled values in order over 1.2 s, so "1 0 1 0" means the sprite is
      // shown and hidden in turn.
      String shown = emu.watch("player.drawEnabled", () -> { }, 1200);
      assertTrue("the player blinks: " + shown, shown.contains("1 0 1 0"));
      assertEquals("and is safe while blinking", 8, emu.i("player.originX"));
      // A second touch, 8 - 2, once the blink has run out.
      emu.waitFor("player.originX", 6);

      emu.set("player.idleTimer", 1);
      emu.place(690, 304);
      // The press only turns the player to face the enemy; the place call after it undoes the step
      // it walked.
      emu.press(Emu.RIGHT);
      emu.place(690, 304);
      String moves = emu.watch("player.animSet", () -> {
         // FIRE is held only 60 ms and the third blow waits for animSet 9, so each press falls
         // inside the blow before it and chains 8, 9, 10.
         emu.hold(Emu.FIRE, 60);
         emu.hold(Emu.FIRE, 60);
         emu.waitFor("player.animSet", 9);
         emu.hold(Emu.FIRE, 60);
      }, 1000);
      assertTrue("5 5 5 chains the three attacks: " + moves, moves.contains("8 9 10 0"));
      // The clamp is there because the combo can push health below 0.
      assertEquals("the enemy is hurt to death", 0, Math.max(0, emu.i("actors[2].originX")));
      assertFalse("and gone", emu.is("actors[2].active"));
      String again = emu.watch("player.animSet", () -> {
         emu.hold(Emu.FIRE, 60);
         // The second press comes only after animSet is back at 0, yet the result must be "0 8 0
         // 9": the second blow, not the first again.
         emu.waitFor("player.animSet", 0);
         emu.hold(Emu.FIRE, 60);
      }, 300);
      assertTrue("5 just after an attack ends strikes the second blow: " + again,
            again.startsWith("0 8 0 9"));

      String low = emu.watch("player.animSet", () -> {
         emu.press(Emu.DOWN);
         emu.press(Emu.FIRE);
      }, 300);
      // animSet 2 is the crouch and 16 the crouch attack; the sequence ends back in the crouch.
      assertTrue("down, then 5: the crouch attack: " + low, low.endsWith("2 16 2"));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }

   @Test
   public void shotsFlyAndHurt() {
      // stage 0: actors[1] shoots along the floor from x 536..632, actors[2] and [3] stand near 700
      final Emu emu = Emu.stage(0);
      emu.set("player.idleTimer", 0);
      // Just left of actors[1]'s firing range of 536..632, so its shots reach the player.
      emu.place(520, 304);
      emu.waitFor("player.originX", 9);   // a shot costs 1 (a touch costs 2)

      emu.set("player.idleTimer", 1);
      emu.place(502, 304);
      emu.press(Emu.RIGHT);
      emu.place(502, 304);
      emu.set("player.stamina", 100);
      emu.press(Emu.STAR);
      assertEquals("* costs half the magic", 50, emu.i("player.stamina"));
      // canRelease stays false while the boomerang flies, until Bullet.updateBoomerang catches it
      // and re-arms it.
      assertFalse(emu.is("player.canRelease"));
      assertEquals("the boomerang flies", 1, shots(emu, "bullets"));
      emu.waitFor("actors[1].active", 0);
      emu.waitFor("player.canRelease", 1);
      assertEquals("it came back", 0, shots(emu, "bullets"));
      emu.press(Emu.STAR);
      assertFalse("* works again", emu.is("player.canRelease"));
      // Below 50, so the second throw spends magic too.
      assertTrue(emu.i("player.stamina") < 50);
      emu.waitFor("player.canRelease", 1);

      emu.place(690, 304);
      emu.press(Emu.POUND);
      assertEquals("# needs full magic", 0, shots(emu, "bullets"));
      emu.set("player.stamina", 100);
      int hp = emu.i("actors[2].originX") + emu.i("actors[3].originX");
      emu.press(Emu.POUND);
      // At most 4 allows for magic regained between the press and this read.
      assertTrue("# spends all the magic", emu.i("player.stamina") <= 4);
      assertEquals("and drops six meteors", 6, shots(emu, "bullets"));
      // Waiting for magic to reach 8 gives the meteors time to fall.
      emu.waitFor("player.stamina", 8);
      assertTrue("a meteor hurt an enemy",
            emu.i("actors[2].originX") + emu.i("actors[3].originX") < hp);

      // a boomerang still flying when the stage changes; stage 3: after the intro the boss fires
      // an aimed stream that catches the player, who struggles free with 5
      emu.set("player.stamina", 100);
      // The boomerang thrown here is still in flight when stage 3 loads.
      emu.press(Emu.STAR);
      emu.load(3);
      // With the precedence (i < 40 && not playing) || i < 3, there are at least three presses
      // even if play has already resumed, and at most 40 otherwise.
      for (int i = 0; i < 40 && emu.i("gameState") != 2 || i < 3; i++) {
         emu.press(Emu.FIRE);
      }
      emu.set("player.idleTimer", 0);
      int health = emu.i("player.originX");
      long end = System.currentTimeMillis() + 15000;
      while (!emu.is("player.isBusy") && System.currentTimeMillis() < end) {
         Emu.sleep(20);
      }
      assertTrue("the boss's shot caught the player", emu.is("player.isBusy"));
      // A caught shot costs 1.
      assertEquals("and cost health", health - 1, emu.i("player.originX"));
      for (int k = 0; k < 10 && emu.is("player.isBusy"); k++) {
         emu.press(Emu.FIRE);
      }
      assertFalse("pressing 5 frees the player", emu.is("player.isBusy"));
      emu.set("player.stamina", 100);
      emu.press(Emu.STAR);
      // 100 halves to 50, plus up to 4 regained; this shows canRelease was re-armed across the
      // stage change.
      assertTrue("* works on the new stage", emu.i("player.stamina") <= 54);
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
