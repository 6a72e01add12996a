/*
 * The first startApp creates the canvas, installs the subclass's start screen, shows the canvas
 * and starts the loop thread on it. Later startApp calls and every pauseApp are forwarded to the
 * canvas show and hide handlers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

   public static boolean soundMuted = false;
   public static boolean debugLogging = false;
   public static boolean profiling = false;
   static GameMidlet instance;

   protected abstract Screen createStartScreen();

   protected final void startApp() {
      if (instance != null) {
         GameCanvas.getInstance().showNotify();
      } else {
         instance = this;
         GameCanvas.getInstance();
         GameCanvas.setScreen(this.createStartScreen());
         Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
         (new Thread(GameCanvas.getInstance())).start();
      }
   }

   protected final void destroyApp(boolean unconditional) {
      GameCanvas.getInstance();
      Display.getDisplay(this).setCurrent(null);
      System.gc();
   }

   protected final void pauseApp() {
      GameCanvas.getInstance().hideNotify();
   }
}
