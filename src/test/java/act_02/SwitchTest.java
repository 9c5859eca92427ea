package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: plates, attack switches, spikes and fire, lifts and conveyors. */
public class SwitchTest {
   @Test
   public void platesSwitchesTrapsAndPlatforms() {
      // stage 0, walkway y 176: a box at x 1008 and, left of it, the plate of camera event 1
      // (x 928..959); blades at x 800..900 cut the walkway
      final Emu emu = Emu.stage(0);
      emu.place(1050, 176);
      String states = emu.watch("gameState", () -> emu.hold(Emu.LEFT, 1200), 0);
      assertTrue("the box on the plate plays camera event 1: " + states, states.startsWith("2 8"));
      emu.waitFor("gameState", 2);
      assertEquals("once", -1, ((byte[]) emu.get("player.stage.saveFlags"))[0]);
      emu.set("npcs[0].posX", 1008);
      emu.waitFor("props[0].animSet", 0);
      emu.place(1050, 176);
      states = emu.watch("gameState", () -> emu.hold(Emu.LEFT, 1200), 0);
      assertEquals("the plate is pressed again", 3, emu.i("props[0].animSet"));
      assertEquals("but the event does not play again", "2", states);
      emu.place(1040, 176);
      emu.hold(Emu.RIGHT, 300);
      emu.waitFor("player.posY", 208);   // off the walkway's end onto the ledge below

      emu.set("player.idleTimer", 0);
      emu.place(800, 176);
      emu.waitFor("player.originX", 7);   // a blade costs 3

      // stage 2: the lift (48x16, top y 224) ferries x 600 -> 780 over a fire strip (x 624..751)
      emu.load(2);
      emu.place(600, 200);
      emu.waitFor("player.posY", emu.i("platforms[0].posY") + 1);
      int x = emu.i("player.posX");
      Emu.sleep(500);
      assertTrue("the lift carries the player", emu.i("player.posX") > x + 10);
      emu.set("player.idleTimer", 0);
      emu.set("player.originX", 10);
      emu.place(700, 256);
      emu.waitFor("player.originX", 6);

      // stage 10: a conveyor (x 320..511, y 224) pushes left; the switch at x 552 reverses it
      emu.load(10);
      emu.place(450, 224);
      Emu.sleep(300);
      assertTrue("the conveyor carries the player left", emu.i("player.posX") < 450 - 10);
      emu.place(525, 224);
      emu.press(Emu.RIGHT);
      emu.place(525, 224);
      emu.press(Emu.FIRE);
      assertEquals("hitting the switch plays its camera event", 8, emu.i("gameState"));
      emu.waitFor("gameState", 2);
      assertEquals("and reverses the conveyor", 1, emu.i("movingPlatforms[0].moveDirection"));
      emu.place(450, 224);
      Emu.sleep(300);
      assertTrue("which now carries the player right", emu.i("player.posX") > 450 + 10);
      emu.place(525, 224);
      emu.press(Emu.FIRE);
      Emu.sleep(300);
      assertEquals("a second hit turns it back", 0, emu.i("movingPlatforms[0].moveDirection"));
      assertFalse(emu.i("gameState") == 8);
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
