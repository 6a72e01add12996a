/*
 * Runs a five-lane race as a state machine: tick advances the current state using input flags,
 * timers and stateChanged, then moves every started lane along the track, and paint draws the
 * scrolled track, racers, obstacle strip and HUD from the same fields. Each lane is a row of
 * `lanes` holding fixed-point values scaled by 1024, and one lane, picked at random, belongs to
 * the player. Markers in positions/types scroll toward the player's power value. Pressing the
 * matching key near a marker raises speed and power, and a missed marker drains power. AI lanes
 * roll win/lose chances as markers pass their power value. State 200 is a pause menu, entered and
 * left by saving and restoring the state triple.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends SportEvent {

  /**
   * Scratch copies of each lane's score, id and index, refilled and sorted on every paint in state
   * 9.
   */
  private int[] scores = new int[5];
  private int[] kinds = new int[5];
  private int[] order = new int[5];
  /**
   * Distance [3] runs from 0 to 4096000 (4000 units); every 1024000 is one leg, and laneX maps it
   * to an out-and-back position, so a race is two round trips.
   */
  private int[][] lanes = new int[5][9]; // [0]=state,[1]=animStep,[2]=speed,[3]=distance,[4]=score,[6]=power,[7]=id,[8]=next state distance
  /**
   * Math.abs(...) % 4 keeps this in 0..3, so lane 4 is always an AI lane.
   */
  private final int playerLane = Math.abs(FontRenderer.random.nextInt()) % 4;
  /**
   * Per-lane place at a track mark, -1 when not yet set; finishOrder fills at the turn at 1024000
   * and 3072000, and arriveOrder at the turn at 2048000 and at the finish.
   */
  private int[] finishOrder = new int[5];
  private int[] arriveOrder = new int[5];
  private int finishedCount;
  private int arrivedCount;
  /**
   * startTime is set when the first marker reaches the hit point; pausedTotal sums pause lengths
   * so race times exclude them, and suspendTime holds the moment the current pause began.
   */
  private long startTime;
  private long pausedTotal;
  private long suspendTime;
  /**
   * Screen x in pixels of the hit point on the obstacle strip; while it differs from viewTarget,
   * updateObstacles slides it instead of scrolling markers.
   */
  private int viewX;
  private int viewTarget;
  /**
   * Fixed-point marker offsets from viewX and their codes: 6..10 wait for a key, 1 and 11 record a
   * hit grade, and 0 marks a marker that was passed.
   */
  private int[] positions = null;
  private int[] types = null;
  private int scrollSpeed;
  /**
   * Distance thresholds, in fixed point, used by checkCollisions to grade a key press against a
   * marker.
   */
  private int nearRange;
  private int midRange;
  private int farRange;
  private static final int[] obstacleTypes = {6, 7, 8, 9, 10};
  private int inputFlags = 0;
  /**
   * Indexed by lane state 0..8 and a kind column; only column 0 of each state is filled in state
   * 1.
   */
  private AnimatedSprite[][] frames = new AnimatedSprite[9][1];
  /**
   * Indexed by lane state; tick divides each distance step by this value, so a larger delay
   * advances animation frames more slowly.
   */
  private static final int[] frameDelays = {5, 8, 8, 8, 8, 8, 8, 10, 40};
  /**
   * Running state for each leg, picked by (distance >> 10) / 1000, which gives 0..3 over the race.
   */
  private static final int[] stateSequence = {2, 4, 1, 3};
  private AnimatedSprite rowTile = null;
  private AnimatedSprite railTile = null;
  private AnimatedSprite gapTile = null;
  private AnimatedSprite signalSprite = null;
  private AnimatedSprite placeNumbers = null;
  private AnimatedSprite titleSprite = null;
  private AnimatedSprite markerSprite = null;
  private AnimatedSprite finishSprite = null;
  private AnimatedSprite resultSprite = null;
  private AnimatedSprite medalSprite = null;
  private AnimatedSprite retrySprite = null;
  private AnimatedSprite exitSprite = null;
  private AnimatedSprite headerSprite = null;
  private AnimatedSprite hudSprite = null;
  private AnimatedSprite roadSprite = null;
  private AnimatedSprite meterSprite = null;
  private AnimatedSprite clockSprite = null;
  private AnimatedSprite flagSprite = null;
  /**
   * The timer header is redrawn only when this reaches 0 or below; tick lowers it by the frame
   * time and zeroes it on a state change.
   */
  private int waitTimer;
  private boolean skipFrame;
  /**
   * Percent thresholds for AI outcomes; a roll below winChance gives a strong boost, a roll below
   * loseChance gives a weak one, and anything else costs power.
   */
  private int winChance;
  private int loseChance;
  private boolean playAgain;
  private boolean podium = false;
  private int drawY;
  private int scrollOffset;
  private int startX;
  private int clockY;
  private int clockHeight;
  private int retryCount = 0;
  /**
   * Snapshot of lastState, nextState and stateChanged taken on entering pause, written back when
   * the menu closes.
   */
  private int savedState;
  private int savedNextState;
  private boolean savedStateChanged;
  /**
   * Round value captured for the result table in state 9, before state 9 itself may change the
   * stored round.
   */
  private int round;

  /**
   * Clears held input only when the state really changes, so setting the same state again does not
   * drop keys.
   */
  protected final void setNextState(int state) {
    if (nextState != state) {
      FontRenderer.resetInput();
    }
    super.setNextState(state);
  }

  /**
   * While paused, key codes are translated by the menu; otherwise they pass through unchanged.
   */
  public final int mapKeyCode(int key) {
    if (lastState == 200) {
      return MenuScreen.getInstance().mapKeyCode(key);
    }
    return key;
  }

  /**
   * Opens the pause menu on this key press only after state 2 and when no pause is already running
   * or queued, saving the state triple and the pause start time.
   */
  public final void onKeyEvent(int key, boolean pressed) {
    if (pressed && key == 4194304 && lastState != 200 && lastState > 2 && nextState != 200) {
      loadMenuImages();
      TimerManager.markPause();
      savedState = lastState;
      savedNextState = nextState;
      savedStateChanged = stateChanged;
      suspendTime = FontRenderer.getElapsedTime();
      setNextState(200);
      TimerManager.setPaused(true);
    }
  }

  /**
   * Rebuilds the race setup: difficulty, camera, place numbers, obstacle strip and timers. It
   * reads markerSprite, so state 1 must create the sprites first.
   */
  private void resetRace() {
    // In record mode a round of -1 is treated as round 0.
    if (isRecordMode() && getRound() == -1) {
      setRound(0);
    }

    // Round 0, or any round outside record mode, gives 25/50; round 1 gives 50/75; round 2 gives
    // 75/99; any other round keeps the previous values.
    if (getRound() != 0 && isRecordMode()) {
      if (getRound() != 1) {
        if (getRound() == 2) {
          winChance = 75;
          loseChance = 99;
        }
      } else {
        winChance = 50;
        loseChance = 75;
      }
    } else {
      winChance = 25;
      loseChance = 50;
    }

    // Subtraction binds before the shift, so this is (1147 - screen width) << 10: the camera
    // starts at the right end of the 1147-pixel track.
    scrollOffset = 1147 - FontRenderer.getWidth() << 10;

    for (int i = 0; i < arriveOrder.length; i++) {
      arriveOrder[i] = i;
    }
    // Until state 4 clears them, lanes show place numbers 0..4 in lane order.
    arrivedCount = arriveOrder.length;

    clearFinishOrder();
    viewX = FontRenderer.percentWidth(80);
    positions = new int[15];
    types = new int[15];
    viewTarget = viewX;
    // With viewX 140 and a 20-pixel marker, the first marker sits at 120 << 10 and the next one
    // starts three times as far out, at 360 << 10.
    positions[0] = viewX - markerSprite.getWidth() / 2 - 10 << 10;
    types[0] = 6;
    placeObstacles(1, 3 * positions[0] >> 10, 0);
    startTime = 0L;
    pausedTotal = 0L;
    suspendTime = 0L;
    scrollSpeed = 112640;
    nearRange = 2048;
    midRange = 6144;
    farRange = 15360;
    retryCount = 0;
  }

  /**
   * Fills markers from index onward: the first goes at start pixels, and each later one is a
   * random gap past the previous, with a random key type. A higher seed narrows the gap range and
   * speeds up scrolling.
   */
  private void placeObstacles(int index, int start, int seed) {
    int minGapScaled = 128000 + seed * 3413;
    int maxGapScaled = 168960 - seed * 5120;

    for (int i = index; i < positions.length; i++) {
      if (i == index) {
        positions[i] = start << 10;
      } else {
        // Seed 0 gives gaps from 128000 up to 168960 (125 to 165 pixels); seed 2 narrows them to
        // 134826 up to 158720.
        int gap = minGapScaled + Math.abs(FontRenderer.random.nextInt() % (maxGapScaled - minGapScaled));
        positions[i] = positions[i - 1] + gap;
      }
      
      types[i] = obstacleTypes[Math.abs(FontRenderer.random.nextInt() % obstacleTypes.length)];
    }

    // Seed 0 gives 112640, and each seed step adds an eighth of that, e.g. seed 2 gives 140800.
    scrollSpeed = 112640 + (seed * 112640 >> 3);
    markerSprite.setVisible(true);
  }

  /**
   * Puts every lane back at the start: pose state 7, frame 0, minimum speed 71680, distance 0, no
   * score or power. The player lane takes the chosen character and the others get a random id
   * 0..31.
   */
  private void resetLanes() {
    for (int i = 0; i < 5; i++) {
      lanes[i][0] = 7;
      lanes[i][1] = 0;
      lanes[i][2] = 71680;
      lanes[i][3] = 0;
      lanes[i][4] = 0;
      lanes[i][6] = 0;
      if (i == playerLane) {
        lanes[i][7] = getCharacter();
      } else {
        lanes[i][7] = Math.abs(FontRenderer.random.nextInt() % 32);
      }
    }
  }

  /**
   * Runs one frame. Camera panning and the per-lane movement loop run around the state switch, so
   * every state shares the same motion code.
   */
  public final void tick() {
    // Set when the pause menu closes, so the whole update is skipped for exactly one frame after
    // resuming.
    if (skipFrame) {
      skipFrame = false;
    } else {
      inputFlags = FontRenderer.getPressedKeys();
      if (lastState > 1) {
        playTransitionSound(podium, medalSprite.getCurrentFrame());
      }

      updateStateChange();
      waitTimer -= FontRenderer.getFrameTime();
      if (stateChanged) {
        waitTimer = 0;
      }

      int targetX;
      int delta;
      int currentStep;
      if (lastState > 1 && lastState <= 8) {
        // Centres the camera on the player's lane x, clamped to the track range 0..(1147 - screen
        // width) << 10.
        if ((targetX = laneX(playerLane) - (FontRenderer.getWidth() << 10) / 2) < 0) {
          targetX = 0;
        } else if (targetX > 1147 - FontRenderer.getWidth() << 10) {
          targetX = 1147 - FontRenderer.getWidth() << 10;
        }

        // Pans at a base 100 pixels per 1024 time units; currentStep adds the part of the player's
        // speed above that base, never below 0.
        delta = 102400 * FontRenderer.getFrameTime() >> 10;
        currentStep = (lanes[playerLane][2] * FontRenderer.getFrameTime() >> 10) - delta;
        if (currentStep < 0) {
          currentStep = 0;
        }

        // When the target lies left of the camera, both steps are negated so the pan heads the
        // other way.
        if (targetX <= scrollOffset) {
          delta = -delta;
          currentStep = -currentStep;
        }

        // A base step that would reach or pass the target snaps to it; the extra step is added
        // only if it does not overshoot.
        if (delta > 0 && scrollOffset + delta >= targetX || delta < 0 && scrollOffset + delta <= targetX) {
          scrollOffset = targetX;
        } else {
          scrollOffset += delta;
          if (currentStep > 0 && scrollOffset + currentStep <= targetX || currentStep < 0 && scrollOffset + currentStep >= targetX) {
            scrollOffset += currentStep;
          }
        }

        // Once all five turn-mark places are in and that mark has scrolled off the left edge, the
        // array is cleared for reuse at the next turn.
        if (finishedCount >= 5 && 95 - (scrollOffset >> 10) + 45 < 0) {
          clearFinishOrder();
        }

        // Likewise, the arrival places are cleared once all five are in and the right-end mark has
        // scrolled past the right edge.
        if (arrivedCount >= 5 && 1095 - placeNumbers.getWidth() - (scrollOffset >> 10) + 9 > FontRenderer.getWidth()) {
          clearArrived();
        }
      }

      switch (lastState) {
        case 0:
          if (waitForLoad()) {
            setNextState(1);
          }
          break;
        case 1:
          if (stateChanged) {
            // Creates every sprite once, on entering state 1, then resets lanes and race before
            // moving on; resetRace depends on markerSprite existing.
            rowTile = new AnimatedSprite(-2146828164);
            railTile = new AnimatedSprite(-2146828160);
            gapTile = new AnimatedSprite(-2146828159);
            signalSprite = new AnimatedSprite(-2146828155);
            signalSprite.setSequence(SportEvent.pulseSequence, 2);
            placeNumbers = new AnimatedSprite(-2146828154);
            titleSprite = new AnimatedSprite(-2146828151);
            markerSprite = new AnimatedSprite(-2146828264);
            finishSprite = new AnimatedSprite(-2146828261);
            resultSprite = new AnimatedSprite(-2146828260);
            medalSprite = new AnimatedSprite(-2146828263);
            retrySprite = new AnimatedSprite(-2146828157);
            exitSprite = new AnimatedSprite(-2146828156);
            headerSprite = new AnimatedSprite(-2146828165);
            hudSprite = new AnimatedSprite(-2146828262);
            roadSprite = new AnimatedSprite(-2146828153);
            meterSprite = new AnimatedSprite(-2146828158);
            clockSprite = new AnimatedSprite(-2146828163);
            flagSprite = new AnimatedSprite(-2146828162);
            frames[0][0] = new AnimatedSprite(-2146828152);

            for (int pass = 0; pass < 1; ++pass) {
              frames[7][0] = new AnimatedSprite(-2146828146);
              frames[5][0] = new AnimatedSprite(-2146828130);
              frames[6][0] = new AnimatedSprite(-2146828122);
              frames[8][0] = new AnimatedSprite(-2146828126);
              frames[2][0] = new AnimatedSprite(-2146828150);
              frames[3][0] = new AnimatedSprite(-2146828142);
              frames[4][0] = new AnimatedSprite(-2146828134);
              frames[1][0] = new AnimatedSprite(-2146828138);
              frames[8][0].setAnchor(20, 27);
            }

            initImages();
            resetLanes();
            resetRace();
            setNextState(2);
          }
          break;
        case 2:
          if (stateChanged) {
            // Starts the timer on entry; when isTimeUp reports true, jumps straight to results and
            // captures the round.
            resetTimer();
          } else if (isTimeUp()) {
            TimerManager.playSound(1, false);
            setNextState(9);
            round = getRound();
          }
          break;
        case 3:
          if (stateChanged) {
            round = getRound();
            TimerManager.playSound(1, false);
          }

          // Waits for a key in mask 2163200 before starting the countdown.
          if ((inputFlags & 2163200) != 0) {
            setNextState(4);
          }
          break;
        case 4:
          if (stateChanged) {
            clearFinishOrder();
            clearArrived();
            // Clears both place arrays so no numbers show during the 1.5 s pre-start pause.
            TimerManager.setTimeout(0, 1500L);
          }

          if (TimerManager.isTimedOut(0)) {
            setNextState(5);
          }
          break;
        case 5:
          if (stateChanged) {
            TimerManager.setTimeout(0, 1000L);

            for (int i = 0; i < 5; ++i) {
              // 1024 is animation frame 1 in fixed point, shown for the 1 s before the start.
              lanes[i][1] = 1024;
            }
          }

          if (TimerManager.isTimedOut(0)) {
            setNextState(6);
          }
          break;
        case 6:
          checkCollisions();
          updateObstacles();
          // The race starts once marker 0 has been graded as a hit (1 or 11); the player launches
          // at distance 115712 with frame 3.
          if (types[0] != 6 && types[0] != 0) {
            lanes[playerLane][1] = 3072;
            lanes[playerLane][3] = 115712;
            setNextState(7);
          } else if ((inputFlags & 2168655) != 0) {
            setNextState(10);
          }
          break;
        case 7:
          checkCollisions();
          updateObstacles();
          break;
        case 8:
          if (stateChanged) {
            TimerManager.setTimeout(0, 1500L);
          }

          // After the player finishes, waits at least 1.5 s and until all five lanes have arrived.
          if (TimerManager.isTimedOut(0) && arrivedCount == 5) {
            setNextState(9);
          }
          break;
        case 9:
          // Runs once on entry, and only if the player has a time; arrival places 0..2 count as a
          // podium.
          if (stateChanged && lanes[playerLane][4] > 0) {
            if (arriveOrder[playerLane] < 3) {
              podium = true;
            } else {
              podium = false;
            }

            if (podium && isRecordMode()) {
              // A podium in record mode moves on a round, and after round 2 the round becomes -1
              // and the medal shows the player's place; any other result also sets -1.
              if (getRound() + 1 > 2) {
                setRound(-1);
                medalSprite.setFrame(arriveOrder[playerLane]);
              } else {
                setRound(getRound() + 1);
              }
            } else {
              setRound(-1);
            }

            writeSave();
            // A 2.5 s timeout when the record is beaten; paint passes !isTimedOut(0) to the result
            // table while it runs.
            if (isRecordBeaten(lanes[playerLane][4])) {
              TimerManager.setTimeout(0, 2500L);
            } else {
              TimerManager.setTimeout(0, 0L);
            }
          }

          // Without a time, goes back to state 3; a finished record-mode podium goes to 100 after
          // the last round or 90 otherwise, and all else goes to 80.
          if ((inputFlags & 2163200) != 0) {
            if (lanes[playerLane][4] <= 0) {
              setNextState(3);
            } else if (podium && isRecordMode()) {
              if (getRound() == -1) {
                setNextState(100);
              } else {
                setNextState(90);
              }
            } else {
              setNextState(80);
            }
          }
          break;
        case 10:
          if (stateChanged) {
            // False start: the player lane still launches, and a text line scrolls left from x 176
            // at 200 pixels per 1024 time units.
            startX = 180224;
            lanes[playerLane][1] = 3072;
            lanes[playerLane][3] = 115712;
          }

          updateObstacles();
          startX -= 204800 * FontRenderer.getFrameTime() >> 10;
          FontRenderer.setFont(5);
          // Waits until the text's right end has left the screen.
          if (startX < -(FontRenderer.measureLine(FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265788)), true) << 10)) {
            ++retryCount;
            // Once retryCount exceeds 0 the round resets to -1 and the play-again prompt follows.
            if (retryCount > 0) {
              setRound(-1);
              setNextState(80);
            } else {
              int tmp = retryCount;
              resetLanes();
              resetRace();
              retryCount = tmp;
              setNextState(3);
            }
          }
          break;
        case 80:
          if (stateChanged) {
            playAgain = true;
          }

          // Confirm either restarts at state 3 or exits; masks 260 and 1032 flip the choice.
          if ((inputFlags & 2163200) != 0) {
            if (playAgain) {
              resetLanes();
              resetRace();
              setNextState(3);
            } else {
              setNextState(999);
            }
          } else if ((inputFlags & 260) != 0 || (inputFlags & 1032) != 0) {
            playAgain = !playAgain;
          }
          break;
        case 90:
          if ((inputFlags & 2163200) != 0) {
            resetLanes();
            resetRace();
            setNextState(3);
          }
          break;
        case 100:
          if ((inputFlags & 2163200) != 0) {
            setNextState(999);
          }
          break;
        case 200:
          if (stateChanged) {
            enter();
          }

          int result;
          // A positive menu result resumes, restoring the saved state triple and adding the pause
          // length to pausedTotal; a negative one exits.
          if ((result = update()) > 0) {
            unloadMenuImages();
            TimerManager.resumeTimers();
            skipFrame = true;
            lastState = savedState;
            nextState = savedNextState;
            stateChanged = savedStateChanged;
            pausedTotal += FontRenderer.getElapsedTime() - suspendTime;
            waitTimer = 0;
            TimerManager.setPaused(false);
            TimerManager.setSoftKeys(-1, -1);
          } else if (result < 0) {
            TimerManager.resumeTimers();
            setNextState(999);
          }
          break;
        case 999:
          reset();
      }

      // Moves every started lane (distance > 0) during the racing states 6..10.
      if (lastState >= 6 && lastState <= 10) {
        for (int i = 0; i < 5; i++) {
          if (lanes[i][3] > 0) {
            final int lane = i;
            // Speed is capped at 102400, falls by 20480 per 1024 time units, and never drops below
            // 71680.
            if (lanes[lane][2] > 102400) {
              lanes[lane][2] = 102400;
            }

            lanes[lane][2] -= 20480 * FontRenderer.getFrameTime() >> 10;
            if (lanes[lane][2] < 71680) {
              lanes[lane][2] = 71680;
            }

            delta = lanes[lane][2] * FontRenderer.getFrameTime() >> 10;
            // Position within the current 2048000 round trip, used to spot crossings of the turn
            // marks this frame.
            int segment = lanes[lane][3] % 2048000;
            int finish = 4096000;

            // Crossing 2048000 (the end of the first round trip, but never the finish) gives pose
            // 6 and records an arrival place.
            if (segment + delta >= 2048000 && segment < 2048000 && lanes[lane][3] + delta < finish) {
              lanes[lane][0] = 6;
              lanes[lane][1] = 0;
              if (lane == playerLane) {
                // For the player the hit point mirrors across the screen and is shifted by power,
                // and a new obstacle strip is laid with seed (distance / 1000) >> 10, e.g. 2 at
                // this mark.
                viewTarget = FontRenderer.getWidth() - viewX;
                viewX += 2 * lanes[playerLane][6] >> 10;
                int seed = (lanes[lane][3] + delta) / 1000 >> 10;
                placeObstacles(0, FontRenderer.getWidth(), seed);
              }

              arriveOrder[lane] = arrivedCount++;
            } else if (segment + delta >= 1024000 && segment < 1024000 && lanes[lane][3] + delta < finish) {
              lanes[lane][0] = 5;
              lanes[lane][1] = 0;
              if (lane == playerLane) {
                viewTarget = FontRenderer.getWidth() - viewX;
                viewX -= 2 * lanes[playerLane][6] >> 10;
                int seed = (lanes[lane][3] + delta) / 1000 >> 10;
                placeObstacles(0, FontRenderer.getWidth(), seed);
              }

              finishOrder[lane] = finishedCount++;
            } else if (lanes[lane][3] + delta >= finish) {
              if (arriveOrder[lane] == -1) {
                arriveOrder[lane] = arrivedCount++;
                lanes[lane][1] = 0;
                if (lane == playerLane) {
                  markerSprite.setVisible(false);
                  setNextState(8);
                }

                lanes[lane][4] = toRaceTime((int) (FontRenderer.getElapsedTime() - pausedTotal - startTime));
              }

              // The first three keep animating in place, because distance is pinned at finish -
              // delta and then raised by delta; the rest stop with delta 0.
              if (arriveOrder[lane] < 3) {
                lanes[lane][0] = 8;
                lanes[lane][3] = finish - delta;
              } else {
                lanes[lane][0] = 6;
                lanes[lane][3] = finish;
                delta = 0;
              }
            } else if (lanes[lane][0] == 0 && lanes[lane][3] + delta >= lanes[lane][8]) {
              lanes[lane][0] = stateSequence[(lanes[lane][3] >> 10) / 1000];
              lanes[lane][1] = 0;
            }

            lanes[lane][3] += delta;
            int frameDelay = frameDelays[lanes[lane][0]];
            // Frame counter in fixed point; e.g. a delta of 800 with delay 8 adds 100.
            lanes[lane][1] += delta / frameDelay;
            int span = frames[lanes[lane][0]][0].getFrameSpan();
            if (lanes[lane][1] >> 10 >= span) {
              // The one-shot poses 7, 5 and 6 end after one pass, switching to pose 0 for the next
              // 225 units (230400).
              if (lanes[lane][0] == 7 || lanes[lane][0] == 5 || lanes[lane][0] == 6) {
                lanes[lane][0] = 0;
                lanes[lane][8] = lanes[lane][3] + 230400;
              }

              lanes[lane][1] %= span << 10;
            }
          }
        }
      }

      TimerManager.resumePending();
    }
  }

  public final void onHide() {
    if (lastState != 200 && lastState > 2 && nextState != 200 && lastState != 200) {
      TimerManager.markPause();
      savedState = lastState;
      savedNextState = nextState;
      savedStateChanged = stateChanged;
      suspendTime = FontRenderer.getElapsedTime();
      setNextState(200);
      TimerManager.setPaused(true);
    }
  }

  public final void onShow() {
    if (lastState == 0) {
      compactLayout = true;
    }
  }

  /**
   * Draws loading, then the track view for states past 1, then a state overlay, the pause menu and
   * the soft keys.
   */
  public final void paint(Graphics g) {
    if (lastState == 0) {
      drawLoadingBar(g);
    } else {
      drawY = 0;
      if (lastState > 1) {
        FontRenderer.setFont(6);
        // Everything below the font line plus 9 pixels is clipped to the track area.
        drawY = FontRenderer.getLineHeight() + 7 + 2;
        FontRenderer.clipRect(g, FontRenderer.getClipState(), 0, drawY, FontRenderer.getWidth(), FontRenderer.getHeight() - drawY);
        drawRepeating(g, hudSprite);
        drawY += hudSprite.getHeight();
        flagSprite.setLocation(-(scrollOffset >> 10), drawY - 4);
        clockSprite.setLocation(1147 - clockSprite.getWidth() - (scrollOffset >> 10), drawY - 4);
        clockY = clockSprite.getY();
        clockHeight = clockSprite.getHeight();
        drawRepeating(g, headerSprite);
        drawY += headerSprite.getHeight();
        int rowShift = -36;

        // Track rows, with the rail drawn only between the row's start and end marks
        for (int row = 0; row < 5; ++row) {
          // -((s + w) % w) puts the first tile in (-w, 0], so tiles line up with the scrolled
          // track.
          for (int x = -((scrollOffset >> 10) + rowTile.getWidth()) % rowTile.getWidth(); x < FontRenderer.getWidth(); x += rowTile.getWidth()) {
            rowTile.setLocation(x, drawY);
            rowTile.paint(g);
          }

          drawY += rowTile.getHeight();
          if (row + 1 < 5) {
            // The rail between rows runs only over track x railStart..railEnd, and both ends move
            // 9 pixels per row.
            int railStart = rowShift + 200;
            int railEnd = rowShift + 990;
            int gapWidth = gapTile.getWidth();
            int x = -((scrollOffset >> 10) + gapWidth) % gapWidth;

            while (x < FontRenderer.getWidth()) {
              if ((scrollOffset >> 10) + x > railStart && (scrollOffset >> 10) + x < railEnd) {
                int width = railTile.getWidth();
                railTile.setLocation(x, drawY);
                railTile.paint(g);
                // A rail tile crossing railEnd sends the next tile exactly to railEnd; a gap tile
                // crossing railStart sends it to railStart + 1.
                if ((scrollOffset >> 10) + x < railEnd && (scrollOffset >> 10) + x + width >= railEnd) {
                  x = railEnd - (scrollOffset >> 10);
                } else {
                  x += railTile.getWidth();
                }
              } else {
                int width = gapTile.getWidth();
                gapTile.setLocation(x, drawY);
                gapTile.paint(g);
                if ((scrollOffset >> 10) + x <= railStart && (scrollOffset >> 10) + x + width > railStart) {
                  x = railStart - (scrollOffset >> 10) + 1;
                } else {
                  x += width;
                }
              }
            }

            drawY += gapTile.getHeight();
          }

          rowShift += 9;
        }

        flagSprite.paint(g);
        clockSprite.paint(g);
        g.setColor(14933456);
        g.drawLine(0, drawY, FontRenderer.getWidth(), drawY);
        ++drawY;

        boolean showFinishOrder = false;
        // Place numbers sit at the right-end mark from arriveOrder; if that spot lies off the
        // right edge by 45 pixels or more, finishOrder is shown at the left mark (x 95) instead.
        int numberY = clockY + clockHeight - rowTile.getHeight() / 2 - placeNumbers.getHeight() / 2;
        int numberX = 1095 - placeNumbers.getWidth() - (scrollOffset >> 10);
        if (numberX - 45 >= FontRenderer.getWidth()) {
          showFinishOrder = true;
          numberX = 95 - (scrollOffset >> 10);
        }

        for (int lane = 0; lane < 5; ++lane) {
          int place;
          if (showFinishOrder) {
            place = finishOrder[lane];
          } else {
            place = arriveOrder[lane];
          }

          if (place != -1) {
            placeNumbers.setLocation(numberX, numberY);
            placeNumbers.setFrame(place);
            placeNumbers.paint(g);
          }

          // Each lane is one row plus rail higher and 9 pixels left, matching the 9216 per-lane
          // offset in laneX.
          numberX -= 9;
          numberY -= rowTile.getHeight();
          numberY -= railTile.getHeight();
        }

        if (lastState < 4) {
          // Before state 4 a pulsing sprite marks the player's lane beside the place numbers.
          int signalY = clockY + clockHeight - rowTile.getHeight() / 2 - signalSprite.getHeight() / 2;
          int signalX = 1095 - (scrollOffset >> 10) - placeNumbers.getWidth();
          signalSprite.setLocation(signalX - signalSprite.getWidth() + playerLane * -9, signalY + playerLane * -(rowTile.getHeight() + railTile.getHeight()));
          signalSprite.paint(g);
        }

        int racerY = clockY + clockHeight - rowTile.getHeight() / 2;
        for (int lane = 0; lane < 5; ++lane) {
          int kind = characterKind(lanes[lane][7]);
          if (lanes[lane][0] < 7) {
            // Anchor swings back and forth over each 2000-unit stretch
            int phase = (lanes[lane][3] >> 10) % 2000;
            // For a 30-pixel frame at phase 250 the anchor x is 30 * 750 / 1000 = 22, falling to 0
            // at phase 1000 and climbing back to 30 at 2000.
            int width = frames[lanes[lane][0]][kind].getWidth() << 10;
            int swing;
            if (phase < 1000) {
              swing = width * (1000 - phase);
            } else {
              swing = width * (phase - 1000);
            }
            frames[lanes[lane][0]][kind].setAnchor(swing / 1000 >> 10, 18);
          }

          // In the start pose the anchor moves from (78, 72) to (0, 72) once the frame reaches 3,
          // the frame set at launch.
          if (lanes[lane][0] == 7) {
            if (lanes[lane][1] >= 3072) {
              frames[7][kind].setAnchor(0, 72);
            } else {
              frames[7][kind].setAnchor(78, 72);
            }
          }

          int frame = lanes[lane][1] >> 10;
          int racerX = (laneX(lane) >> 10) - (scrollOffset >> 10);
          frames[lanes[lane][0]][kind].setFrame(frame);
          frames[lanes[lane][0]][kind].setLocation(racerX, racerY);
          frames[lanes[lane][0]][kind].paint(g);
          racerY -= rowTile.getHeight();
          racerY -= railTile.getHeight();
        }

        for (int x = 0; x < FontRenderer.getWidth(); x += roadSprite.getWidth()) {
          roadSprite.setLocation(x, drawY);
          roadSprite.paint(g);
        }

        int markerY = drawY + roadSprite.getHeight() / 2 - markerSprite.getHeight() / 2;
        markerSprite.setFrame(2);
        // The power marker sits power pixels from viewX, on the side chosen by playerDirection.
        markerSprite.setLocation(viewX - markerSprite.getWidth() / 2 + playerDirection() * (lanes[playerLane][6] >> 10), markerY);
        markerSprite.paint(g);
        // Markers are drawn only when the hit point is settled; types 4, 5 and 11 pick
        // language-specific frames when TimerManager.language is above 0.
        if (viewX == viewTarget) {
          for (int i = 0; i < positions.length; ++i) {
            if (types[i] == 11) {
              markerSprite.setFrame(types[i] + TimerManager.language);
            } else if (types[i] == 4) {
              if (TimerManager.language > 0) {
                markerSprite.setFrame(15 + TimerManager.language);
              } else {
                markerSprite.setFrame(4);
              }
            } else if (types[i] == 5) {
              if (TimerManager.language > 0) {
                markerSprite.setFrame(19 + TimerManager.language);
              } else {
                markerSprite.setFrame(5);
              }
            } else {
              markerSprite.setFrame(types[i]);
            }

            markerSprite.setLocation(viewX + playerDirection() * (positions[i] >> 10) - markerSprite.getWidth() / 2, markerY);
            markerSprite.paint(g);
          }
        }

        drawY += roadSprite.getHeight();
        meterSprite.setLocation(16, drawY);
        meterSprite.paint(g);
        int finish = 4096000;
        int distance;
        if ((distance = lanes[playerLane][3]) > finish) {
          distance = finish;
        }

        g.setColor(16711680);
        // Progress bar up to 95 pixels wide; half the race draws 47.
        g.fillRect(28 + meterSprite.getX(), drawY + 5, distance * 95 / finish, 4);
        drawY += meterSprite.getHeight();
        FontRenderer.initClip(g, FontRenderer.getClipState());
        // Before the timer text is drawn, drawY restarts at the top of the screen.
        if (waitTimer <= 0) {
          waitTimer = 0;
          drawY = 0;
          int time = 0;
          // Time is 0 before the start; it runs live in state 7 until the player has a score, is
          // frozen at the pause start while paused, and otherwise shows the stored score.
          if (startTime == 0L) {
            time = 0;
          } else if (lastState == 7 && lanes[playerLane][4] == 0) {
            time = toRaceTime((int) (FontRenderer.getElapsedTime() - pausedTotal - startTime));
          } else if (lastState >= 7) {
            if (lastState == 200 && lanes[playerLane][4] == 0) {
              time = toRaceTime((int) (suspendTime - pausedTotal - startTime));
            } else {
              time = lanes[playerLane][4];
            }
          }

          int address = FontRenderer.resolveAddress(-2080047088);
          formatTime(address, time);
          int speed = 0;
          if (lastState == 7) {
            speed = lanes[playerLane][2];
          }

          // Speed is shown only in state 7, against a maximum of 102400.
          drawY += drawHeader(g, drawY, speed, 102400, address, finishSprite);
        }
      } else {
        g.setColor(0);
        g.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
      }

      switch (lastState) {
        case 2:
          drawWipe(g);
          break;
        case 4: {
          titleSprite.setLocation(0, clockY + 12);
          titleSprite.paint(g);
          FontRenderer.setFont(6);
          int address = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265769));
          int textWidth = FontRenderer.measureLine(address, true);
          int lineHeight = FontRenderer.getLineHeight();
          FontRenderer.drawTextAt(g, address, titleSprite.getX() + (titleSprite.getWidth() - textWidth) / 2 + 15 - 10, titleSprite.getY() + (titleSprite.getHeight() - lineHeight) / 2, 0);
          break;
        }
        case 9: {
          // playerRow follows the player's entry through the sort so the table can highlight it.
          int playerRow = playerLane;

          for (int i = 0; i < scores.length; ++i) {
            scores[i] = lanes[i][4];
            kinds[i] = lanes[i][7];
            order[i] = i;
          }

          // Sort by score, keeping track of the player's row
          for (int i = 0; i < scores.length; ++i) {
            for (int j = i + 1; j < scores.length; ++j) {
              if (scores[j] < scores[i]) {
                int swap = scores[j];
                scores[j] = scores[i];
                scores[i] = swap;
                swap = kinds[j];
                kinds[j] = kinds[i];
                kinds[i] = swap;
                swap = order[j];
                order[j] = order[i];
                order[i] = swap;
                // Each swap also swaps the tracked row index when it is one of the two rows
                // swapped.
                if (playerRow == i) {
                  playerRow = j;
                } else if (playerRow == j) {
                  playerRow = i;
                }
              }
            }
          }

          drawResultTable(g, scores, order, kinds, playerRow, resultSprite, !TimerManager.isTimedOut(0), round);
          break;
        }
        case 10: {
          FontRenderer.setFont(5);
          int textY = clockY + clockHeight / 2 - FontRenderer.getLineHeight() / 2;
          FontRenderer.drawTextAt(g, FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265788)), startX >> 10, textY, 0);
          break;
        }
        case 80:
          if (podium) {
            drawWithButtons(g, exitSprite, titleImageIndex, playAgain);
          } else {
            drawWithButtons(g, retrySprite, titleImageIndex, playAgain);
          }
          break;
        case 90:
          drawCentered(g, exitSprite, subtitleImageIndex);
          break;
        case 100:
          drawTwoPanels(g, exitSprite, medalSprite, footerImageIndex);
      }

      if (lastState == 200) {
        render(g);
      }

      if (lastState >= 2) {
        TimerManager.softKeyLayer.paint(g);
      }
    }
  }

  /**
   * Tiles the sprite across the screen, cycling its frames. The offset is taken modulo width times
   * frame count, so the frame pattern stays fixed to the track as it scrolls.
   */
  private void drawRepeating(Graphics g, AnimatedSprite s) {
    int span = s.getFrameSpan();
    int x = -((scrollOffset >> 10) + s.getWidth() * span) % (s.getWidth() * span);
    int frame = 0;

    for (; x < FontRenderer.getWidth(); x += s.getWidth()) {
      s.setFrame(frame);
      s.setLocation(x, drawY);
      s.paint(g);
      frame = (frame + 1) % span;
    }
  }

  /**
   * Out-and-back x: at distances 0, 512000, 1024000, 1536000 and 2048000 the base is 1024000,
   * 512000, 0, 512000 and 1024000. Each lane is then shifted 4.5 + 9 * index pixels left, and 95
   * pixels are added.
   */
  private int laneX(int index) {
    int position = (lanes[index][3] + 1024000) % 2048000;
    position = position - 2 * (lanes[index][3] % 2048000 < 1024000 ? lanes[index][3] % 1024000 : 0);
    position = position - (4608 + index * 9216);
    return position + 97280;
  }

  private void clearFinishOrder() {
    for (int index = 0; index < finishOrder.length; index++) {
      finishOrder[index] = -1;
    }

    finishedCount = 0;
  }

  private void clearArrived() {
    for (int index = 0; index < arriveOrder.length; index++) {
      arriveOrder[index] = -1;
    }

    arrivedCount = 0;
  }

  /**
   * Scales milliseconds by 2600/1024; 10000 ms gives 25390.
   */
  private static int toRaceTime(int millis) {
    return millis * 2600 >> 10;
  }

  /**
   * Writes a time into 8 bytes as M:SS:dd plus a 0 terminator; 48 and 58 are the ASCII codes for
   * '0' and ':'. E.g. 25390 gives 0:25:39.
   */
  public static void formatTime(int addr, int time) {
    int minutes = time / 60000;
    time -= minutes * 60000;
    int seconds = time / 1000;

    FontRenderer.writeByte(addr, (byte) (minutes + 48));
    FontRenderer.writeByte(addr + 1, (byte) 58);
    FontRenderer.writeByte(addr + 2, (byte) (seconds / 10 % 10 + 48));
    FontRenderer.writeByte(addr + 3, (byte) (seconds % 10 + 48));
    FontRenderer.writeByte(addr + 4, (byte) 58);
    FontRenderer.writeByte(addr + 5, (byte) (time / 100 % 10 + 48));
    FontRenderer.writeByte(addr + 6, (byte) (time / 10 % 10 + 48));
    FontRenderer.writeByte(addr + 7, (byte) 0);
  }

  /**
   * Scrolls markers, grades misses for the player and rolls AI outcomes while the hit point is
   * settled; otherwise slides viewX toward viewTarget by 200 per 1024 time units and clamps it
   * there.
   */
  private void updateObstacles() {
    if (viewX == viewTarget) {
      int step = scrollSpeed * FontRenderer.getFrameTime() >> 10;
      // The race clock starts on the frame the first marker reaches the hit point.
      if (startTime == 0 && positions[0] - step <= 0) {
        startTime = FontRenderer.getElapsedTime();
        pausedTotal = 0L;
      }

      for (int i = 0; i < positions.length; i++) {
        // A key marker that has fallen behind the player's power value is missed: before launch it
        // is a false start, and after launch power drops by a random 0..1023. Either way it
        // becomes 0.
        if (positions[i] + (markerSprite.getWidth() / 2 << 10) < lanes[playerLane][6] && (types[i] == 6 || types[i] == 7 || types[i] == 8 || types[i] == 9 || types[i] == 10)) {
          if (lanes[playerLane][3] == 0) {
            setNextState(10);
          } else {
            int dist = Math.abs(FontRenderer.random.nextInt() % 3072);
            lanes[playerLane][6] -= dist / 3;
            if (lanes[playerLane][6] < 0) {
              lanes[playerLane][6] = 0;
            }
          }

          types[i] = 0;
          TimerManager.playSound(12, false);
        }

        // Each AI lane rolls once for a marker on the frame the marker crosses that lane's power
        // value.
        for (int lane = 0; lane < 5; lane++) {
          if (lane != playerLane && positions[i] > lanes[lane][6] && positions[i] - step <= lanes[lane][6]) {
            if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < winChance) {
              if (lanes[lane][3] == 0) {
                lanes[lane][1] = 3072;
                lanes[lane][3] = 128000;
              } else {
                int boost = 3072 + Math.abs(FontRenderer.random.nextInt() % 12288);
                // Addition binds before the shift: (63488 + boost * 1536) >> 10, so boost 3072
                // adds 4670 speed.
                lanes[lane][2] += 63488 + boost * 1536 >> 10;
                lanes[lane][6] += boost / 3;
              }
            } else if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < loseChance) {
              if (lanes[lane][3] == 0) {
                lanes[lane][1] = 3072;
                lanes[lane][3] = 115712;
              } else {
                int boost = Math.abs(FontRenderer.random.nextInt() % 3072);
                lanes[lane][2] += 63488 + boost * 1536 >> 10;
                lanes[lane][6] += boost / 3;
              }
            } else if (lanes[lane][3] == 0) {
              lanes[lane][1] = 3072;
              lanes[lane][3] = 115712;
            } else {
              int loss = Math.abs(FontRenderer.random.nextInt() % 3072);
              lanes[lane][6] -= loss / 3;
              if (lanes[lane][6] < 0) {
                lanes[lane][6] = 0;
              }
            }
          }
        }

        positions[i] -= step;
      }
    } else {
      int move = 200 * FontRenderer.getFrameTime();
      if (viewTarget - viewX > 0) {
        viewX += move >> 10;
        if (viewX > viewTarget) {
          viewX = viewTarget;
        }
      } else {
        viewX -= move >> 10;
        if (viewX < viewTarget) {
          viewX = viewTarget;
        }
      }
    }
  }

  /**
   * Runs only when the hit point is settled and a key in mask 2168655 is down. Every waiting
   * marker within farRange whose key matches counts as hit, so one press can grade several
   * markers.
   */
  private void checkCollisions() {
    if (viewX == viewTarget && (inputFlags & 2168655) != 0) {
      int hit = 0;
      for (int i = 0; i < positions.length; i++) {
        int dist;
        // Distances under 2048 count as 2048, so a perfect press still gives diff 13312.
        if ((dist = Math.abs(positions[i] - lanes[playerLane][6])) < 2048) {
          dist = 2048;
        }

        // Each of types 6..10 needs its own key mask.
        if (dist < farRange && (types[i] == 6 && (inputFlags & 2163200) != 0 || types[i] == 7 && (inputFlags & 65) != 0 || types[i] == 8 && (inputFlags & 260) != 0 || types[i] == 9 && (inputFlags & 1032) != 0 || types[i] == 10 && (inputFlags & 4098) != 0)) {
          hit = 1;
          int diff = Math.abs(dist - farRange);
          lanes[playerLane][6] += diff / 3;
          // A distance from 6144 up to farRange gives grade 1 and speed + 55 + diff; closer gives
          // grade 11 and (63488 + diff * 1536) >> 10. E.g. dist 4000 gives diff 11360, power +3786
          // and speed +17102.
          if (dist >= nearRange && dist >= midRange) {
            if (dist < farRange) {
              lanes[playerLane][2] += 56320 + (diff << 10) >> 10;
              types[i] = 1;
              TimerManager.playSound(11, false);
            }
          } else {
            lanes[playerLane][2] += 63488 + diff * 1536 >> 10;
            types[i] = 11;
            TimerManager.playSound(10, false);
          }
        }
      }

      // A press that matched no marker costs a random 0..1023 of power, never going below 0.
      if (hit == 0) {
        int loss = Math.abs(FontRenderer.random.nextInt() % 3072);
        lanes[playerLane][6] -= loss / 3;
        if (lanes[playerLane][6] < 0) {
          lanes[playerLane][6] = 0;
        }
      }
    }
  }

  /**
   * Gives -1 on the outbound legs 0 and 2 and +1 on the return legs 1 and 3, e.g. -1 at distance 0
   * and +1 at 1024000.
   */
  private int playerDirection() {
    return (lanes[playerLane][3] + 1024000) % 2048000 < 1024000 ? 1 : -1;
  }
}
