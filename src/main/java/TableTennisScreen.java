import javax.microedition.lcdui.Graphics;

// PLACEHOLDER so the tree builds; the real event replaces it (issue 3).
public final class TableTennisScreen extends SportEvent {

   public final int mapKeyCode(int key) {
      return key;
   }

   public final void onKeyEvent(int key, boolean pressed) {
   }

   public final void tick() {
      this.reset();
   }

   public final void onHide() {
   }

   public final void onShow() {
   }

   public final void paint(Graphics g) {
   }

   public static void writeScore(int addr, int score) {
      FontRenderer.writeByte(addr, (byte)0);
   }
}
