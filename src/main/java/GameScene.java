/*
 * Runs one scored event as a state machine: tick reads the keys once per frame and moves lastState
 * through loading, a start view, a marker-timing phase, an angle phase, a flight replay, score
 * tables and end-of-competition screens. paint draws the view and overlay that belong to
 * lastState, or to the saved state while the pause menu is open. Markers scroll toward a centre
 * point and confirm presses grade them; the summed score and the angle's distance from 40 degrees
 * less wind become an integer result per attempt, kept in a six-entry array and printed as xx.x
 * (8480 shows as 84.8). Rival scores and nations are rolled per competition, and progress goes to
 * consecutive save slots so a later start can resume. Positions, speeds and angles use 10 fraction
 * bits; the flight curve uses 7.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends SportEvent {

   /**
    * Pixel offsets for the indicator sprite in the flight view, one entry per pose 0..7; paint
    * derives the pose from how far along the flight curve the replay is.
    */
   private static final int[] iconYOffsets = {-1, 0, -5, -6, -11, -21, -23, -23};
   private static final int[] iconXOffsets = {-5, -5, -5, -5, -5, -5, -18, -31};
   private static final int[] singleFrame = {0};
   /**
    * Frame sequences for the counter sprite; the frame block at the end of tick chains them as
    * spin, stop, lock (repeated loopCount times), reel, then win or lose, and lose moves on to
    * idle.
    */
   private static final int[] spinFrames;
   private static final int[] stopFrames;
   private static final int[] lockFrames;
   private static final int[] reelFrames;
   private static final int[] winFrames;
   private static final int[] loseFrames;
   private static final int[] idleFrames;
   /**
    * Read as a quarter-wave table in 1/1024 units indexed by whole degrees 0..90: paint uses entry
    * d for the vertical part and entry 90-d for the horizontal part of a radius.
    */
   private static final int[] sinTable;
   /**
    * Set when the final standings place the player above the third rival; it selects the end
    * screen and is passed to playTransitionSound every tick.
    */
   private boolean podium = false;
   /**
    * Snapshots of the key state, taken once per tick so every branch of the same tick tests the
    * same bits.
    */
   private int pressedKeys = 0;
   private int heldKeys = 0;
   /**
    * Offsets of the bonus icon from the counter sprite, indexed by bonus frame 0..9; that index
    * counts the bits of mask 2043 set below the counter's current frame.
    */
   private int[] bonusOffsetX = new int[]{32, -2, 31, 34, -20, 18, 39, -8, 16, 33};
   private int[] bonusOffsetY = new int[]{50, 24, 26, -20, 9, 3, -14, -8, 54, -27};
   /**
    * Index into scores of the attempt in progress; it is -1 before the first attempt, and state 3
    * increments it on entry, so the first attempt uses index 0.
    */
   private int throwIndex;
   /**
    * Horizontal scroll of the road background in 1/1024 px. It starts at road width minus screen
    * width, which puts the right end of the road on screen, and the replay lowers it toward 0.
    */
   private int scrollOffset;
   /**
    * Value 1 marks an attempt scored 0 and shows the fail text. Values 2, 3 and 4 come from the
    * thresholds 5950 and 6800 on the converted score, and they pick the result text.
    */
   private int rank;
   /**
    * Distance bands around the centre in 1/1024 px: 15360, 6144 and 2048 are 15, 6 and 2 pixels.
    */
   private int maxLimit;
   private int perfectLimit;
   private int goodLimit;
   /**
    * Marker speed in 1/1024 px per second: 189440 is 185 px/s. It is set to 0 once the last marker
    * is graded, which freezes the markers.
    */
   private int scrollSpeed;
   /**
    * Angle in 1/1024 degree, kept between 0 and 92160, which is 90 degrees.
    */
   private int angle;
   /**
    * Copies of lastState, nextState and stateChanged taken when pausing; case 200 writes them back
    * directly on resume.
    */
   private int savedState;
   private int savedNextState;
   /**
    * Set to 0 while the last marker is ungraded. When the last marker is hit, it becomes 2 inside
    * the good band and 1 in the outer band; it also sets how wide the angle window is.
    */
   private int grade;
   /**
    * Wind from -5 to 5; it shifts the ideal angle and picks the gear-lever frame.
    */
   private int wind;
   /**
    * Flight progress in 1/1024 of a result/100 unit. It starts at 14070, which the jumper formulas
    * in paint treat as their zero, and stops at result/100 << 10.
    */
   private int scrollPosition;
   /**
    * Milliseconds between counter frames, chosen in resetThrow so the animation spans the marker
    * run.
    */
   private int frameDelay;
   private int[] frameSequence;
   private int frameIndex;
   private int loopCount;
   /**
    * Raw power summed over the graded markers, up to 30000 per marker, and later raised by the
    * angle bonus before conversion.
    */
   private int score;
   /**
    * Screen point the markers move toward; positions are stored relative to centerX.
    */
   private int centerY;
   /**
    * Per-marker state: 4 pending, 5 the last pending marker, 11 hit within the good band, 1 hit in
    * the outer band, 0 missed.
    */
   private int[] types;
   private int centerX;
   /**
    * Marker positions relative to centerX in 1/1024 px; updateObstacles decreases them every tick
    * of states 6 and 7.
    */
   private int[] positions;
   /**
    * Copy of SportEvent.getRound taken before the standings, used to pick the level text there.
    */
   private int round;
   private boolean blinkOn;
   /**
    * When true, the whole next tick is skipped, so a key press that closed the pause menu is not
    * seen by the restored state.
    */
   private boolean skipNext;
   /**
    * True between the last marker being graded and the angle being evaluated; it switches state 6
    * from timing to angle input.
    */
   private boolean finished;
   /**
    * Choice on the retry screen; it starts true on entry and left/right style masks toggle it.
    */
   private boolean playAgain;
   private boolean savedStateChanged;
   /**
    * Results of the six attempts: -1 not yet played, 0 failed, otherwise the converted result.
    */
   private int[] scores;
   /**
    * Four rival results, sorted descending in newCompetition; the standings logic depends on that
    * order.
    */
   private int[] rivalScores;
   /**
    * Rival nation indices 0..31, added to a text base to pick each rival's name.
    */
   private int[] rivalNations;
   private AnimatedSprite backdrop;
   private AnimatedSprite groundStrip;
   private AnimatedSprite signBoard;
   private AnimatedSprite title;
   private AnimatedSprite button;
   private AnimatedSprite roadBackground;
   private AnimatedSprite roadMarker;
   private AnimatedSprite dial;
   private AnimatedSprite markerIcon;
   private AnimatedSprite pointer;
   private AnimatedSprite handle;
   private AnimatedSprite gearLever;
   private AnimatedSprite confirmButton;
   private AnimatedSprite lockedButton;
   private AnimatedSprite selectButton;
   private AnimatedSprite header;
   private AnimatedSprite cursor;
   private AnimatedSprite bonusIcon;
   private AnimatedSprite medal;
   private AnimatedSprite indicator;
   private AnimatedSprite counter;

   /**
    * Leaves every sprite and the score arrays unset until state 1 of tick creates them. State 0
    * paints only the loading bar, and tick skips the sound call while lastState is 1 or less, so
    * nothing reads them earlier; only the two rival arrays get their fixed size of four here.
    */
   public GameScene() {
      this.backdrop = null;
      this.groundStrip = null;
      this.signBoard = null;
      this.title = null;
      this.button = null;
      this.roadBackground = null;
      this.roadMarker = null;
      this.dial = null;
      this.markerIcon = null;
      this.pointer = null;
      this.handle = null;
      this.gearLever = null;
      this.confirmButton = null;
      this.lockedButton = null;
      this.selectButton = null;
      this.header = null;
      this.cursor = null;
      this.indicator = null;
      this.bonusIcon = null;
      this.frameSequence = null;
      this.scores = null;
      this.rivalScores = new int[4];
      this.rivalNations = new int[4];
      this.positions = null;
      this.types = null;
   }

   /**
    * Flushes buffered input only when the target really changes, so asking again for the pending
    * state keeps keys already queued.
    */
   protected final void setNextState(int state) {
      if(this.nextState != state) {
         FontRenderer.resetInput();
      }

      super.setNextState(state);
   }

   /**
    * While the pause menu is showing (state 200), key codes are translated by the menu screen; in
    * every other state they pass through unchanged.
    */
   public final int mapKeyCode(int key) {
      return this.lastState == 200?MenuScreen.getInstance().mapKeyCode(key):key;
   }

   public final void onKeyEvent(int event, boolean pressed) {
      // Event 4194304 opens the pause menu. States 0..2 are excluded, and so are a menu already
      // showing or already requested. The current state triple is saved so case 200 can put it
      // back exactly, and timers are marked and paused for the menu.
      if(pressed && event == 4194304 && this.lastState != 200 && this.lastState > 2 && this.nextState != 200) {
         SportEvent.loadMenuImages();
         TimerManager.markPause();
         this.savedState = this.lastState;
         this.savedNextState = this.nextState;
         this.savedStateChanged = this.stateChanged;
         this.setNextState(200);
         TimerManager.setPaused(true);
      }
   }

   private void newCompetition() {
      // In record mode, round -1 means no round is running, so a fresh competition starts at round
      // 0.
      if(SportEvent.isRecordMode() && SportEvent.getRound() == -1) {
         SportEvent.setRound(0);
      }

      // Set to -1 so that state 3's increment makes the first attempt index 0.
      this.throwIndex = -1;

      for(int i = 0; i < this.scores.length; ++i) {
         this.scores[i] = -1;
      }

      this.rank = 1;
      int baseScore = 0;
      // Rival strength grows with the round in record mode; outside record mode every competition
      // uses the round-0 base.
      if(SportEvent.getRound() == 0 || !SportEvent.isRecordMode()) {
         baseScore = 7536;
      } else if(SportEvent.getRound() == 1) {
         baseScore = 7852;
      } else if(SportEvent.getRound() == 2) {
         baseScore = 8280;
      }

      int i;
      for(i = 0; i < this.rivalScores.length; ++i) {
         // Math.abs of nextInt() % 2000 lies in 0..1999, so each rival gets base-2000 to base-1;
         // for round 0 that is 5536..7535.
         this.rivalScores[i] = Math.abs(FontRenderer.random.nextInt() % 2000);
         this.rivalScores[i] += baseScore - 2000;
      }

      // sort opponent scores in descending order
      for(i = 0; i < this.rivalScores.length; ++i) {
         for(int k = i; k < this.rivalScores.length; ++k) {
            if(this.rivalScores[k] > this.rivalScores[i]) {
               int swap = this.rivalScores[k];
               this.rivalScores[k] = this.rivalScores[i];
               this.rivalScores[i] = swap;
            }
         }
      }

      for(i = 0; i < this.rivalNations.length; ++i) {
         // Each nation index falls in 0..31; repeats between rivals are possible.
         this.rivalNations[i] = Math.abs(FontRenderer.random.nextInt() % 32);
      }

      // resetThrow writes into positions and types, so newCompetition may only run after state 1
      // has allocated them.
      this.resetThrow();
   }

   /**
    * Writes 15 consecutive ints from getSaveEnd: 4 rival results, 4 nations, 6 attempt results,
    * then throwIndex. Case 1 reads the first 14 back in the same order and rebuilds throwIndex
    * from the results, so both sides must keep this order.
    */
   private void storeProgress() {
      int slot = SportEvent.getSaveEnd();

      int i;
      for(i = 0; i < this.rivalScores.length; ++i) {
         FontRenderer.writeInt(FontRenderer.resolveAddress(slot), this.rivalScores[i]);
         ++slot;
      }

      for(i = 0; i < this.rivalNations.length; ++i) {
         FontRenderer.writeInt(FontRenderer.resolveAddress(slot), this.rivalNations[i]);
         ++slot;
      }

      for(i = 0; i < this.scores.length; ++i) {
         FontRenderer.writeInt(FontRenderer.resolveAddress(slot), this.scores[i]);
         ++slot;
      }

      // -1 (no attempt yet) is stored as 0; the reader does not use this slot.
      if(this.throwIndex >= 0) {
         FontRenderer.writeInt(FontRenderer.resolveAddress(slot), this.throwIndex);
      } else {
         FontRenderer.writeInt(FontRenderer.resolveAddress(slot), 0);
      }
   }

   private void resetThrow() {
      // Spacing shrinks toward the end: with four markers, step is 22186 and positions become
      // 179200, 358465, 515544 and 650437, so gaps are 175, 153 and 131 px.
      int step = 66560 / (this.positions.length - 1);
      int gap = 65;
      this.positions[0] = 179200;
      this.types[0] = 4;

      for(int i = 1; i < this.positions.length; ++i) {
         this.positions[i] = this.positions[i - 1] + 179200 + gap;
         this.types[i] = 4;
         gap -= step;
      }

      // The last marker is graded like the others but adds no power; hitting it ends the timing
      // phase, and letting it pass fails the attempt.
      this.types[this.positions.length - 1] = 5;
      this.scrollSpeed = 189440;
      this.perfectLimit = 2048;
      this.goodLimit = 6144;
      this.maxLimit = 15360;
      this.angle = 0;
      this.finished = false;
      this.grade = 0;
      // Java's % keeps the dividend's sign, so wind ranges from -5 to 5.
      this.wind = FontRenderer.random.nextInt() % 6;
      // Builds the wind label in a text buffer: the ASCII digit of |wind|, one fixed character,
      // and a zero terminator; paint draws this buffer.
      int windText = FontRenderer.resolveAddress(-2080047090);
      FontRenderer.writeByte(windText, (byte)(Math.abs(this.wind) + 48));
      FontRenderer.writeByte(windText + 1, (byte)109);
      FontRenderer.writeByte(windText + 2, (byte)0);
      this.score = 0;
      this.frameSequence = singleFrame;
      this.frameIndex = 0;
      // Time in ms until the last marker is within maxLimit of the centre: (650437 - 15360) / 185
      // = 3432, times 1000 is 3432000, and >> 10 gives 3351.
      int runTime = (this.positions[this.positions.length - 1] - this.maxLimit) / (this.scrollSpeed >> 10) * 1000 >> 10;
      boolean found = false;
      int loops = 1;

      // pick the loop count whose frame delay is closest to 250 ms
      while(!found) {
         // With runTime 3351, loops 1..4 give delays 670, 418, 304 and 239 against next delays
         // 418, 304, 239 and 197. The first pair where the current delay is at least as close to
         // 250 is loops 4, so frameDelay is 239 and loopCount is 3.
         int delay = runTime / ((loops - 1) * lockFrames.length + 1 + 1 + stopFrames.length);
         int nextDelay = runTime / (loops * lockFrames.length + 1 + 1 + stopFrames.length);
         if(Math.abs(250 - delay) <= Math.abs(250 - nextDelay)) {
            found = true;
            this.frameDelay = delay;
            this.loopCount = loops - 1;
         }

         ++loops;
      }

      this.blinkOn = false;
      // Starting offset shows the right end of the road; case 10 scrolls it toward 0.
      this.scrollOffset = this.roadBackground.getWidth() - FontRenderer.getWidth() << 10;
      this.scrollPosition = 14070;
   }

   public final void tick() {
      // One tick is swallowed after returning from the pause menu, including input reading and
      // timer resumption.
      if(this.skipNext) {
         this.skipNext = false;
      } else {
         this.pressedKeys = FontRenderer.getPressedKeys();
         this.heldKeys = FontRenderer.getHeldKeys();
         // The cases below treat stateChanged as the signal for the first tick spent in a state.
         if(this.lastState > 1) {
            this.playTransitionSound(this.podium, this.medal.getCurrentFrame());
         }

         this.updateStateChange();
         switch(this.lastState) {
         case 0:
            // Stays in state 0 until loading reports done.
            if(this.waitForLoad()) {
               this.setNextState(1);
            }
            break;
         case 1:
            if(this.stateChanged) {
               // Creates every sprite once. Each later state and paint assumes they exist.
               this.backdrop = new AnimatedSprite(-2146828219);
               this.signBoard = new AnimatedSprite(-2146828212);
               this.title = new AnimatedSprite(-2146828211);
               this.button = new AnimatedSprite(-2146828213);
               this.groundStrip = new AnimatedSprite(-2146828203);
               this.roadBackground = new AnimatedSprite(-2146828218);
               this.roadMarker = new AnimatedSprite(-2146828214);
               this.markerIcon = new AnimatedSprite(-2146828264);
               this.dial = new AnimatedSprite(-2146828207);
               this.pointer = new AnimatedSprite(-2146828206);
               this.handle = new AnimatedSprite(-2146828208);
               this.gearLever = new AnimatedSprite(-2146828209);
               this.confirmButton = new AnimatedSprite(-2146828217);
               this.lockedButton = new AnimatedSprite(-2146828215);
               this.selectButton = new AnimatedSprite(-2146828216);
               this.indicator = new AnimatedSprite(-2146828204);
               this.cursor = new AnimatedSprite(-2146828210);
               this.header = new AnimatedSprite(-2146828260);
               this.bonusIcon = new AnimatedSprite(-2146828205);
               // The counter's image is chosen by character kind and loaded only around the
               // construction of its sprite.
               FontRenderer.loadImage(-2146828202 + this.getCharacterKind());
               this.counter = new AnimatedSprite(-2146828202 + this.getCharacterKind());
               FontRenderer.unload(-2146828202 + this.getCharacterKind());
               this.medal = new AnimatedSprite(-2146828263);
               super.initImages();
               // Six attempts per competition and four markers per attempt; many loops use these
               // lengths.
               this.scores = new int[6];
               this.centerX = FontRenderer.getWidth() / 2;
               // The marker line sits just above the bottom edge, three pixels up plus half a
               // marker icon height.
               this.centerY = FontRenderer.getHeight() - 1 - 2 - this.markerIcon.getHeight() / 2;
               this.positions = new int[4];
               this.types = new int[4];
               this.handle.setLocation(FontRenderer.getWidth() - this.handle.getWidth() - 4, 2);
               this.gearLever.setLocation(FontRenderer.getWidth() - this.gearLever.getWidth() - 4 - 4, 13);
               this.backdrop.setLocation(0, 0);
               this.title.setLocation((FontRenderer.getWidth() - this.title.getWidth()) / 2, 53);
               this.signBoard.setLocation(0, 98);
               int counterX = (FontRenderer.getWidth() - this.counter.getWidth()) / 2;
               int counterY = this.backdrop.getY() + this.backdrop.getHeight() - 19 - this.counter.getHeight();
               this.counter.setLocation(counterX, counterY);
               // Round -1 means no saved competition to resume; otherwise the 14 saved ints are
               // read back in storeProgress order.
               if(SportEvent.getRound() == -1) {
                  if(SportEvent.isRecordMode()) {
                     SportEvent.setRound(0);
                  }

                  this.newCompetition();
               } else {
                  int slot = SportEvent.getSaveEnd();

                  int i;
                  for(i = 0; i < this.rivalScores.length; ++i) {
                     this.rivalScores[i] = FontRenderer.readInt(FontRenderer.resolveAddress(slot));
                     ++slot;
                  }

                  for(i = 0; i < this.rivalNations.length; ++i) {
                     this.rivalNations[i] = FontRenderer.readInt(FontRenderer.resolveAddress(slot));
                     ++slot;
                  }

                  this.throwIndex = -1;

                  // throwIndex ends as the last index with a result, so play resumes at the
                  // following attempt.
                  for(i = 0; i < this.scores.length; ++i) {
                     this.scores[i] = FontRenderer.readInt(FontRenderer.resolveAddress(slot));
                     ++slot;
                     if(this.scores[i] != -1) {
                        this.throwIndex = i;
                        // rank 1 makes paint draw the start view rather than a flight replay on
                        // the standings that follow.
                        this.rank = 1;
                     }
                  }

                  this.resetThrow();
               }

               this.setNextState(2);
            }
            break;
         case 2:
            if(this.stateChanged) {
               // State 2 shows a wipe until its timer runs out, then shows the standings before
               // the first attempt.
               this.resetTimer();
            } else if(this.isTimeUp()) {
               this.setNextState(51);
               this.round = SportEvent.getRound();
               TimerManager.setSoftKeys(1, 0);
            }
            break;
         case 3:
            if(this.stateChanged) {
               // Entry into an attempt: advance throwIndex, show the idle counter frame, arm timer
               // 0 for counter frames and timer 1 for the 500 ms prompt blink.
               this.round = SportEvent.getRound();
               TimerManager.setSoftKeys(1, 0);
               ++this.throwIndex;
               this.frameSequence = singleFrame;
               this.frameIndex = 0;
               TimerManager.setTimeout(0, this.frameDelay);
               TimerManager.setTimeout(1, 500L);
               this.blinkOn = true;
            }

            if(TimerManager.isTimedOut(1)) {
               this.blinkOn = !this.blinkOn;
               TimerManager.setTimeout(1, 500L);
            }

            // A press or a held confirm key starts the attempt, so holding the key through the
            // prompt also starts it.
            if(((this.pressedKeys | this.heldKeys) & 0x210200) != 0) {
               this.setNextState(5);
            }
            break;
         case 5:
            // State 5 only plays the spin frames; the frame block switches to state 6 when they
            // finish.
            if(this.stateChanged) {
               this.frameSequence = spinFrames;
               this.frameIndex = 0;
               TimerManager.setTimeout(0, this.frameDelay);
            }
            break;
         case 6:
            // A fresh confirm press grades every pending marker within maxLimit of the centre.
            // Limits are strict, so a marker exactly 2 px out lands in the good band. The perfect
            // and good bands give the same type 11 and sound; the outer band gives type 1 and
            // sound 11.
            if((this.pressedKeys & 0x210200) != 0 && !this.finished) {
               for(int i = 0; i < this.positions.length; ++i) {
                  if((this.types[i] == 4 || this.types[i] == 5) && Math.abs(this.positions[i]) < this.maxLimit) {
                     boolean scored = false;
                     if(Math.abs(this.positions[i]) < this.perfectLimit) {
                        if(this.types[i] == 4) {
                           scored = true;
                        }

                        this.types[i] = 11;
                        TimerManager.playSound(10, false);
                     } else if(Math.abs(this.positions[i]) < this.goodLimit) {
                        if(this.types[i] == 4) {
                           scored = true;
                        }

                        this.types[i] = 11;
                        TimerManager.playSound(10, false);
                     } else if(Math.abs(this.positions[i]) < this.maxLimit) {
                        if(this.types[i] == 4) {
                           scored = true;
                        }

                        this.types[i] = 1;
                        TimerManager.playSound(11, false);
                     }

                     // Power falls linearly with distance: at 0 px, distance is 15360 and quarter
                     // is 3840; 3840*30000/15360 = 7500, and << 2 gives 30000. At 6 px, quarter is
                     // 2304, which gives 18000.
                     if(scored) {
                        int distance = Math.abs(Math.abs(this.positions[i]) - this.maxLimit);
                        int quarter = distance / 4;
                        this.score += quarter * 30000 / this.maxLimit << 2;
                     }

                     // Grading the last marker ends the timing phase: its band sets grade,
                     // scrolling stops, and timers are marked until the result is evaluated.
                     if(i == this.types.length - 1 && this.types[i] != 5) {
                        if(this.types[i] == 11) {
                           this.grade = 2;
                        } else {
                           this.grade = 1;
                        }

                        this.scrollSpeed = 0;
                        TimerManager.markPause();
                        this.finished = true;
                     }
                  }
               }
            } else if(((this.pressedKeys | this.heldKeys) & 0x210200) != 0 && this.finished && this.angle >> 10 < 90) {
               // The angle rises at 20 degrees per second while the key is down: a 50 ms frame
               // adds 1024, which is one degree. It is capped at 90.
               this.angle += 20480 * FontRenderer.getFrameTime() / 1000;
               if(this.angle > 92160) {
                  this.angle = 92160;
               }
            } else if(this.finished) {
               // Runs when the key is released or the angle reaches 90. The ideal is 40 degrees
               // minus wind: angle 35 with wind 3 gives offset 2.
               int offset = Math.abs(40 - (this.angle >> 10) - this.wind);
               if(this.grade == 1 && offset <= 10 || this.grade == 2 && offset <= 15) {
                  if(this.grade == 1) {
                     int bonus = Math.abs(offset - 10);
                     // The bonus grows as the offset shrinks, up to 20 percent of the power. With
                     // grade 1 and offset 2, the bonus is 8, 8*20/10 = 16, so a score of 60000
                     // gains 9600.
                     this.score += bonus * 20 / 10 * this.score / 100;
                  } else {
                     int bonus = Math.abs(offset - 15);
                     this.score += bonus * 20 / 15 * this.score / 100;
                  }

                  if(this.score >= 25600) {
                     // The result is power * 85 / 1024, capped at 8480. Power 69600 gives 5777,
                     // which is rank 2; the minimum power, 25600, gives 2125.
                     this.scores[this.throwIndex] = Math.min(this.score * 85 >> 10, 8480);
                     if(this.scores[this.throwIndex] >= 6800) {
                        this.rank = 4;
                     } else if(this.scores[this.throwIndex] >= 5950) {
                        this.rank = 3;
                     } else {
                        this.rank = 2;
                     }
                  } else {
                     this.rank = 1;
                     this.scores[this.throwIndex] = 0;
                  }
               } else {
                  // An angle outside the grade's window fails the attempt regardless of power.
                  this.rank = 1;
                  this.scores[this.throwIndex] = 0;
               }

               this.setNextState(7);
               this.finished = false;
               // Resumes the timers marked when the last marker was graded.
               TimerManager.resumeTimers();
            }

            // Markers keep moving during state 6; a pending marker that passes the centre is
            // missed here.
            this.updateObstacles();
            break;
         case 7:
            if(this.stateChanged) {
               // Successful attempts show their result for 2.5 s and then replay the flight;
               // failed attempts wait for a key and skip the replay.
               TimerManager.setTimeout(1, 2500L);
            }

            if(TimerManager.isTimedOut(1) && this.rank != 1) {
               this.setNextState(10);
            } else if((this.pressedKeys & 0x210200) != 0 && this.rank == 1) {
               this.setNextState(50);
            }

            if(this.rank == 1) {
               this.updateObstacles();
            }
            break;
         case 10:
            if(this.stateChanged) {
               // Soft keys are hidden for the whole replay.
               TimerManager.setSoftKeys(-1, 0);
            }

            boolean done;
            // The replay advances at 15 units per second: a 6800 result targets 68, reached from
            // 13.7 in about 3.6 s. The road scrolls left at 37302/1024, about 36.4 px per second,
            // and stops at offset 0.
            if(this.scrollPosition >> 10 < this.scores[this.throwIndex] / 100) {
               this.scrollOffset -= 37302 * FontRenderer.getFrameTime() / 1000;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               this.scrollPosition += 15360 * FontRenderer.getFrameTime() / 1000;
               // On landing, the position is snapped to the target. Timer 1 holds the view for 750
               // ms, and timer 0 keeps the landing pose for 150 ms; the frame block does not use
               // timer 0 in state 10.
               if(this.scrollPosition >> 10 >= this.scores[this.throwIndex] / 100) {
                  this.scrollPosition = this.scores[this.throwIndex] / 100 << 10;
                  TimerManager.setTimeout(1, 750L);
                  TimerManager.setTimeout(0, 150L);
               }

               done = false;
            } else {
               this.scrollPosition = this.scores[this.throwIndex] / 100 << 10;
               done = TimerManager.isTimedOut(1);
            }

            if(done) {
               TimerManager.setSoftKeys(1, 0);
               this.setNextState(50);
            }
            break;
         case 50:
            // Progress is saved after every attempt. The record banner gets 2.5 s only when this
            // result beats the record.
            if(this.stateChanged) {
               this.storeProgress();
               SportEvent.writeSave();
               if(SportEvent.isRecordBeaten(this.scores[this.throwIndex])) {
                  TimerManager.setTimeout(1, 2500L);
               } else {
                  TimerManager.setTimeout(1, 0L);
               }
            }

            if((this.pressedKeys & 0x210200) != 0) {
               // After the third attempt (index 2) the standings appear, and their key branch
               // continues the competition. Attempts 0..4 otherwise go straight to the next one,
               // and the sixth goes to the final standings.
               if(this.throwIndex == 2) {
                  this.setNextState(51);
               } else if(this.throwIndex < 5) {
                  this.resetThrow();
                  this.setNextState(3);
               } else {
                  this.setNextState(51);
               }
            }
            break;
         case 51:
            // Final placing, computed once on entry after the sixth attempt. With rivals 7400,
            // 7000, 6500, 6000 and best 6800, the loop ends with place 2, so the player is third
            // and on the podium.
            if(this.stateChanged && this.throwIndex >= 5) {
               int best = 0;

               for(int i = 0; i < this.scores.length; ++i) {
                  if(this.scores[i] > best) {
                     best = this.scores[i];
                  }
               }

               int place = this.rivalScores.length;

               for(int i = this.rivalScores.length - 1; i >= 0; --i) {
                  if(this.rivalScores[i] < best) {
                     place = i;
                  }
               }

               if(place < 3) {
                  this.podium = true;
               } else {
                  this.podium = false;
               }

               // A podium in record mode advances the round. After round 2 the round resets to -1
               // and the medal frame takes the place. Any other outcome ends the run with round
               // -1.
               if(this.podium && SportEvent.isRecordMode()) {
                  if(SportEvent.getRound() + 1 > 2) {
                     SportEvent.setRound(-1);
                     this.medal.setFrame(place);
                  } else {
                     SportEvent.setRound(SportEvent.getRound() + 1);
                  }
               } else {
                  SportEvent.setRound(-1);
               }

               this.storeProgress();
               SportEvent.writeSave();
            }

            // Before the sixth attempt, a key continues play. Afterwards a podium in record mode
            // leads to the medal screen when the run is over, or to the next round. Otherwise the
            // retry screen follows.
            if((this.pressedKeys & 0x210200) != 0) {
               if(this.throwIndex < 5) {
                  this.resetThrow();
                  this.setNextState(3);
               } else if(this.podium && SportEvent.isRecordMode()) {
                  if(SportEvent.getRound() == -1) {
                     this.setNextState(100);
                  } else {
                     this.setNextState(90);
                  }
               } else {
                  this.setNextState(80);
               }
            }
            break;
         case 80:
            if(this.stateChanged) {
               this.playAgain = true;
            }

            if((this.pressedKeys & 0x210200) != 0) {
               if(this.playAgain) {
                  this.newCompetition();
                  this.setNextState(3);
               } else {
                  this.setNextState(999);
               }
            } else if((this.pressedKeys & 0x104) != 0 || (this.pressedKeys & 0x408) != 0) {
               this.playAgain = !this.playAgain;
            }
            break;
         case 90:
            if((this.pressedKeys & 0x210200) != 0) {
               // A new competition for the round just set in state 51.
               this.newCompetition();
               this.setNextState(3);
            }
            break;
         case 100:
            if((this.pressedKeys & 0x210200) != 0) {
               this.setNextState(999);
            }
            break;
         case 200:
            if(this.stateChanged) {
               // Drives the pause menu. A positive result restores the saved state triple without
               // calling setNextState, so input is not flushed; skipNext then hides the next tick.
               // A negative result leaves the event.
               this.enter();
            }

            int result;
            if((result = this.update()) > 0) {
               SportEvent.unloadMenuImages();
               TimerManager.resumeTimers();
               this.skipNext = true;
               this.lastState = this.savedState;
               this.nextState = this.savedNextState;
               this.stateChanged = this.savedStateChanged;
               // The replay keeps soft keys hidden, as case 10 does on entry.
               if(this.lastState == 10) {
                  TimerManager.setSoftKeys(-1, 0);
               } else {
                  TimerManager.setSoftKeys(1, 0);
               }

               TimerManager.setPaused(false);
            } else if(result < 0) {
               TimerManager.resumeTimers();
               this.setNextState(999);
            }
            break;
         case 999:
            // Leaving saves the current progress before the scene resets.
            this.storeProgress();
            this.reset();
         }

         // Counter frames advance only in states 2..9 and every frameDelay ms. When a sequence
         // ends, the chain moves on; lockFrames repeats while loopCount is decremented each pass.
         if(this.lastState > 1 && this.lastState < 10 && TimerManager.isTimedOut(0)) {
            TimerManager.setTimeout(0, this.frameDelay);
            ++this.frameIndex;
            if(this.frameIndex >= this.frameSequence.length) {
               this.frameIndex = 0;
               if(this.frameSequence == spinFrames) {
                  this.setNextState(6);
                  this.frameSequence = stopFrames;
               } else if(this.frameSequence == stopFrames) {
                  this.frameSequence = lockFrames;
               } else if(this.frameSequence == lockFrames) {
                  --this.loopCount;
               } else if(this.frameSequence == reelFrames) {
                  if(this.rank == 1) {
                     this.frameSequence = winFrames;
                  } else {
                     this.frameSequence = loseFrames;
                  }
               } else if(this.frameSequence == loseFrames) {
                  this.frameSequence = idleFrames;
               }
            }

            // The lock loop is left once loopCount is used up and frameIndex reaches 2, which
            // shows frame 9. reelFrames also starts on 9, so the switch shows no jump.
            if(this.frameSequence == lockFrames && this.frameIndex - 1 == 1 && this.loopCount <= 0) {
               this.frameIndex = 0;
               this.frameSequence = reelFrames;
            }
         }

         // Resumes timers that other calls left pending, once per processed tick.
         TimerManager.resumePending();
      }
   }

   public final void onHide() {
      // Hiding the app pauses with the same guards and saved triple as the pause key in
      // onKeyEvent.
      if(this.lastState != 200 && this.lastState > 2 && this.nextState != 200 && this.lastState != 200) {
         TimerManager.markPause();
         this.savedState = this.lastState;
         this.savedNextState = this.nextState;
         this.savedStateChanged = this.stateChanged;
         this.setNextState(200);
         TimerManager.setPaused(true);
      }

   }

   public final void onShow() {
      if(this.lastState == 0) {
         // The compact layout flag is set only while loading.
         this.compactLayout = true;
      }

   }

   public final void paint(Graphics graphics) {
      if(this.lastState == 0) {
         this.drawLoadingBar(graphics);
         return;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
      // While paused, the background for the saved state is drawn under the menu.
      if(this.lastState > 1 && this.lastState < 999) {
         int shownState = this.lastState;
         if(this.lastState == 200) {
            shownState = this.savedState;
         }

         // The flight view is used for the replay and for later screens after a successful
         // attempt; failed attempts and screens before any attempt use the start view.
         if(shownState >= 10 && (shownState != 50 || this.rank != 1) && (shownState != 51 || this.rank != 1) && (shownState != 80 || this.rank != 1) && (shownState != 90 || this.rank != 1) && (shownState != 100 || this.rank != 1) && this.throwIndex != -1) {
            // flight over the landing hill, positions in fixed point
            int baseX = -(this.scrollOffset >> 10);
            int baseY = FontRenderer.getHeight() - this.roadBackground.getHeight();
            int roadWidth = this.roadBackground.getWidth();
            this.roadBackground.setLocation(baseX, baseY);
            this.roadBackground.paint(graphics);
            int markerX = baseX + 121;
            int markerY = baseY + 205;
            // Four road markers go up a diagonal, 83 px right and 27 px up each, with frames 3
            // down to 0.
            for(int i = 0; i < 4; ++i) {
               this.roadMarker.setFrame(4 - i - 1);
               this.roadMarker.setLocation(markerX, markerY);
               this.roadMarker.paint(graphics);
               markerX += 83;
               markerY -= 27;
            }

            this.button.setLocation(baseX + 110 - this.button.getWidth() / 2, baseY + 50);
            this.button.paint(graphics);
            this.button.setLocation(baseX + 255 - this.button.getWidth() / 2, baseY + 115);
            this.button.paint(graphics);
            this.confirmButton.setLocation(100, 154);
            this.lockedButton.setLocation(110, 154);
            // Inside a 47x47 clip, the locked image shows a result below the third rival, except
            // during the replay, which shows the confirm image.
            FontRenderer.clipRect(graphics, FontRenderer.getClipState(), 122, 156, 47, 47);
            if(this.lastState != 10 && this.scores[this.throwIndex] < this.rivalScores[2]) {
               this.lockedButton.paint(graphics);
            } else {
               this.confirmButton.paint(graphics);
            }

            FontRenderer.initClip(graphics, FontRenderer.getClipState());
            // Two nested rectangles form a 2 px border around the clipped box.
            for(int i = 0; i < 2; ++i) {
               graphics.drawRect(i + 122, i + 154, 49 - i * 2, 49 - i * 2);
            }

            // The jumper moves about 4.05 px left and 0.8 px down per result unit from the road's
            // right end. At scrollPosition 51200, the difference 37130 gives x = roadWidth - 147
            // and y = 71 + 29.
            int jumperX = roadWidth + ((this.scrollPosition - 14070) * -4143 >> 20);
            int jumperY = 71 + ((this.scrollPosition - 14070) * 819 >> 20);
            this.cursor.setLocation(baseX + jumperX - 5, baseY + jumperY + 16);
            // Values from here are in 1/128 px. The flight length scales with the result against
            // 10000, and the curve's lowest y, its highest screen point, is half that length.
            int flightWidth = (roadWidth << 10) - 56926 >> 3;
            int flightLength = flightWidth * this.scores[this.throwIndex] / 10000;
            int apexX = flightLength / 2;
            int travelled = roadWidth - jumperX << 7;
            // The parabola in the distance travelled is zero at the apex and grows either side.
            int arcHeight = 71 * ((travelled - apexX) * (travelled - apexX) >> 7) / apexX;
            int landingPosition = this.scores[this.throwIndex] / 100 << 10;
            int landingX = roadWidth - (roadWidth + ((landingPosition - 14070) * -4143 >> 20)) << 7;
            int landingY = 71 + ((landingPosition - 14070) * 819 >> 20);
            // heightScale is the linear term that, scaled by progress, lifts the curve so it meets
            // the slope near landingY at the landing point.
            int heightScale = (landingY << 7) - 71 * ((landingX - apexX) * (landingX - apexX) >> 7) / apexX;
            int jumpHeight = arcHeight + this.scrollPosition * heightScale / ((this.scores[this.throwIndex] << 10) / 100);
            int pose;
            // Poses 0..2 cover the rise, 3..5 the descent, and 6 is shown while timer 0 runs after
            // landing; 7 comes after that.
            if(travelled < apexX) {
               pose = travelled / (apexX / 3);
            } else if(travelled < landingX) {
               pose = (travelled - apexX) / ((landingX - apexX) / 3) + 3;
            } else if(!TimerManager.isTimedOut(0)) {
               pose = 6;
            } else {
               pose = 7;
            }

            this.indicator.setFrame(pose);
            this.indicator.setLocation(baseX + jumperX + iconXOffsets[pose], baseY + (jumpHeight >> 7) + iconYOffsets[pose] + 16);
            // The cursor sprite is drawn behind the indicator except on the indicator's last
            // frame.
            if(pose < this.indicator.getFrameSpan() - 1) {
               this.cursor.paint(graphics);
            }

            this.indicator.paint(graphics);
         } else {
            this.backdrop.setLocation(0, this.backdrop.getY());
            this.backdrop.setFrame(0);
            this.backdrop.paint(graphics);
            // Draws the backdrop image's left 88x196 region at x = 88 with transform 2, which is
            // Sprite.TRANS_MIRROR in MIDP.
            graphics.drawRegion(this.backdrop.getCurrentImage(), 0, 0, 88, 196, 2, 88, 0, 0);
            this.title.paint(graphics);
            this.signBoard.paint(graphics);
            this.button.setLocation(55 - this.button.getWidth() / 2, 93);
            this.button.paint(graphics);
            this.button.setLocation(FontRenderer.getWidth() - 55 - this.button.getWidth() / 2, 93);
            this.button.paint(graphics);
            graphics.setColor(8388863);
            // Two 1 px lines above the bottom edge, and two more a marker height higher, frame the
            // marker lane.
            int lineY = FontRenderer.getHeight() - 1;

            for(int i = 0; i < 2; ++i) {
               --lineY;
               graphics.drawLine(0, lineY, FontRenderer.getWidth(), lineY);
            }

            int upperLineY = lineY - this.markerIcon.getHeight();

            for(int i = 0; i < 2; ++i) {
               --upperLineY;
               graphics.drawLine(0, upperLineY, FontRenderer.getWidth(), upperLineY);
            }

            // A fixed marker frame marks the centre, with dial frames above and below it.
            this.markerIcon.setFrame(3);
            this.markerIcon.setLocation(this.centerX - this.markerIcon.getWidth() / 2, this.centerY - this.markerIcon.getHeight() / 2);
            this.markerIcon.paint(graphics);
            this.dial.setLocation(this.centerX - this.dial.getWidth() / 2, this.centerY - this.markerIcon.getHeight() / 4 - this.dial.getHeight());
            this.dial.setFrame(0);
            this.dial.paint(graphics);
            this.dial.setLocation(this.centerX - this.dial.getWidth() / 2, this.centerY + this.markerIcon.getHeight() / 4 - 2);
            this.dial.setFrame(1);
            this.dial.paint(graphics);
            this.handle.paint(graphics);
            // No lever is drawn at zero wind; its frame shows the wind's sign.
            if(this.wind != 0) {
               if(this.wind < 0) {
                  this.gearLever.setFrame(0);
               } else {
                  this.gearLever.setFrame(1);
               }

               this.gearLever.paint(graphics);
            }

            FontRenderer.setFont(6);
            int windText = FontRenderer.resolveAddress(-2080047090);
            // Draws the wind label that resetThrow wrote into the text buffer, right-aligned
            // inside the handle sprite.
            FontRenderer.drawTextAt(graphics, windText, this.handle.getX() + this.handle.getWidth() - FontRenderer.measureLine(windText, true) - 4, this.handle.getY() + this.handle.getHeight() - 21 - FontRenderer.getLineHeight(), 0);
            // Power bar: 102400 is 100 << 10 and fills all 122 px. Power 51200 gives 61 px.
            int power = Math.min(this.score, 102400);
            graphics.setColor(5263440);
            graphics.fillRect(5, 2, 124, 12);
            graphics.setColor(16743426);
            graphics.fillRect(6, 2, power * 122 / 100 >> 10, 12);
            graphics.setColor(0);
            graphics.drawRect(5, 2, 124, 12);
            FontRenderer.setFont(6);
            FontRenderer.drawTextAt(graphics, FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265771)), 5, 15, 0);
            int boxMargin = 6 + this.markerIcon.getHeight();
            int boxX = FontRenderer.getWidth() - 4 - 41;
            int boxY = FontRenderer.getHeight() - 8 - 24 - boxMargin;
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY, 41, 24);
            graphics.setColor(16777215);
            graphics.drawRect(boxX, boxY, 41, 24);
            int nextType = -1;

            // first marker still beyond the right screen edge
            for(int i = this.positions.length - 1; i >= 0; --i) {
               // The lowest index still beyond the right screen edge wins, which is the next
               // marker to come into view.
               if(this.positions[i] + (this.centerX << 10) > FontRenderer.getWidth() << 10) {
                  nextType = this.types[i];
               }
            }

            if(nextType != -1) {
               this.markerIcon.setLocation(boxX + 20 - this.markerIcon.getWidth() / 2, boxY + 12 - this.markerIcon.getHeight() / 2);
               // Marker frames depend on language: hit markers use 11 plus language, and pending
               // and last markers use language-shifted frames when language is above 0.
               if(nextType == 11) {
                  this.markerIcon.setFrame(nextType + TimerManager.language);
               } else if(nextType == 4) {
                  if(TimerManager.language > 0) {
                     this.markerIcon.setFrame(15 + TimerManager.language);
                  } else {
                     this.markerIcon.setFrame(4);
                  }
               } else if(nextType == 5) {
                  if(TimerManager.language > 0) {
                     this.markerIcon.setFrame(19 + TimerManager.language);
                  } else {
                     this.markerIcon.setFrame(5);
                  }
               } else {
                  this.markerIcon.setFrame(nextType);
               }

               this.markerIcon.paint(graphics);
            }

            // The gauge is a quarter circle of radius 42 centred at (5, gaugeY), with 0 degrees
            // pointing right.
            int gaugeMargin = 6 + this.markerIcon.getHeight();
            int gaugeY = FontRenderer.getHeight() - gaugeMargin - 8;
            graphics.setColor(3355443);
            graphics.fillArc(-37, gaugeY - 42, 84, 84, 0, 90);
            // Both highlight arcs are centred on 40 degrees: 20..60 for grade 2 and 26..54 for
            // grade 1.
            if(this.grade == 2) {
               graphics.setColor(15407360);
               graphics.fillArc(-37, gaugeY - 42, 84, 84, 20, 40);
            } else if(this.grade == 1) {
               graphics.setColor(36587);
               graphics.fillArc(-37, gaugeY - 42, 84, 84, 26, 28);
            }

            if(this.grade == 2 || this.grade == 1) {
               graphics.setColor(16619776);
               // Draws the 40-degree reference radius from table entries 50 and 40.
               graphics.drawLine(5, gaugeY, 5 + (sinTable[sinTable.length - 1 - 40] * 84 / 2 >> 10), gaugeY - (sinTable[40] * 84 / 2 >> 10));
            }

            graphics.setColor(0);
            graphics.drawArc(-37, gaugeY - 42, 84, 84, 0, 90);
            graphics.drawLine(4, gaugeY, 4, gaugeY - 42);
            graphics.drawLine(4, gaugeY, 48, gaugeY);
            FontRenderer.setFont(6);
            FontRenderer.drawTextAt(graphics, FontRenderer.resolveAddress(-2013265770), 5, gaugeY - 42 - FontRenderer.getLineHeight() - 1, 0);
            FontRenderer.setFont(6);
            int angleText = FontRenderer.resolveAddress(-2080047088);
            // Writes up to two digits of the angle, with a space for the tens under 10, then a
            // fixed symbol byte and a terminator.
            if(this.angle >> 10 < 10) {
               FontRenderer.writeByte(angleText, (byte)32);
            } else {
               FontRenderer.writeByte(angleText, (byte)((this.angle >> 10) / 10 % 10 + 48));
            }

            FontRenderer.writeByte(angleText + 1, (byte)((this.angle >> 10) % 10 + 48));
            FontRenderer.writeByte(angleText + 2, (byte)-80);
            FontRenderer.writeByte(angleText + 3, (byte)0);
            FontRenderer.drawTextAt(graphics, angleText, 47 - FontRenderer.measureLine(angleText, true) - 6, gaugeY - FontRenderer.getLineHeight(), 0);
            // Puts the pointer on the gauge rim at the current angle.
            int pointerX = 5 + (sinTable[sinTable.length - 1 - (this.angle >> 10)] * 84 / 2 >> 10);
            int pointerY = gaugeY - (sinTable[this.angle >> 10] * 84 / 2 >> 10);
            this.pointer.setLocation(pointerX - this.pointer.getWidth() / 2, pointerY - this.pointer.getHeight() / 2);
            this.pointer.paint(graphics);
            this.groundStrip.setLocation(0, FontRenderer.getHeight() - 16 - this.groundStrip.getHeight());
            this.groundStrip.paint(graphics);
            this.groundStrip.setLocation(FontRenderer.getWidth() - this.groundStrip.getWidth(), FontRenderer.getHeight() - 16 - this.groundStrip.getHeight());
            this.groundStrip.paint(graphics);
            // The counter shows the current sequence frame.
            int frame = this.frameSequence[this.frameIndex];
            this.counter.setFrame(frame);
            this.counter.paint(graphics);
            // Mask 2043 has bits 0, 1 and 3..10 set. For frame 4, the bits below it are 0, 1 and
            // 3, so bonusFrame is 3; frame 2 and frame 11 get no bonus icon.
            if((1 << frame & 2043) != 0) {
               int bonusFrame = 0;

               for(int i = 0; i < this.frameSequence[this.frameIndex]; ++i) {
                  if((1 << i & 2043) != 0) {
                     ++bonusFrame;
                  }
               }

               this.bonusIcon.setFrame(bonusFrame);
               this.bonusIcon.setLocation(this.counter.getX() + this.bonusOffsetX[bonusFrame], this.counter.getY() + this.bonusOffsetY[bonusFrame]);
               this.bonusIcon.paint(graphics);
            }
         }
      }

      switch(this.lastState) {
      case 2:
         drawWipe(graphics);
         break;
      case 3:
         if(this.blinkOn) {
            // The prompt text flashes at the 500 ms rate set by case 3.
            int text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265778));
            FontRenderer.setFont(5);
            FontRenderer.drawTextAt(graphics, text, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(text, true) / 2, FontRenderer.getHeight() / 2 - FontRenderer.getLineHeight(), 0);
         }
         break;
      case 5: {
         int text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265777));
         FontRenderer.setFont(5);
         FontRenderer.drawTextAt(graphics, text, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(text, true) / 2, FontRenderer.getHeight() / 2 - FontRenderer.getLineHeight(), 0);
         break;
      }
      case 6:
         this.paintMarks(graphics);
         break;
      case 7: {
         int text = 0;
         this.paintMarks(graphics);
         FontRenderer.setFont(5);
         // Picks the result text for rank 1 (fail), 2, 3 or 4.
         if(this.rank == 1) {
            text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265776));
         } else if(this.rank == 2) {
            text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265774));
         } else if(this.rank == 3) {
            text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265773));
         } else if(this.rank == 4) {
            text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265772));
         }

         FontRenderer.drawTextAt(graphics, text, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(text, true) / 2, FontRenderer.getHeight() / 2 - FontRenderer.getLineHeight(), 0);
         break;
      }
      case 50: {
         int digits = FontRenderer.resolveAddress(-2080047087);
         FontRenderer.setFont(6);
         // The table has a 24 px header row, a 22 px row of attempt numbers 1..6, and a 22 px row
         // of results, each cell a sixth of the screen wide.
         int rowY = FontRenderer.getHeight() / 2 - 24 - 44 - 2 + 1;
         graphics.setColor(16777215);
         graphics.fillRect(0, rowY, FontRenderer.getWidth(), 24);
         this.header.setLocation(FontRenderer.getWidth() / 2 - this.header.getWidth() / 2, rowY + 12 - this.header.getHeight() / 2);
         this.header.paint(graphics);
         rowY += 24;
         graphics.setColor(498);
         graphics.fillRect(0, rowY, FontRenderer.getWidth(), 22);
         int cellWidth = FontRenderer.getWidth() / 6;
         int cellX = cellWidth / 2;
         int textY = rowY + 11 - FontRenderer.getLineHeight() / 2;

         for(int i = 0; i < 6; ++i) {
            FontRenderer.writeByte(digits, (byte)(i + 1 + 48));
            FontRenderer.writeByte(digits + 1, (byte)0);
            FontRenderer.drawTextAt(graphics, digits, cellX - FontRenderer.measureLine(digits, true) / 2, textY, 0);
            cellX += cellWidth;
         }

         rowY += 22;
         graphics.setColor(22324);
         graphics.fillRect(0, rowY, FontRenderer.getWidth(), 22);
         cellWidth = FontRenderer.getWidth() / 6;
         cellX = cellWidth / 2;
         textY = rowY + 11 - FontRenderer.getLineHeight() / 2;

         // Only attempts up to throwIndex get a cell. Zero or negative results show the fail text,
         // earlier results use the plain colour, and the latest attempt is highlighted.
         for(int i = 0; i <= this.throwIndex; ++i) {
            int value = this.scores[i];
            if(value <= 0) {
               graphics.setColor(8924971);
               graphics.fillRect(cellX - cellWidth / 2, rowY, cellWidth, 22);
               int failText = -2013265775;
               FontRenderer.drawTextAt(graphics, FontRenderer.resolveAddress(TimerManager.applyOffset(failText)), cellX - FontRenderer.measureLine(FontRenderer.resolveAddress(TimerManager.applyOffset(failText)), true) / 2, textY, 0);
            } else {
               if(i < this.throwIndex) {
                  graphics.setColor(22324);
               } else {
                  graphics.setColor(39516);
               }

               graphics.fillRect(cellX - cellWidth / 2, rowY, cellWidth, 22);
               FontRenderer.writeByte(digits, (byte)(value % 10000 / 1000 + 48));
               FontRenderer.writeByte(digits + 1, (byte)(value % 1000 / 100 + 48));
               FontRenderer.writeByte(digits + 2, (byte)46);
               FontRenderer.writeByte(digits + 3, (byte)(value % 100 / 10 + 48));
               FontRenderer.writeByte(digits + 4, (byte)0);
               FontRenderer.drawTextAt(graphics, digits, cellX - FontRenderer.measureLine(digits, true) / 2, textY, 0);
            }

            cellX += cellWidth;
         }

         // The record banner shows in the second half of each elapsed second until timer 1, armed
         // for 2.5 s on entry, runs out.
         if(!TimerManager.isTimedOut(1) && FontRenderer.getElapsedTime() % 1000L >= 500L) {
            FontRenderer.setFont(5);
            int bannerX = FontRenderer.getWidth() / 2 - 87;
            int bannerHeight = 4 + FontRenderer.getLineHeight();
            int tableTop = FontRenderer.getHeight() / 2 - 24 - 44 - 2;
            int bannerY = tableTop - bannerHeight;
            graphics.setColor(15269708);
            graphics.fillRect(bannerX, bannerY, 174, bannerHeight);
            bannerY += 2;
            int bannerText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265779));
            FontRenderer.drawTextAt(graphics, bannerText, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(bannerText, true) / 2, bannerY, 0);
         }
         break;
      }
      case 51: {
         FontRenderer.setFont(6);
         // A 169x144 outlined panel with a header, a level line and five ranking rows of 20 px.
         int panelX = FontRenderer.getWidth() / 2 - 85;
         int panelY = FontRenderer.getHeight() / 2 - 72;
         graphics.setColor(16777215);
         graphics.drawRect(panelX, panelY, 169, 144);
         ++panelX;
         ++panelY;
         graphics.setColor(16777215);
         graphics.fillRect(panelX, panelY, 168, 24);
         this.header.setLocation(FontRenderer.getWidth() / 2 - this.header.getWidth() / 2, panelY + 12 - this.header.getHeight() / 2);
         this.header.paint(graphics);
         panelY += 24;
         graphics.setColor(498);
         graphics.fillRect(panelX, panelY, 168, 19);
         // The level text is offset by the round captured in state 2 or 3; round -1 picks the base
         // entry.
         int levelText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265787) + this.round + 1);
         int levelY = panelY + 9 - FontRenderer.getLineHeight() / 2;
         FontRenderer.drawTextAt(graphics, levelText, FontRenderer.getWidth() / 2 - FontRenderer.measureLine(levelText, true) / 2, levelY, 0);
         panelY += 19;
         int best = 0;

         for(int i = 0; i < this.scores.length; ++i) {
            if(this.scores[i] > best) {
               best = this.scores[i];
            }
         }

         // Same placing as in tick. With no results, best is 0, so no rival is lower and the
         // player sits in the fifth row.
         int place = this.rivalScores.length;

         for(int i = this.rivalScores.length - 1; i >= 0; --i) {
            if(this.rivalScores[i] < best) {
               place = i;
            }
         }

         int opponent = 0;

         // The player's row is inserted at place and rivals fill the others in their sorted order.
         // The top three rows are highlighted once an attempt exists.
         for(int row = 0; row < 5; ++row) {
            if(row == place) {
               graphics.setColor(12845056);
            } else if(this.throwIndex != -1 && row < 3) {
               graphics.setColor(39516);
            } else {
               graphics.setColor(22324);
            }

            graphics.fillRect(panelX, panelY, 168, 20);
            int rankY = panelY + 10 - FontRenderer.getLineHeight() / 2;
            int rankText = FontRenderer.resolveAddress(-2080047087);
            FontRenderer.writeByte(rankText, (byte)(row + 1 + 48));
            FontRenderer.writeByte(rankText + 1, (byte)0);
            FontRenderer.drawTextAt(graphics, rankText, panelX + 36, rankY, 0);
            int rowScore;
            int nameText;
            if(row == place) {
               rowScore = best;
               nameText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265858) + this.getCharacter());
            } else {
               rowScore = this.rivalScores[opponent];
               nameText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265858) + this.rivalNations[opponent]);
               ++opponent;
            }

            int nameY = panelY + 10 - FontRenderer.getLineHeight() / 2;
            FontRenderer.drawTextAt(graphics, nameText, panelX + 70, nameY, 0);
            int scoreText = FontRenderer.resolveAddress(-2080047087);
            // Before the first attempt every row shows a zero result.
            if(this.throwIndex == -1) {
               writeScore(scoreText, 0);
            } else {
               writeScore(scoreText, rowScore);
            }

            FontRenderer.drawTextAt(graphics, scoreText, panelX + 108, nameY, 0);
            panelY += 20;
         }
         break;
      }
      case 80:
         // The retry screen shows a different image depending on whether the competition ended on
         // the podium.
         if(this.podium) {
            drawWithButtons(graphics, this.selectButton, titleImageIndex, this.playAgain);
         } else {
            drawWithButtons(graphics, this.lockedButton, titleImageIndex, this.playAgain);
         }
         break;
      case 90:
         this.drawCentered(graphics, this.confirmButton, subtitleImageIndex);
         break;
      case 100:
         drawTwoPanels(graphics, this.selectButton, this.medal, footerImageIndex);
      }

      if(this.lastState == 200) {
         this.render(graphics);
      }

      // Soft keys are drawn on top in every state after loading.
      if(this.lastState >= 2) {
         TimerManager.softKeyLayer.paint(graphics);
      }
   }

   /**
    * Each marker is drawn on the lane at centerX plus its position, with the same language frame
    * mapping as the next-marker box.
    */
   private void paintMarks(Graphics graphics) {
      for(int i = 0; i < this.positions.length; ++i) {
         if(this.types[i] == 11) {
            this.markerIcon.setFrame(this.types[i] + TimerManager.language);
         } else if(this.types[i] == 4) {
            if(TimerManager.language > 0) {
               this.markerIcon.setFrame(15 + TimerManager.language);
            } else {
               this.markerIcon.setFrame(4);
            }
         } else if(this.types[i] == 5) {
            if(TimerManager.language > 0) {
               this.markerIcon.setFrame(19 + TimerManager.language);
            } else {
               this.markerIcon.setFrame(5);
            }
         } else {
            this.markerIcon.setFrame(this.types[i]);
         }

         this.markerIcon.setLocation(this.centerX + (this.positions[i] >> 10) - this.markerIcon.getWidth() / 2, this.centerY - this.markerIcon.getHeight() / 2);
         this.markerIcon.paint(graphics);
      }

      this.groundStrip.setLocation(0, FontRenderer.getHeight() - 16 - this.groundStrip.getHeight());
      this.groundStrip.paint(graphics);
      this.groundStrip.setLocation(FontRenderer.getWidth() - this.groundStrip.getWidth(), FontRenderer.getHeight() - 16 - this.groundStrip.getHeight());
      this.groundStrip.paint(graphics);
   }

   /**
    * Writes a result as three digits with a point before the last: 7536 becomes 75.3. Hundreds of
    * units are dropped by % 10000, and a zero terminator is added.
    */
   public static void writeScore(int address, int value) {
      FontRenderer.writeByte(address, (byte)(value % 10000 / 1000 + 48));
      FontRenderer.writeByte(address + 1, (byte)(value % 1000 / 100 + 48));
      FontRenderer.writeByte(address + 2, (byte)46);
      FontRenderer.writeByte(address + 3, (byte)(value % 100 / 10 + 48));
      FontRenderer.writeByte(address + 4, (byte)0);
   }

   private void updateObstacles() {
      for(int i = 0; i < this.positions.length; ++i) {
         // A pending marker more than half an icon width past the centre is missed. If it is the
         // last one, the attempt fails and moves to state 7.
         if(this.positions[i] + (this.markerIcon.getWidth() / 2 << 10) < 0 && (this.types[i] == 4 || this.types[i] == 5)) {
            if(i == this.types.length - 1) {
               this.rank = 1;
               this.scores[this.throwIndex] = 0;
               this.setNextState(7);
            }

            this.types[i] = 0;
            TimerManager.playSound(12, false);
         }

         // Motion is framerate-independent: at 185 px/s, a 40 ms frame moves 7577, about 7.4 px.
         this.positions[i] -= this.scrollSpeed * FontRenderer.getFrameTime() / 1000;
      }

   }

   static {
      // Sequence values are counter sprite frame numbers. The win, lose and idle sequences all
      // show frame 11, and only the order of the chain in tick differs.
      spinFrames = new int[]{1, 2, 3};
      stopFrames = new int[]{4, 5, 6};
      lockFrames = new int[]{7, 8, 9};
      reelFrames = new int[]{9, 10};
      winFrames = new int[]{11};
      loseFrames = new int[]{11};
      idleFrames = new int[]{11};
      sinTable = new int[]{
         0, 8, 26, 44, 62, 80, 98, 115, 133, 151,
         169, 186, 204, 221, 239, 256, 273, 290, 307, 324,
         341, 358, 375, 391, 408, 424, 440, 456, 472, 488,
         504, 519, 535, 550, 565, 579, 594, 609, 623, 637,
         651, 665, 678, 691, 704, 717, 730, 742, 754, 766,
         778, 790, 801, 812, 823, 833, 843, 853, 863, 873,
         882, 891, 899, 908, 916, 924, 931, 939, 946, 952,
         959, 965, 971, 976, 981, 986, 991, 995, 999, 1003,
         1006, 1009, 1012, 1015, 1017, 1019, 1020, 1022, 1023, 1023,
         1023
      };
   }
}
