/*
 * Draws one tile of a sheet image as a sprite, with an anchor offset, an optional rotate/flip
 * transform and an optional frame sequence that advances as the sprite is rendered. The
 * constructor reads a resource header through FontRenderer to get the tile size, the layout type
 * and the frame span, then loads frame 0. loadFrame turns a frame number into a source rectangle
 * and a transform. render steps the sequence by the last frame time, calls setFrame, culls against
 * the clip rectangle and draws. posX and posY hold the top-left corner, so getX and getY add the
 * anchor back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {

   private int anchorX;
   private int anchorY;
   /**
    * One array is shared by every instance. render saves the clip state into it before narrowing
    * the clip and restores from it in the same call.
    */
   private static int[] scratch = new int[6];
   /**
    * Address of the sprite's header. loadFrame reads the header byte here and per-frame entries
    * from offset 13, and the constructor reads the frame span at offset 7.
    */
   private int dataOffset;
   private int imageId;
   private int layoutType;
   private SlotArray sequence;
   /**
    * Bit 1 makes the sequence repeat, bit 2 pauses it because render only animates while that bit
    * is clear, and bit 4 is set when a non-repeating sequence reaches its end.
    */
   private int state;
   /**
    * Time spent on the current step, summed from FontRenderer.getFrameTime.
    */
   private int seqTick;
   /**
    * Offset of the current step: in the array form it points at the delay and the frame sits at
    * +1, so each step adds 2.
    */
   private int seqIndex;
   private Image[] frames;
   private int frameSpan;
   private int currentFrame;
   private Image currentImage;
   private int transform;
   private int srcX;
   private int srcY;
   private int srcW;
   private int srcH;


   public AnimatedSprite(int resId) {
      this.imageId = FontRenderer.readId(resId);
      Image[] images = FontRenderer.getImages(this.imageId);
      // The reference is resolved to an address, the int at +4 there is a reference to the header,
      // and that reference is resolved in turn.
      resId = FontRenderer.resolveAddress(resId);
      resId = FontRenderer.readInt(resId + 4);
      resId = FontRenderer.resolveAddress(resId);
      this.dataOffset = resId;
      // Width is a short at header+9 and height a short at header+11.
      resId += 9;
      this.layoutType = FontRenderer.getFlagInverted(this.dataOffset);
      int width = FontRenderer.readUnsignedShort(resId);
      resId += 2;
      int height = FontRenderer.readUnsignedShort(resId);
      // Only layout 1 keeps the image id and turns on clipping; every other layout sets imageId to
      // -1.
      switch(this.layoutType) {
      case 1:
         this.flags |= 2;
         break;
      default:
         this.imageId = -1;
      }

      this.width = width;
      this.height = height;
      // Bit 1 is visibility, so a new sprite is drawn; bit 2, set above for layout 1, makes render
      // clip to the tile.
      this.flags |= 1;
      this.frames = images;
      switch(this.layoutType) {
      case 1:
         // Only layout 1 reads the span; other layouts leave it at 0.
         this.frameSpan = FontRenderer.readUnsignedShort(this.dataOffset + 7);
         break;
      default:
         break;
      }

      this.loadFrame(0);
   }

   protected AnimatedSprite() {}

   /**
    * Keeps getX and getY where they were. Example: anchor 0, posX 10, then setAnchor(4, y) gives
    * posX 6, and getX is still 6 + 4 = 10.
    */
   public final void setAnchor(int x, int y) {
      int dx = this.anchorX - x;
      int dy = this.anchorY - y;
      this.anchorX = x;
      this.anchorY = y;
      this.posX += dx;
      this.posY += dy;
   }

   /**
    * Example: with anchor (4, 4), setLocation(10, 10) stores the corner (6, 6).
    */
   public final void setLocation(int x, int y) {
      super.setLocation(x - this.anchorX, y - this.anchorY);
   }

   public final int getX() {
      return this.posX + this.anchorX;
   }

   public final int getY() {
      return this.posY + this.anchorY;
   }

   public final int getWidth() {
      return super.getWidth();
   }

   public final int getHeight() {
      return super.getHeight();
   }

   public final int getFrameSpan() {
      return this.frameSpan;
   }

   public final int getCurrentFrame() {
      return this.currentFrame;
   }

   public final Image getCurrentImage() {
      return this.currentImage;
   }

   /**
    * render calls this every frame, so skipping an unchanged frame avoids rereading the resource
    * data.
    */
   public final void setFrame(int frame) {
      if(frame != this.currentFrame) {
         this.loadFrame(frame);
      }

   }

   /**
    * Frame -1 means no frame: the source fields stay as they were and render draws nothing.
    */
   private void loadFrame(int frame) {
      this.currentFrame = frame;
      if(this.currentFrame != -1) {
         short header = FontRenderer.readUnsignedByteAt(this.dataOffset);
         boolean isCustom = (header & 4) != 0;
         boolean isQuad = (header & 8) != 0;
         int customOffset = 0;
         if(isCustom) {
            // Each per-frame entry is 3 bytes: a transform byte followed by a 16-bit tile index,
            // which is used when header bit 8 is set.
            customOffset = this.dataOffset + 13 + this.currentFrame * 3;
         }

         if(isCustom) {
            // Low two bits pick a rotation, bits 2 and 3 flip the result.
            short custom = FontRenderer.readUnsignedByteAt(customOffset);
            this.transform = 0;
            if((custom & 3) != 0) {
               // 44 is binary 101100, so codes 1, 2 and 3 give 6, 3 and 5. These are the
               // drawRegion transform values for a 270, 180 and 90 degree rotation.
               this.transform = 44 >> (custom & 3) & 7;
            }

            if((custom & 8) != 0) {
               this.transform = (this.transform ^ 1) & 7;
            }

            if((custom & 4) != 0) {
               this.transform = (this.transform ^ 2) & 7;
            }
         } else {
            this.transform = 0;
         }

         switch(this.layoutType) {
         case 1:
            this.currentImage = this.frames[0];
            int frameIndex;
            if(isQuad) {
               frameIndex = FontRenderer.readUnsignedShort(customOffset + 1);
            } else {
               frameIndex = this.currentFrame;
            }

            // Tiles run row by row across the sheet. Example: a sheet 64 wide with 16-wide tiles
            // has 4 columns, so frame 6 is at column 2, row 1, with its source at (32, 16).
            int cols = this.currentImage.getWidth() / this.width;
            int col = frameIndex % cols;
            int row = frameIndex / cols;
            this.srcX = this.width * col;
            this.srcY = this.height * row;
            this.srcW = this.width;
            this.srcH = this.height;
         // Layout 1 falls into the empty default, so any other layout leaves the image and the
         // source rectangle unchanged.
         default:
         }
      }
   }

   /**
    * The SlotArray has no int slot, so getSize is 0 and render reads it as an array of delay and
    * frame pairs. A resource sequence is instead a SlotArray with one int slot that holds its
    * address.
    */
   public static SlotArray createSequence(int[] data) {
      SlotArray seq = new SlotArray(0, 1);
      seq.setObject(0, data);
      return seq;
   }

   /**
    * Restarts the sequence at its first step, marks it repeating and unpaused, and clears the
    * finished bit.
    */
   public final void setSequence(SlotArray sequence, int index) {
      this.state &= -4;
      this.state |= 1;
      this.sequence = sequence;
      this.seqTick = 0;
      this.seqIndex = 0;
      this.state &= -5;
   }

   public final void render(Graphics g, int[] clip) {
      if((this.flags & 1) != 0) {
         animate:
         if(this.sequence != null && (this.state & 2) == 0) {
            // A sequence either lives in resource data or in an int array of delay/frame pairs.
            boolean rom = this.sequence.getSize() == 1;
            int[] seqArray = null;
            int frame;
            int delay;
            boolean lastStep;
            if(rom) {
               // Each step is 4 bytes: a delay short and then a frame short. A following short of
               // 65535 marks the last step.
               int entry = this.sequence.getInt(0) + (this.seqIndex << 1);
               frame = FontRenderer.readShortAt(entry + 2);
               delay = FontRenderer.readUnsignedShort(entry);
               lastStep = FontRenderer.readUnsignedShort(entry + 4) == 65535;
            } else {
               seqArray = (int[])this.sequence.getObject(0);
               frame = seqArray[this.seqIndex + 1];
               delay = seqArray[this.seqIndex];
               // Example: for {100, 0, 100, 1}, length 4 minus seqIndex 2 is 2, so the second pair
               // is the last step.
               lastStep = seqArray.length - this.seqIndex == 2;
            }

            // At most one step is taken per render, even when the summed time covers several
            // delays.
            if(this.seqTick >= delay) {
               if(lastStep) {
                  if((this.state & 1) == 0) {
                     this.state |= 4;
                     break animate;
                  }

                  // A repeating sequence keeps the overshoot. Example: delay 100 and tick 130
                  // restart step 0 with tick 30.
                  this.seqTick %= delay;
                  this.seqIndex = 0;
               } else {
                  this.seqIndex += 2;
               }

               if(rom) {
                  frame = FontRenderer.readShortAt(this.sequence.getInt(0) + (this.seqIndex << 1) + 2);
               } else {
                  frame = seqArray[this.seqIndex + 1];
               }
            }

            this.setFrame(frame);
            // Time is added after the frame is set, so every step is shown for at least one
            // render.
            this.seqTick += FontRenderer.getFrameTime();
         }

         int clipX = clip[0];
         int clipY = clip[1];
         int clipW = clip[2];
         int clipH = clip[3];
         // clip holds x, y, width and height. A sprite whose right edge is exactly at clipX is
         // still not culled.
         if(this.posX + this.width < clipX || this.posY + this.height < clipY || this.posX >= clipX + clipW || this.posY >= clipY + clipH) {
            return;
         }

         boolean clipped = (this.flags & 2) != 0;
         if(clipped) {
            FontRenderer.copyState(scratch, clip);
         }

         if(this.frames != null && this.currentFrame != -1) {
            if(clipped) {
               FontRenderer.clipRect(g, clip, this.posX, this.posY, this.srcW, this.srcH);
            }

            if(this.transform != 0) {
               // Anchor 20 is Graphics.TOP | Graphics.LEFT.
               g.drawRegion(this.currentImage, this.srcX, this.srcY, this.srcW, this.srcH, this.transform, this.posX, this.posY, 20);
            } else {
               // Without a transform the whole sheet is drawn shifted so the chosen tile lands at
               // posX, posY, and the tile clip set above hides the rest.
               g.drawImage(this.currentImage, this.posX - this.srcX, this.posY - this.srcY, 20);
            }
         }

         if(clipped) {
            FontRenderer.restoreClip(g, clip, scratch);
         }

      }
   }
}
