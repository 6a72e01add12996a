public final class TimerManager {

   private static int poolCount = 0;
   private static MidiPlayer[] timers = new MidiPlayer[13];
   private static int activeIndex = -1;
   private static boolean activeRepeat;
   private static int savedIndex;
   private static boolean savedRepeat;
   private static int pendingRestore;
   public static boolean enabled;
   public static LayoutNode mainLayer;
   private static LayoutNode rightSoftKey;
   private static LayoutNode leftSoftKey;
   private static long[] timeouts = new long[8];
   private static long pauseStart = 0L;
   public static String midletVersion = FontRenderer.getAppPropertyOr("MIDlet-Version", "1.1.1");
   public static int offset = 0;
   public static int adjust = 0;


   public static boolean addTimer() {
      if(poolCount < 13) {
         timers[poolCount] = new MidiPlayer(poolCount, 268435460);
         ++poolCount;
         return false;
      } else {
         return true;
      }
   }

   public static void stopActive() {
      if(activeIndex != -1 && timers[activeIndex] != null) {
         timers[activeIndex].stop();
         activeIndex = -1;
         activeRepeat = false;
      }

   }

   public static void startTimer(int index, boolean loop) {
      if(enabled) {
         if(index == activeIndex) {
            boolean isPlaying = false;

            for(int i = 0; i < 13; ++i) {
               if(!timers[i].isPlaying()) {
                  isPlaying = true;
                  break;
               }
            }

            if(isPlaying) {
               return;
            }
         }

         if(index < 0) {
            return;
         }

         stopActive();
         if(activeIndex < 0) {
            if(loop) {
               timers[index].play(-1);
            } else {
               timers[index].play(1);
            }

            activeIndex = index;
            activeRepeat = loop;
         }

      }
   }

   public static void setPaused(boolean paused) {
      if(paused) {
         savedIndex = activeIndex;
         savedRepeat = activeRepeat;
         stopActive();
      } else if(enabled && savedIndex != -1) {
         pendingRestore = 1;
         stopActive();
      }

   }

   public static void resumePending() {
      if(pendingRestore > 0 && savedIndex != -1 && savedRepeat && timers[savedIndex].isPlaying()) {
         startTimer(savedIndex, savedRepeat);
         pendingRestore = 0;
      }

   }

   public static void setVolume(int level) {
      for(int i = 0; i < 13; ++i) {
         timers[i].setVolume(level * 10);
      }

      enabled = level != 0;
   }

   public static int getVolume() {
      return timers[0].getVolume() / 10;
   }

   public static void initLayers() {
      mainLayer = LayoutNode.newSized(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
      LayoutNode row = LayoutNode.newVerticalStack(mainLayer, true);
      LayoutNode.newFilled(row);
      LayoutNode column = LayoutNode.newHorizontalStack(row, false);
      leftSoftKey = LayoutNode.newSprite(column, -2146828282);
      leftSoftKey.getSprite().setFrame(0);
      LayoutNode.newFilled(column);
      rightSoftKey = LayoutNode.newSprite(column, -2146828282);
      rightSoftKey.getSprite().setFrame(0);
      mainLayer.relayout();
   }

   public static void setSoftKeys(int leftSprite, int rightSprite) {
      if(leftSprite < 0) {
         leftSoftKey.setVisible(false);
      } else {
         leftSoftKey.setVisible(true);
         leftSoftKey.getSprite().setFrame(leftSprite);
      }

      if(rightSprite < 0) {
         rightSoftKey.setVisible(false);
      } else {
         if(rightSprite == 2) {
            rightSprite += adjust;
         }

         rightSoftKey.setVisible(true);
         rightSoftKey.getSprite().setFrame(rightSprite);
      }

   }

   public static void setTimeout(int index, long delay) {
      timeouts[index] = FontRenderer.getElapsedTime() + delay;
   }

   // The first six timeouts are frozen while paused.
   public static boolean isTimedOut(int number) {
      return pauseStart != 0L && number < 6?false:(timeouts[number] <= FontRenderer.getElapsedTime()?true:false);
   }

   public static void markPause() {
      if(pauseStart == 0L) {
         pauseStart = FontRenderer.getElapsedTime();
      }

   }

   public static void resumeTimers() {
      long pauseDelta = FontRenderer.getElapsedTime() - pauseStart;

      for(int i = 0; i < 8; ++i) {
         if(i < 6) {
            timeouts[i] += pauseDelta;
         }
      }

      pauseStart = 0L;
   }

   public static int applyOffset(int version) {
      return offset == -2013265920?version:version - -2013265920 + offset;
   }
}
