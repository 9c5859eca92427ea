package act_02;

import java.awt.Graphics2D;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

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

   /** Lines the game printed that tell of a loader, paint or update error: its catch blocks print
    * the exception, and "PIC NOT EXIST" a missing image. No record store is the no-save answer. */
   static final List<String> errors = new ArrayList<String>();

   static {
      Logger.addAppender(new LoggerAppender() {
         public void append(LoggingEvent e) {
            String m = String.valueOf(e.getMessage());
            if (m.matches("(?is).*(exception|error|not exist).*") && !m.contains("RecordStoreNotFound")) {
               synchronized (errors) {
                  errors.add(m);
               }
            }
         }
      });
   }

   /** Starts the MIDlet and waits until its canvas is shown. */
   static Emu start(String... options) {
      synchronized (errors) {
         errors.clear();
      }
      Object old = MIDletBridge.getCurrentMIDlet();
      List<String> args = new ArrayList<String>(Arrays.asList(options));
      args.addAll(Arrays.asList("--device", "org/microemu/device/large/device.xml",
            "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "act_02.Start"));
      Headless.main(args.toArray(new String[0]));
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

   /**
    * Starts the game with its RecordStores in files under dir (MicroEmulator's home), so they
    * outlive the MIDlet as on a phone; Headless alone keeps them in memory, one set per start.
    */
   static Emu titleWithFiles(File dir) {
      try {
         find(Config.class, "meHome").set(null, dir);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
      Emu emu = start("--rms", "file");
      emu.waitFor("screen", 1);
      return emu;
   }

   /** Starts the game and waits for the title screen. */
   static Emu title() {
      Emu emu = start();
      emu.waitFor("screen", 1);
      return emu;
   }

   /** Starts the game and a new game from the title, and waits for play on stage 0. */
   static Emu play() {
      Emu emu = title();
      emu.choose(0);
      emu.waitFor("gameState", 2);
      return emu;
   }

   /**
    * Chooses a title menu item that leaves the title. The title acts on a confirm only when the
    * hero's confirm animation ends, and a key release after that drops it, so a press held (or
    * released late) past the animation is repeated, as a player would press again.
    */
   void choose(int item) {
      while (i("menuIndex") != item) {
         int at = i("menuIndex");
         press(DOWN);
         waitFor("menuIndex", (at + 1) % 5);
      }
      for (int n = 0; n < 5 && i("screen") == 1; n++) {
         press(FIRE);
         for (int t = 0; t < 50 && i("screen") == 1; t++) {
            sleep(20);
         }
      }
   }

   /** A new game from the title, then (n > 0) stage n. */
   static Emu stage(int n) {
      Emu emu = play();
      if (n > 0) {
         emu.load(n);
      }
      return emu;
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
               try {
                  m.setAccessible(true);
                  // a method handle: Method.invoke, called often, defines an accessor class in the
                  // MIDlet's loader, which cannot load it
                  return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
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

   /** Holds RIGHT until the player's x has reached x or play leaves the screen. */
   void runRight(int x) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
      long end = System.currentTimeMillis() + 10000;
      while (i("player.posX") < x && i("screen") == 5 && System.currentTimeMillis() < end) {
         sleep(20);
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
      sleep(60);
   }

   void press(int key) {
      hold(key, 150);
   }

   /** Loads a stage at its spawn point 0 as an exit would, from a frozen game, and waits for it. */
   void load(int stage) {
      set("gameState", 1);
      sleep(100);
      set("spawnIndex", 0);
      set("nextStage", stage);
      call(canvas, "startStage", (byte) 2);
      waitFor("nextStage", -1);
   }

   /** The texts the canvas draws when it is painted once now, into an image of the test's own. */
   List<String> texts() {
      final List<String> texts = new ArrayList<String>();
      J2SEMutableImage image = new J2SEMutableImage(240, 320);
      Graphics g = new J2SEDisplayGraphics(clipped(image), image) {
         public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
            super.drawString(text, x, y, anchor);
         }
      };
      call(canvas, "paint", g);
      return texts;
   }

   /** AWT graphics on screen, clipped to the 240x320 screen, for painting the canvas once more. */
   static Graphics2D clipped(J2SEMutableImage screen) {
      Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
      g.setClip(0, 0, 240, 320);
      return g;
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
