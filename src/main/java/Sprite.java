/*
 * Base for drawable sprites that hold a top-left position, a size and flag bits, where bit 1 is
 * visibility. paint fetches the shared clip state from FontRenderer and passes it to the
 * subclass's render.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

   int posX;
   int posY;
   int width;
   int height;
   int flags;


   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public final void setVisible(boolean visible) {
      if(visible) {
         this.flags |= 1;
      } else {
         this.flags &= -2;
      }
   }

   public void setLocation(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   protected abstract void render(Graphics g, int[] clip);

   public final void paint(Graphics g) {
      int[] clip = FontRenderer.getClipState();
      this.render(g, clip);
   }
}
