/**
 * Holds game-wide static state: thirteen MIDI players with one active track that can be saved
 * across a pause, the two soft-key sprites in a full-screen layout, and eight timeouts measured
 * against FontRenderer's elapsed time. Players must be created with addPlayer before playSound,
 * setVolume or getVolume index into them. Timeouts pause with markPause and resumeTimers, which
 * shift the first six by the pause length. Music pauses with setPaused(true) and resumes with
 * setPaused(false) followed by resumePending.
 */
public final class TimerManager {

   private static int playerCount = 0;
   private static MidiPlayer[] players = new MidiPlayer[13];
   private static int activeIndex = -1;
   private static boolean activeRepeat;
   private static int savedIndex;
   private static boolean savedRepeat;
   private static int pendingRestore;
   public static boolean enabled;
   public static LayoutNode softKeyLayer;
   private static LayoutNode rightSoftKey;
   private static LayoutNode leftSoftKey;
   private static long[] timeouts = new long[8];
   private static long pauseStart = 0L;
   public static String midletVersion = FontRenderer.getAppPropertyOr("MIDlet-Version", "1.1.1");
   public static int offset = 0;
   public static int language = 0;


   /**
    * Returns true only when all 13 slots are already filled, and false when a player was added.
    */
   public static boolean addPlayer() {
      if(playerCount < 13) {
         players[playerCount] = new MidiPlayer(playerCount, 268435460);
         ++playerCount;
         return false;
      } else {
         return true;
      }
   }

   public static void stopActive() {
      if(activeIndex != -1 && players[activeIndex] != null) {
         players[activeIndex].stop();
         activeIndex = -1;
         activeRepeat = false;
      }

   }

   public static void playSound(int index, boolean loop) {
      if(enabled) {
         // A repeat request for the active track is ignored while any player is still playing,
         // which reads all 13 slots.
         if(index == activeIndex) {
            boolean anyPlaying = false;

            for(int i = 0; i < 13; ++i) {
               if(!players[i].isStopped()) {
                  anyPlaying = true;
                  break;
               }
            }

            if(anyPlaying) {
               return;
            }
         }

         if(index < 0) {
            return;
         }

         stopActive();
         if(activeIndex < 0) {
            // A looping track passes -1 to play and a single play passes 1.
            if(loop) {
               players[index].play(-1);
            } else {
               players[index].play(1);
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
         // The restart is deferred: resumePending replays the saved track later, and only if that
         // track repeats.
         pendingRestore = 1;
         stopActive();
      }

   }

   public static void resumePending() {
      if(pendingRestore > 0 && savedIndex != -1 && savedRepeat && players[savedIndex].isStopped()) {
         playSound(savedIndex, savedRepeat);
         pendingRestore = 0;
      }

   }

   public static void setVolume(int level) {
      for(int i = 0; i < 13; ++i) {
         // The level is scaled by 10, so level 5 stores 50 and getVolume returns 50 / 10 = 5.
         // Level 0 also stops playSound from playing.
         players[i].setVolume(level * 10);
      }

      enabled = level != 0;
   }

   public static int getVolume() {
      return players[0].getVolume() / 10;
   }

   public static void initSoftKeys() {
      softKeyLayer = LayoutNode.newSized(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
      LayoutNode column = LayoutNode.newVerticalStack(softKeyLayer, true);
      LayoutNode.newFilled(column);
      LayoutNode row = LayoutNode.newHorizontalStack(column, false);
      leftSoftKey = LayoutNode.newSprite(row, -2146828282);
      leftSoftKey.getSprite().setFrame(0);
      LayoutNode.newFilled(row);
      rightSoftKey = LayoutNode.newSprite(row, -2146828282);
      rightSoftKey.getSprite().setFrame(0);
      softKeyLayer.relayout();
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
            // Frame 2 on the right key is offset by language, so language 1 shows frame 3.
            rightSprite += language;
         }

         rightSoftKey.setVisible(true);
         rightSoftKey.getSprite().setFrame(rightSprite);
      }

   }

   public static void setTimeout(int index, long delay) {
      // Stores an absolute deadline, which isTimedOut compares with the current elapsed time.
      timeouts[index] = FontRenderer.getElapsedTime() + delay;
   }

   // The first six timeouts are frozen while paused.
   public static boolean isTimedOut(int index) {
      return pauseStart != 0L && index < 6?false:timeouts[index] <= FontRenderer.getElapsedTime();
   }

   public static void markPause() {
      if(pauseStart == 0L) {
         pauseStart = FontRenderer.getElapsedTime();
      }

   }

   public static void resumeTimers() {
      // Example: a deadline at 5000 paused from 3000 to 4000 moves to 6000. Indices 6 and 7 keep
      // running through a pause.
      long pauseDelta = FontRenderer.getElapsedTime() - pauseStart;

      for(int i = 0; i < 8; ++i) {
         if(i < 6) {
            timeouts[i] += pauseDelta;
         }
      }

      pauseStart = 0L;
   }

   public static int applyOffset(int ref) {
      // Rebases ref from -2013265920 onto offset unless offset equals that base. Example: offset 0
      // turns -2013265920 + 12 into 12.
      return offset == -2013265920?ref:ref - -2013265920 + offset;
   }
}
