package act_02;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
   @Test
   public void splashLeadsToTitle() {
      Emu emu = Emu.start();
      assertEquals("act_02.GameCanvas", emu.canvas.getClass().getName());
      emu.waitFor("screen", 1);
   }
}
