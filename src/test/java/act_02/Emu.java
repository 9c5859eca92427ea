package act_02;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator (headless, the 240x320 device, its own MIDlet class
 * loader) and drives it with key presses. The game's classes live in that loader, so its state is
 * read by reflection, as paths of field names from the canvas ("player.posX").
 */
final class Emu {
   static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, KEY0 = 48, KEY1 = 49,
         KEY3 = 51, KEY7 = 55, STAR = 42, POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   final Object midlet;
   final Object canvas;

   private Emu(Object midlet, Object canvas) {
      this.midlet = midlet;
      this.canvas = canvas;
   }

   /** Starts the MIDlet and waits until its canvas is shown. */
   static Emu start() {
      Object old = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
            "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "act_02.Start"});
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         Object m = MIDletBridge.getCurrentMIDlet();
         if (m != null && m != old && m.getClass().getName().equals("act_02.Start")) {
            Object c = field(m, "canvas");
            if (c != null) {
               return new Emu(m, c);
            }
         }
         sleep(20);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   /** Starts the game and waits for the title screen. */
   static Emu title() {
      Emu emu = start();
      emu.waitFor("screen", 1);
      return emu;
   }

   /** A new game from the title, then (n > 0) stage n. */
   static Emu stage(int n) {
      Emu emu = title();
      TitleTest.choose(emu, 0);
      emu.waitFor("gameState", 2);
      emu.waitFor("screen", 5);
      if (n > 0) {
         emu.goTo(n);
      }
      return emu;
   }

   /** Enters stage n (spawn 0) the way an exit does: nextStage, taken at the end of the frame. */
   void goTo(int n) {
      set("spawnIndex", 0);
      set("nextStage", n);
      waitFor("lastStage", n);
      waitFor("screen", 5);
      waitFor("nextStage", -1);
   }

   /** The distinct values path takes while keys run and for millis after, in order ("0 8 9 0"). */
   String watch(final String path, Runnable keys, int millis) {
      final StringBuffer seen = new StringBuffer();
      final boolean[] stop = {false};
      Thread poll = new Thread() {
         public void run() {
            for (int last = Integer.MIN_VALUE; !stop[0]; Emu.sleep(5)) {
               int v = i(path);
               if (v != last) {
                  seen.append(seen.length() == 0 ? "" : " ").append(v);
                  last = v;
               }
            }
         }
      };
      poll.setDaemon(true);
      poll.start();
      keys.run();
      sleep(millis);
      stop[0] = true;
      try {
         poll.join();
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      return seen.toString();
   }

   /** Puts the player at x, y (feet); set three times, a frame apart, so no frame undoes it. */
   void place(int x, int y) {
      for (int k = 0; k < 3; k++) {
         set("player.tick", x);
         set("player.scratch", y);
         set("player.posX", x);
         set("player.posY", y);
         sleep(60);
      }
   }

   Object get(String path) {
      Object o = canvas;
      for (String name : path.split("\\.")) {
         int bracket = name.indexOf('[');
         o = field(o, bracket < 0 ? name : name.substring(0, bracket));
         if (bracket >= 0) {
            o = Array.get(o, Integer.parseInt(name.substring(bracket + 1, name.length() - 1)));
         }
      }
      return o;
   }

   int i(String path) {
      Object v = get(path);
      return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
   }

   boolean is(String path) {
      return (Boolean) get(path);
   }

   /** Sets a field of the game, for placing the player where a case begins. */
   void set(String path, Object value) {
      int dot = path.lastIndexOf('.');
      Object o = dot < 0 ? canvas : get(path.substring(0, dot));
      try {
         Field f = find(o.getClass(), path.substring(dot + 1));
         Class<?> t = f.getType();
         if (value instanceof Number && t != Object.class) {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                  : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
         }
         f.set(o, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   Object call(Object target, String name, Object... args) {
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               // a method handle, not Method.invoke: after 15 calls Method.invoke spins an
               // accessor class in the MIDlet class loader, which cannot load it
               try {
                  m.setAccessible(true);
                  MethodHandle h = MethodHandles.lookup().unreflect(m);
                  return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
                        : h.bindTo(target).invokeWithArguments(args);
               } catch (Throwable e) {
                  throw new AssertionError(e);
               }
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   /** A key pressed and held for the given number of milliseconds, then released. */
   void hold(int key, int millis) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      sleep(millis);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      sleep(120);
   }

   void press(int key) {
      hold(key, 150);
   }

   void waitFor(String path, int value) {
      long end = System.currentTimeMillis() + 20000;
      while (i(path) != value) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(path + " = " + i(path) + ", expected " + value);
         }
         sleep(20);
      }
   }

   static Object field(Object o, String name) {
      try {
         return find(o.getClass(), name).get(o);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static Field find(Class<?> c, String name) {
      for (; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new AssertionError("no field " + name);
   }

   static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
