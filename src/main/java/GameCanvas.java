/*
 * Full-screen canvas that runs the game loop on its own thread, turns key callbacks into bit masks
 * and drives the current Screen. Key callbacks queue press and release events under the canvas
 * lock. run holds that lock while it switches to any pending screen, measures the frame time,
 * drains the queue into heldKeys, pressedEdges, dirX and dirY, ticks the screen and requests a
 * repaint, then waits. paint draws the screen, possibly through an off-screen buffer, clears
 * pressedEdges and notifies run, so logic and drawing alternate one frame at a time. The key codes
 * come from resource data read at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   private static GameCanvas instance;
   /**
    * run passes key bits in this mask to onKeyEvent; direction bits in mask 15 are consumed first
    * and never reach it.
    */
   private int keyMask = 31588351;
   /**
    * Keys currently down, after the screen's mapKeyCode remapping.
    */
   static int heldKeys;
   /**
    * Keys pressed since the last paint. paint clears it, so each press is seen by one tick.
    */
   static int pressedEdges;
   /**
    * Holds -1, 0 or 1. A press sets the direction, and a release sets 0 only when the opposite key
    * is not held.
    */
   private static int dirX;
   private static int dirY;
   private static int maxEvents = 30;
   /**
    * Fixed at 30 entries per frame; further events before run drains the queue are dropped.
    */
   private static int[] eventQueue;
   private static int eventCount;
   private Graphics backBufferGraphics;
   private Image backBuffer;
   /**
    * A value other than 1 turns on full screen in the constructor; a value of 1 does it on the
    * first paint instead.
    */
   private static int fullScreenMode;
   static int screenWidth;
   static int screenHeight;
   private static int keyLeftSoft;
   private static int keyRightSoft;
   private static int keyClear;
   private static int keyMenu;
   private static int keyFire;
   private static int keyUp;
   private static int keyLeft;
   private static int keyDown;
   private static int keyRight;
   private static Screen pendingScreen;
   private static Screen currentScreen;
   /**
    * Bit 1 means hidden, bit 4 records a caught error and bit 8 requests exit.
    */
   private static int stateFlags;
   /**
    * Bit 1 means the first paint is pending, bit 4 means the size must be read again, and bit 8
    * means the back buffer and clip must be rebuilt.
    */
   private static int initFlags;
   /**
    * Milliseconds between the last two frames, always at least 1.
    */
   static int frameTime;
   static long lastFrameTime;
   private static int frameCount;


   public static GameCanvas getInstance() {
      if(instance == null) {
         // The constructor stores itself in instance, so the result of new is not kept.
         new GameCanvas();
      }

      return instance;
   }

   private GameCanvas() {
      instance = this;
      initFlags |= 1;
      FontRenderer.init();
      // Device key codes are read from fixed addresses in resource data, not written into the
      // code.
      fullScreenMode = FontRenderer.readInt(1298);
      keyLeftSoft = FontRenderer.readShortAt(1280);
      keyRightSoft = FontRenderer.readShortAt(1282);
      keyClear = FontRenderer.readShortAt(1294);
      keyMenu = FontRenderer.readShortAt(1296);
      keyFire = FontRenderer.readShortAt(1284);
      keyUp = FontRenderer.readShortAt(1286);
      keyLeft = FontRenderer.readShortAt(1288);
      keyDown = FontRenderer.readShortAt(1290);
      keyRight = FontRenderer.readShortAt(1292);
      if(fullScreenMode != 1) {
         this.setFullScreenMode(true);
         initFlags |= 4;
      }

      stateFlags = 0;
      eventQueue = new int[maxEvents];
      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Input is cleared so keys held while hidden do not stick. onShow fires only if hideNotify
    * marked the canvas hidden, so repeated calls fire it once.
    */
   protected final void showNotify() {
      resetInput();

      try {
         if((stateFlags & 1) != 0) {
            stateFlags &= -2;
            if(currentScreen != null) {
               currentScreen.onShow();
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
         stateFlags |= 4;
      }

   }

   protected final void hideNotify() {
      try {
         // Errors here or in onHide are printed and recorded in bit 4 of stateFlags rather than
         // passed to the platform.
         FontRenderer.loadImage(-2146828259);
         FontRenderer.loadImage(-2146828281);
         FontRenderer.loadImage(-2146828278);
         FontRenderer.loadImage(-2146828273);
         FontRenderer.loadImage(-2146828272);
         FontRenderer.loadImage(-2146828265);
         FontRenderer.loadImage(-2146828270);
         if((stateFlags & 1) == 0) {
            stateFlags |= 1;
            if(currentScreen != null) {
               currentScreen.onHide();
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
         stateFlags |= 4;
      }

   }

   protected final synchronized void keyPressed(int code) {
      try {
         int action = 0;

         try {
            // getGameAction throws IllegalArgumentException for an invalid key code, in which case
            // action 0 is used.
            action = this.getGameAction(code);
         } catch (IllegalArgumentException e) {
            action = 0;
         }

         // The top bit is clear at this point, because mapKey returns at most 8388608.
         action = mapKey(action, code);
         if(eventCount < maxEvents) {
            // The top bit marks a press; without it the event is a release.
            eventQueue[eventCount++] = Integer.MIN_VALUE | action;
         }
      } catch (Throwable t) {
         t.printStackTrace();
         stateFlags |= 4;
      }

   }

   protected final synchronized void keyReleased(int code) {
      try {
         int action = 0;

         try {
            action = this.getGameAction(code);
         } catch (IllegalArgumentException e) {
         }

         action = mapKey(action, code);
         if(eventCount < maxEvents) {
            eventQueue[eventCount++] = action;
         }
      } catch (Throwable t) {
         t.printStackTrace();
         stateFlags |= 4;
      }

   }

   static void resetInput() {
      eventCount = 0;
      pressedEdges = 0;
      heldKeys = 0;
      dirX = 0;
      dirY = 0;
   }

   /**
    * Digits map to 16 << digit, so '5' (code 53) gives 512; '*' gives 16384, '#' gives 32768 and
    * fire gives 65536. The configured direction codes are checked before the game action. The soft
    * keys give 2097152 and 4194304, and clear and menu both give 8388608. Anything else gives 0,
    * which run skips.
    */
   private static int mapKey(int action, int code) {
      if(code >= 48 && code <= 57) {
         return 16 << code - 48;
      } else if(code == 42) {
         return 16384;
      } else if(code == 35) {
         return 32768;
      } else if(code == keyFire) {
         return 65536;
      } else if(code == keyUp) {
         return 1;
      } else if(code == keyLeft) {
         return 4;
      } else if(code == keyDown) {
         return 2;
      } else if(code == keyRight) {
         return 8;
      } else {
         switch(action) {
         case 1:
            return 1;
         case 2:
            return 4;
         case 3:
         case 4:
         default:
            if(code == keyLeftSoft) {
               return 2097152;
            } else if(code == keyRightSoft) {
               return 4194304;
            } else if(code == keyClear) {
               return 8388608;
            } else if(code == keyMenu) {
               return 8388608;
            } else {
               return 0;
            }
         case 5:
            return 8;
         case 6:
            return 2;
         }
      }
   }

   /**
    * Only records the request; run swaps the screen at the start of its next frame.
    */
   static void setScreen(Screen next) {
      pendingScreen = next;
   }

   /**
    * run checks the flag after the current tick, then destroys the MIDlet and notifies the
    * platform.
    */
   static void requestExit() {
      stateFlags |= 8;
   }

   /**
    * The lock is held for the whole loop and released only inside wait, which lets key callbacks
    * and paint run.
    */
   public final void run() {
      synchronized(this) {
         while(true) {
            try {
               // After a size change or a full-screen switch, the size is read again and bit 8
               // tells paint to rebuild the buffer and clip.
               if(initFlags != 0 && (initFlags & 4) != 0) {
                  screenWidth = instance.getWidth();
                  screenHeight = instance.getHeight();
                  initFlags &= -5;
                  initFlags |= 8;
               }

               if(currentScreen != pendingScreen) {
                  if(currentScreen != null) {
                     // The old screen's reference is dropped before gc so it can be collected
                     // before the new screen runs.
                     currentScreen = null;
                  }

                  System.gc();
                  currentScreen = pendingScreen;
               }

               long previousFrameTime = lastFrameTime;
               lastFrameTime = System.currentTimeMillis();
               // If the clock did not move forward, 5 ms is assumed so frameTime is never zero or
               // negative.
               if(lastFrameTime <= previousFrameTime) {
                  lastFrameTime = previousFrameTime + 5L;
               }

               frameTime = (int)(lastFrameTime - previousFrameTime);
               ++frameCount;

               int key;
               boolean pressed;
               // Events are applied in order, so a press and release in one frame leave the bit in
               // pressedEdges but not in heldKeys.
               for(int i = 0; i < eventCount; ++i) {
                  if((key = eventQueue[i] & Integer.MAX_VALUE) != 0) {
                     pressed = (eventQueue[i] & Integer.MIN_VALUE) != 0;
                     if(currentScreen != null) {
                        key = currentScreen.mapKeyCode(key);
                     }

                     if(pressed) {
                        pressedEdges |= key;
                        heldKeys |= key;
                     } else {
                        heldKeys &= ~key;
                     }

                     if((key & 15) != 0) {
                        if(pressed) {
                           switch(key & 15) {
                           case 1:
                              dirY = -1;
                              break;
                           case 2:
                              dirY = 1;
                              break;
                           case 3:
                           case 5:
                           case 6:
                           case 7:
                           default:
                              break;
                           case 4:
                              dirX = -1;
                              break;
                           case 8:
                              dirX = 1;
                           }
                        } else
                           switch(key & 15) {
                           case 1:
                              if((heldKeys & 2) == 0) {
                                 dirY = 0;
                              }
                              break;
                           case 2:
                              if((heldKeys & 1) == 0) {
                                 dirY = 0;
                              }
                              break;
                           case 3:
                           case 5:
                           case 6:
                           case 7:
                           default:
                              break;
                           case 4:
                              if((heldKeys & 8) == 0) {
                                 dirX = 0;
                              }
                              break;
                           case 8:
                              if((heldKeys & 4) == 0) {
                                 dirX = 0;
                              }
                              break;
                           }
                     } else if((key & this.keyMask) != 0) {
                        currentScreen.onKeyEvent(key, pressed);
                     }
                  }
               }

               eventCount = 0;
               // tick runs every frame, even when no events arrived.
               currentScreen.tick();
               if((stateFlags & 8) != 0) {
                  try {
                     GameMidlet.instance.destroyApp(true);
                  } catch (Throwable t) {
                     // the MIDlet is still told to end
                  }

                  GameMidlet.instance.notifyDestroyed();
                  return;
               }

               this.repaint();
            } catch (Throwable t) {
               t.printStackTrace();
               stateFlags |= 4;
            } finally {
               // paint() notifies once the frame is drawn
               try {
                  // run sleeps here until paint calls notify.
                  this.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      }
   }

   /**
    * Being synchronized, paint runs only while run is waiting.
    */
   public final synchronized void paint(Graphics g) {
      Graphics g0 = null;

      try {
         if(initFlags != 0) {
            if((initFlags & 8) != 0) {
               // Without platform double buffering, the frame is drawn into a screen-sized image
               // and copied out in finally.
               if(!this.isDoubleBuffered()) {
                  backBuffer = Image.createImage(screenWidth, screenHeight);
                  backBufferGraphics = backBuffer.getGraphics();
               }

               FontRenderer.initClip(g, FontRenderer.clipState);
               initFlags &= -9;
            }

            if((initFlags & 1) != 0) {
               if(fullScreenMode == 1) {
                  this.setFullScreenMode(true);
                  initFlags |= 4;
               }

               initFlags &= -2;
            }
         }

         if(backBufferGraphics != null) {
            g0 = g;
            g = backBufferGraphics;
         }

         FontRenderer.applyClip(g, FontRenderer.clipState);
         if(currentScreen == null) {
            return;
         }

         currentScreen.paint(g);
      } catch (Throwable t) {
         t.printStackTrace();
         stateFlags |= 4;
      } finally {
         // This runs even after an error: edges are cleared, the buffer is shown and run is woken
         // for the next frame.
         pressedEdges = 0;
         if(backBufferGraphics != null) {
            g0.drawImage(backBuffer, 0, 0, 20);
         }

         this.notify();
      }
   }

   /**
    * Only sets a flag; run reads the new size on its next frame and paint rebuilds the buffer
    * after that.
    */
   protected final void sizeChanged(int w, int h) {
      initFlags |= 4;
   }
}
