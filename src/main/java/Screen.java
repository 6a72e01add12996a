/*
 * Declares a screen's show and hide hooks, key handling, per-frame tick and painting.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

   void onShow();

   void onHide();

   int mapKeyCode(int key);

   void onKeyEvent(int key, boolean pressed);

   void tick();

   void paint(Graphics g);
}
