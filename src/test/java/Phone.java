import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Assert;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;

/** The real MIDlet on MicroEmulator's headless device, in this JVM, with the game classes the test sees. */
public final class Phone {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
   /** Set before start(): a paint rate limit (0: none; the game clock then runs 5 ms a frame); the wait limit. */
   public static int maxFps = 0;
   public static long timeoutMs = 30000;
   /** URLs the MIDlet passed to platformRequest (noted a moment after the call); errors MicroEmulator reported. */
   public final List<String> urls = new Vector<>(), errors = new Vector<>();
   public volatile long frames; // painted so far
   /** Run after each frame, between two ticks (null: nothing): a test's eye on the game as it is played. */
   public volatile Runnable eachFrame;
   private GameCanvas canvas;
   private volatile Semaphore gate;

   /** Starts the MIDlet; args go to MicroEmulator: "--rms", "file" or "--propertiesjad", "src/test/resources/x.jad". */
   public static synchronized Phone start(String... args) {
      // GameMidlet.instance stays set after a start, so a second start is refused. A fresh session
      // goes through runInNewJvm.
      if (GameMidlet.instance != null) throw new IllegalStateException("one MIDlet start per JVM");
      Phone p = new Phone();
      Message.addListener((level, title, text, t) -> {
         // A URL request reaches the test only as a MicroEmulator message with this prefix. The
         // URL is what follows it.
         String url = "MIDlet requests that the device handle the following URL: ";
         if (text != null && text.startsWith(url)) p.urls.add(text.substring(url.length()));
         else if (level == Message.ERROR) p.errors.add(title + ": " + text + (t == null ? "" : " "
               + Arrays.asList(t.getStackTrace()).subList(0, Math.min(4, t.getStackTrace().length))));
      });
      // -1 turns EventDispatcher's paint limit off.
      EventDispatcher.maxFps = maxFps > 0 ? maxFps : -1;
      // With the system class loader, the MIDlet runs on the same classes and statics that the
      // test reads.
      List<String> a = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--logCallLocation", "false", "Beijing"));
      a.addAll(Arrays.asList(args));
      Headless.main(a.toArray(new String[0])); // returns once startApp has returned (or failed: errors)
      p.checkErrors();
      p.canvas = GameCanvas.getInstance();
      // The listener runs on the painting side after each frame. Blocking it on the gate holds the
      // game loop until a wait releases a permit.
      DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
         p.frames++;
         Runnable eye = p.eachFrame;
         if (eye != null) p.between(eye);
         Semaphore gate = p.gate;
         if (gate != null) gate.acquireUninterruptibly(); // stepping: the next frame waits for a wait here
      });
      // Waits for the first paint, so the display exists before any key is sent.
      p.waitFrames(1);
      return p;
   }

   /** Deletes the record stores that "--rms file" keeps under user.home (before the first session). */
   public static void clearFileSaves() {
      File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
      // listFiles returns null while the folder does not exist.
      for (File f : files == null ? new File[0] : files) f.delete();
   }

   /** Runs main.main(args) in a new JVM with this JVM's options and class path: another run of the MIDlet. */
   public static void runInNewJvm(Class<?> main, String... args) throws Exception {
      List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
      for (String opt : ManagementFactory.getRuntimeMXBean().getInputArguments())
         if (!opt.startsWith("-agentlib:jdwp")) cmd.add(opt);
      Collections.addAll(cmd, "-cp", System.getProperty("java.class.path"), Phone.class.getName(), main.getName());
      Collections.addAll(cmd, args);
      File log = new File("target", main.getName() + "-session.log");
      Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
      // timeoutMs also limits the whole child session.
      Assert.assertTrue(main.getName() + " did not end, see " + log, process.waitFor(timeoutMs, TimeUnit.MILLISECONDS));
      Assert.assertEquals(main.getName() + " failed, see " + log, 0, process.exitValue());
   }

   /** The new JVM's entry: runs the class named first, then ends the JVM (MicroEmulator's threads would keep it). */
   public static void main(String[] args) {
      try {
         String[] rest = Arrays.copyOfRange(args, 1, args.length);
         Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
         System.exit(0);
      } catch (Throwable t) {
         t.printStackTrace();
      }
      // Reached only when the class failed. Exit status 1 makes runInNewJvm fail.
      System.exit(1);
   }

   /** Stepping (true): the game runs a frame only while a wait here looks for its condition, so that no
    *  state, however short, slips by unseen on a busy machine. */
   public void stepping(boolean on) {
      // The old gate is released, so a frame blocked on it goes on rather than waiting on a
      // semaphore no one releases.
      Semaphore gate = this.gate;
      this.gate = on ? new Semaphore(0) : null;
      if (gate != null) gate.release();
   }

   public void waitFrames(int n) {
      // target is fixed before the wait, so frames painted meanwhile count.
      long target = frames + n;
      waitUntil(n + " more frames", () -> frames >= target);
   }

   /** Waits until cond holds, checked each millisecond (stepping: each frame) between two frames (loop parked);
    *  fails after timeoutMs. */
   public void waitUntil(String what, BooleanSupplier cond) {
      // Running freely, the loop parks 1 ms between checks. Stepping, it parks 0 ns, since each
      // check is paced by one frame.
      for (long end = System.currentTimeMillis() + timeoutMs; ; LockSupport.parkNanos(gate == null ? 1000000 : 0)) {
         checkErrors();
         // seen is taken before the check, so the release below waits for a frame painted after
         // it.
         long seen = frames;
         Semaphore gate = this.gate;
         // The canvas lock keeps the game from ticking while cond reads its fields.
         synchronized (canvas) {
            if (cond.getAsBoolean()) return;
         }
         if (System.currentTimeMillis() > end) {
            saveFrame("timeout");
            Assert.fail("timed out waiting for " + what + "; menu state " + menuState() + ", " + frames
                  + " frames, the last one in target/phone-frames/timeout.png");
         }
         if (gate != null) {
            gate.release(); // one frame more, then look again
            while (frames == seen && this.gate == gate) LockSupport.parkNanos(100000);
         }
      }
   }

   /** Key pressed, then released (codes -1..-8, '0'..'9', '*', '#'); returns once a tick has read them. */
   public void press(int code) {
      key(true, code);
      key(false, code);
   }

   /** One key event (pressed, or released), sent between two frames; returns once a tick has read it. */
   public void key(boolean pressed, int code) {
      between(() -> {
         if (pressed) canvas.keyPressed(code);
         else canvas.keyReleased(code);
      });
      // Two frames, since the first may have begun its tick before the event arrived.
      waitFrames(2);
   }

   /** Runs r while the game loop is parked between two frames (no tick, no paint meanwhile). */
   public void between(Runnable r) {
      synchronized (canvas) {
         r.run();
      }
   }

   /** Answers the language (English) and sound questions and waits for the main menu, its items in place. */
   public void toMainMenu(boolean soundOn) {
      waitUntil("the language screen", () -> menuState() == 6);
      press(FIRE);
      waitUntil("the sound question", () -> menuState() == 7);
      if (soundOn) press(RIGHT);
      press(FIRE);
      long limit = timeoutMs;
      timeoutMs *= 3; // the 13 music players are slow to fail without a sound device
      try {
         waitMenu(8);
      } finally {
         // Restored in finally, so a failed wait does not leave later waits tripled.
         timeoutMs = limit;
      }
   }

   /** Waits for menu state s, then 150 frames (750 ms of game time): the items have slid in, keys are read. */
   public void waitMenu(int s) {
      waitUntil("menu state " + s, () -> menuState() == s);
      waitFrames(150);
   }

   /** Moves down the current menu to item i (items the code disables are skipped), fires, waits for state s. */
   public void choose(int i, int s) {
      for (int n = 0; MenuScreen.getInstance().selectedIndex != i; n++) {
         // No menu takes eight presses. Beyond that, the item is absent or skipped.
         if (n == 8) Assert.fail("no item " + i + " in menu state " + menuState());
         press(DOWN);
      }
      press(FIRE);
      waitMenu(s);
   }

   /** From the main menu: quick play (mode 0) or championship (1), the event, Start; returns once it is loading. */
   public void startEvent(int mode, int event) {
      // A mode's event list is menu state 10 + mode: 10 for quick play, 11 for championship.
      choose(mode, 10 + mode);
      choose(event, 24);
      press(FIRE);
      waitUntil("the event", () -> screen() instanceof SportEvent);
   }

   /** In the 100 m once under way: pauses (right soft key), picks the last item (quit) and confirms. */
   public void quitEvent() {
      waitUntil("the race under way", () -> screen() instanceof GameScreen && ((GameScreen) screen()).lastState > 3);
      press(RIGHT_SOFT);
      // 150 frames let the pause menu slide in before keys are read.
      waitFrames(150);
      // UP from the first item wraps to the last, Quit.
      press(UP);
      press(FIRE);
      waitFrames(150);
      // RIGHT moves from No to Yes.
      press(RIGHT);
      press(FIRE);
   }

   /** The NUL-terminated text at a symbolic reference (0x80000000 | block << 26 | table << 16 | entry). */
   public static String text(int ref) {
      StringBuilder b = new StringBuilder();
      for (int a = FontRenderer.resolveAddress(ref); FontRenderer.readByteAt(a) != 0; a++)
         b.append((char) FontRenderer.readUnsignedByteAt(a));
      return b.toString();
   }

   public int menuState() {
      return (Integer) field(MenuScreen.class, "currentState", MenuScreen.getInstance());
   }

   /** Fire on the menu's selected item once its items have slid in (a press before that is not read). */
   public void select() {
      waitUntil("the menu items in place", () -> MenuScreen.getInstance().animDone);
      press(FIRE);
   }

   /** The state of the event being played (SportEvent.lastState); -1 while the menu runs. */
   public int eventState() {
      return screen() instanceof SportEvent ? (Integer) field(SportEvent.class, "lastState", screen()) : -1;
   }

   /** A field of the event being played (or of SportEvent), as a player reads it on screen (a mark, a time). */
   public Object eventField(String name) {
      try {
         // getDeclaredField sees only the class's own fields. A field declared in SportEvent fails
         // here and is looked up there.
         return field(screen().getClass(), name, screen());
      } catch (IllegalStateException e) {
         return field(SportEvent.class, name, screen());
      }
   }

   public Screen screen() { // GameCanvas's current screen: MenuScreen, or the event being played
      // A static field, hence no target.
      return (Screen) field(GameCanvas.class, "currentScreen", null);
   }

   /** Saves the last painted frame (the whole 176x220 display) as target/phone-frames/NAME.png and returns it. */
   public BufferedImage saveFrame(String name) {
      MutableImage shown = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
      // A separate RGB copy, so later frames do not change what is returned.
      BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
      // not shown.getData(): its PixelGrabber grabs once, and later calls return that first frame again
      between(() -> copy.getGraphics().drawImage(((J2SEMutableImage) shown).getImage(), 0, 0, null));
      try {
         new File("target/phone-frames").mkdirs();
         ImageIO.write(copy, "png", new File("target/phone-frames", name + ".png"));
      } catch (Exception e) {
         System.err.println("frame not saved: " + e);
      }
      return copy;
   }

   private void checkErrors() {
      if (!errors.isEmpty()) Assert.fail("MicroEmulator reported " + errors);
      // stateFlags bit 4 is set when the game loop has caught an exception.
      if (((Integer) field(GameCanvas.class, "stateFlags", null) & 4) != 0)
         Assert.fail("the game loop caught an exception (its stack trace is on stderr)");
   }

   static Object field(Class<?> c, String name, Object target) {
      try {
         Field f = c.getDeclaredField(name);
         // Needed to read the game's private fields.
         f.setAccessible(true);
         return f.get(target);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }
}
