// Starts the game in MicroEmulator's window: org.microemu.app.Main with the same arguments (the MIDlet
// class Beijing, or a .jad), its display held to 30 frames a second as a phone's screen is. Unheld, the
// window repaints thousands of times a second, and the game, which counts at least 5 ms a frame, runs
// many times too fast to be played.
public class Play {

   public static void main(String[] args) throws Exception {
      org.microemu.device.ui.EventDispatcher.maxFps = 30;
      org.microemu.app.Main.main(args.length > 0 ? args : new String[]{"Beijing"});
   }
}
