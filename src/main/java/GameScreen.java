/*
 * Runs a six-lane race screen as a state machine: tick reads keys, runs the current state and
 * moves the runners, and paint draws that state from the same fields. Each lane is a row of six
 * ints in lanes. Positions, speeds and animation frames use 22.10 fixed point (value << 10), and
 * lane 5 is the player, aliased by playerLane. A race goes from the walk-in intro through the
 * countdown to the run across ten sections, with a timed fire press at each checkpoint, then
 * braking past the finish, the result board and the follow-up screens. State 200 is a pause menu:
 * it saves lastState, nextState and stateChanged and restores them on resume, and race times
 * subtract pausedTime. resetRace reads sprite widths and frame counts, so it must run after
 * STATE_LOAD_ASSETS has created the sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends SportEvent {
    private static final int STATE_LOAD_ASSETS = 1;
    private static final int STATE_EXIT = 2;
    private static final int STATE_WIPE = 3;
    private static final int STATE_RACE_INTRO = 4;
    private static final int STATE_COUNTDOWN = 5;
    private static final int STATE_COUNTDOWN_1 = 6;
    private static final int STATE_COUNTDOWN_2 = 7;
    private static final int STATE_COUNTDOWN_3 = 8;
    private static final int STATE_RACE_RUNNING = 9;
    private static final int STATE_FINISH = 10;
    private static final int STATE_FALSE_START = 11;
    private static final int STATE_PLAY_AGAIN = 80;
    private static final int STATE_RESULT_BOARD = 70;
    private static final int STATE_NEXT_ROUND = 90;
    private static final int STATE_MEDAL = 100;

    /**
     * Scratch copies of lane times, nations and display lane numbers, which paint reorders for the
     * result board so that lanes itself is never sorted.
     */
    private int[] sortTimes = new int[RUNNERS];
    private int[] sortNations = new int[RUNNERS];
    private int[] sortLanes = new int[RUNNERS];

    // columns of a lane entry
    private static final int ANIM = 0;
    /**
     * FRAME is a fixed-point animation position, so FRAME >> 10 is the frame index drawn.
     */
    private static final int FRAME = 1;
    /**
     * SPEED is pixels per 1024 ms in fixed point: X grows by SPEED * frameTime >> 10 each tick, so
     * 50 << 10 moves 50 px per 1024 ms.
     */
    private static final int SPEED = 2;
    private static final int X = 3;
    /**
     * TIME stays NO_TIME (0) until the lane crosses the line; tick tests playerLane[TIME] > 0 to
     * know whether the player has a result.
     */
    private static final int TIME = 4;
    /**
     * NATION holds 0..31 for computer lanes and getCharacter() for lane 5.
     */
    private static final int NATION = 5;

    /**
     * With frameTime << 10 divided by 400, idle animations advance one frame per 400 ms.
     */
    private static final int IDLE_DIVISOR = 400;

    private static final int NO_TIME = 0;
    private static final int SPEED_MAX = 252000;
    /**
     * SPEED_START is both the launch speed and the floor of the running decay. SPEED_MAX caps only
     * computer lanes after a checkpoint boost.
     */
    private static final int SPEED_START = 159744;

    /**
     * The track has ten sections of seven tiles each, and the finish line is the start of section
     * 10.
     */
    private static final int SECTIONS = 10;
    private static final int RUNNERS = 6;

    /**
     * Vertical offset of the first lane below the track top; each later lane sits 18 px lower.
     */
    private static final int LANE_TOP = 67;

    /**
     * drawY is paint's vertical cursor: it resets to 0 each frame and moves past each band drawn.
     */
    private int drawY;
    /**
     * scrollX is the camera's left edge in fixed-point world units; lanes draw at (X - scrollX) >>
     * 10.
     */
    private int scrollX;
    /**
     * levelStart is the elapsed time at the race start, and 0 means no race clock yet. pausedTime
     * sums menu time since the start, and pauseStart marks when the current pause began.
     */
    private long levelStart;
    private long pausedTime;
    private long pauseStart;
    private int[][] lanes = new int[RUNNERS][RUNNERS];
    /**
     * Alias of lanes[5], rebound in resetRace.
     */
    private int[] playerLane;
    /**
     * Lane indices in arrival order; runRace fills them through finishCount.
     */
    private int[] finishOrder = new int[RUNNERS];
    private int finishCount;
    /**
     * Player checkpoint status per section: 2 is pending, 11 a hit within 8 px, 1 a hit within 20
     * px and 0 a miss. paint picks the tally frame from it.
     */
    private int[] slotState = new int[SECTIONS];
    private int pressedKeys;
    /**
     * True when any key in mask 0x210200 is down this tick.
     */
    private boolean firePressed;
    /**
     * Set when resuming from the pause menu so the next tick returns at once.
     */
    private boolean skipNext;
    /**
     * Current choice on the play-again screen; the direction keys toggle it.
     */
    private boolean playAgain;
    private boolean podium = false;
    private boolean newRecord;
    /**
     * Percent thresholds for computer boosts at checkpoints, set per round in resetRace.
     */
    private int lowChance;
    private int highChance;
    /**
     * showStarter keeps the countdown gauge drawn until two seconds into the race. spinAngle and
     * flashX are fixed-point frame counters for its animations and restart at -1.
     */
    private boolean showStarter = false;
    private int spinAngle = -1;
    private int flashX = -1;
    /**
     * Fixed-point x of the scrolling false-start text.
     */
    private int falseStartX;
    /**
     * Count of false starts in the current attempt; a second one ends the attempt.
     */
    private int falseStarts = 0;

    /**
     * Indexed by lane ANIM value 0..5, then by characterKind; one kind is loaded per ANIM.
     */
    private AnimatedSprite[][] sprites = new AnimatedSprite[RUNNERS][1];

    private AnimatedSprite tile;
    private AnimatedSprite medal;
    private AnimatedSprite tally;
    private AnimatedSprite pointer;
    private AnimatedSprite label;

    private AnimatedSprite scoreIcon;
    private AnimatedSprite bonusIcon;

    private AnimatedSprite headerLabel;
    private AnimatedSprite rowLabel;

    private AnimatedSprite wave;
    private AnimatedSprite numbers;

    private AnimatedSprite arrow;
    private AnimatedSprite knob;
    private AnimatedSprite markerSprite;
    private AnimatedSprite arrowAlt;
    private AnimatedSprite bar;

    private AnimatedSprite frameA;
    private AnimatedSprite frameB;
    private AnimatedSprite frameC;

    /**
     * Pause snapshot written on entering state 200 and written back on resume.
     */
    private int savedState;
    private int savedNextState;
    private boolean savedStateChanged;

    /**
     * Copy of the round taken when the wipe ends or an intro starts, passed to the result table.
     */
    private int round;

    /**
     * Key codes go to the pause menu's mapping while it is active; otherwise 512 is reported as
     * 65536 and every other code passes through.
     */
    public final int mapKeyCode(int code) {
        if (lastState == 200) {
            return MenuScreen.getInstance().mapKeyCode(code);
        }
        if (code == 512) {
            return 65536;
        }
        return code;
    }

    /**
     * Opens the pause menu on a press of key 4194304, but only past STATE_WIPE and not when the
     * menu is already active or pending. The three saved fields let case 200 in tick return
     * exactly to the interrupted state, and setPaused holds the timers until then.
     */
    public final void onKeyEvent(int keyCode, boolean press) {
        if (press && keyCode == 4194304 && lastState != 200 && lastState > STATE_WIPE
            && nextState != 200) {
            loadMenuImages();
            TimerManager.markPause();
            savedState = lastState;
            savedNextState = nextState;
            savedStateChanged = stateChanged;
            pauseStart = FontRenderer.getElapsedTime();
            setNextState(200);
            TimerManager.setPaused(true);
        }
    }

    /**
     * Places all six lanes behind the start again and restores the per-race flags. It runs after
     * loading, before a rematch or next round, and after a first false start.
     */
    private void resetRace() {
        // The camera starts with world x 0 at 33 percent of the screen width.
        scrollX = -(FontRenderer.percentWidth(33) << 10);
        int w = sprites[2][0].getWidth() << 10;
        int frames = sprites[2][0].getFrameSpan();
        for (int i = 0; i < RUNNERS; i++) {
            lanes[i][TIME] = NO_TIME;
            lanes[i][ANIM] = 2;
            // Random phase so runners don't step in sync: abs(rand % (frames << 10)) lies in
            // 0..frames*1024-1.
            lanes[i][FRAME] = Math.abs(FontRenderer.random.nextInt() % (frames << 10));
            lanes[i][SPEED] = 50 << 10;
            // Each runner starts left of the camera by one sprite width plus 20 px plus up to one
            // more width, so the intro shows them walking in.
            lanes[i][X] = scrollX - w - 20480
                    - Math.abs(FontRenderer.random.nextInt() % w);
            if (i == 5) {
                lanes[i][NATION] = getCharacter();
            } else {
                lanes[i][NATION] = Math.abs(FontRenderer.random.nextInt() % 32);
            }
        }
        // Every checkpoint is set back to pending.
        for (int i = 0; i < SECTIONS; i++) {
            slotState[i] = 2;
        }
        playerLane = lanes[5];
        // In record mode with no round running, the series starts at round 0.
        if (isRecordMode() && getRound() == -1) {
            setRound(0);
        }

        // Rounds 1 and 2 raise the computer boost thresholds, and outside record mode the round 0
        // values apply. Any other round keeps the previous thresholds.
        if (getRound() == 0 || !isRecordMode()) {
            lowChance = 20;
            highChance = 50;
        } else if (getRound() == 1) {
            lowChance = 30;
            highChance = 75;
        } else if (getRound() == 2) {
            lowChance = 45;
            highChance = 99;
        }
        showStarter = true;
        spinAngle = -1;
        flashX = -1;
        levelStart = 0L;
        pausedTime = 0L;
        pauseStart = 0L;
        // falseStarts is cleared here; the false-start path saves it around this call and writes
        // it back.
        falseStarts = 0;
    }

    /**
     * Advances one frame. It snapshots the keys, calls updateStateChange to apply any pending
     * setNextState (stateChanged then marks the first tick of the new state), and runs the case
     * for lastState. Cases that arm timers or reset lanes do so under stateChanged, so that work
     * runs once per entry.
     */
    public final void tick() {
        if (skipNext) {
            skipNext = false;
            return;
        }
        pressedKeys = FontRenderer.getPressedKeys();
        firePressed = (pressedKeys & 0x210200) != 0;
        if (lastState > STATE_LOAD_ASSETS) {
            playTransitionSound(podium, medal.getCurrentFrame());
        }
        updateStateChange();
        switch (lastState) {
        case 0:
            if (waitForLoad()) {
                setNextState(STATE_LOAD_ASSETS);
            }
            break;
        case STATE_LOAD_ASSETS:
            // Only character kind 0 is loaded, and each ANIM value 0..5 gets its own sprite with
            // its own anchor.
            for (int i = 0; i < 1; i++) {
                sprites[0][i] = new AnimatedSprite(-2146828227);
                sprites[0][i].setAnchor(18, 41);
                sprites[1][i] = new AnimatedSprite(-2146828243);
                sprites[1][i].setAnchor(20, 70);
                sprites[2][i] = new AnimatedSprite(-2146828223);
                sprites[2][i].setAnchor(19, 58);
                sprites[3][i] = new AnimatedSprite(-2146828231);
                sprites[3][i].setAnchor(9, 57);
                sprites[5][i] = new AnimatedSprite(-2146828239);
                sprites[5][i].setAnchor(24, 56);
                sprites[4][i] = new AnimatedSprite(-2146828235);
                sprites[4][i].setAnchor(21, 45);
            }
            pointer = new AnimatedSprite(-2146828246);
            pointer.setAnchor(pointer.getWidth() / 2, pointer.getHeight() / 2);
            scoreIcon = new AnimatedSprite(-2146828251);
            scoreIcon.setAnchor(43, scoreIcon.getHeight() * 65 / 100);
            bonusIcon = new AnimatedSprite(-2146828244);
            bonusIcon.setSequence(SportEvent.pulseSequence, 2);
            bonusIcon.setAnchor(-bonusIcon.getWidth() << 1, bonusIcon.getHeight() / 2);
            tile = new AnimatedSprite(-2146828257);
            numbers = new AnimatedSprite(-2146828250);
            numbers.setAnchor(numbers.getWidth() / 2, numbers.getHeight());
            wave = new AnimatedSprite(-2146828262);
            tally = new AnimatedSprite(-2146828264);
            tally.setAnchor(tally.getWidth() / 2, tally.getHeight() / 2);
            // The bar, knob, marker and arrows make up the starter gauge, laid out relative to the
            // bar at 5 percent in from the right and 4 percent down.
            bar = new AnimatedSprite(-2146828248);
            bar.setLocation(FontRenderer.getWidth() - bar.getWidth()
                    - FontRenderer.percentWidth(5), FontRenderer.percentHeight(4));
            knob = new AnimatedSprite(-2146828247);
            knob.setLocation(bar.getX() + bar.getWidth() - knob.getWidth(),
                    bar.getY() + bar.getHeight() - knob.getHeight());
            markerSprite = new AnimatedSprite(-2146828245);
            markerSprite.setLocation(knob.getX() - markerSprite.getWidth() / 2,
                    knob.getY() + FontRenderer.percentHeight(5));
            arrow = new AnimatedSprite(-2146828253);
            arrow.setLocation(bar.getX() - arrow.getWidth(), bar.getY() + bar.getHeight()
                    / 2);
            arrowAlt = new AnimatedSprite(-2146828252);
            arrowAlt.setLocation(bar.getX() - arrowAlt.getWidth(), arrow.getY());
            frameA = new AnimatedSprite(-2146828255);
            frameB = new AnimatedSprite(-2146828256);
            frameC = new AnimatedSprite(-2146828254);
            label = new AnimatedSprite(-2146828261);
            headerLabel = new AnimatedSprite(-2146828249);
            rowLabel = new AnimatedSprite(-2146828260);
            medal = new AnimatedSprite(-2146828263);
            // resetRace runs only after every sprite exists, because it reads sprite sizes.
            initImages();
            resetRace();
            setNextState(STATE_WIPE);
            break;
        case STATE_EXIT:
            reset();
            break;
        case STATE_WIPE:
            // The wipe lasts one timer span and then leads to the result board. Before the first
            // race the player's TIME is 0, so fire there leads to the intro.
            if (stateChanged) {
                resetTimer();
                TimerManager.setSoftKeys(1, 0);
            } else if (isTimeUp()) {
                setNextState(STATE_RESULT_BOARD);
                round = getRound();
            }
            break;
        case STATE_RACE_INTRO:
            if (stateChanged) {
                round = getRound();
                TimerManager.setSoftKeys(1, 0);
                resetTimer();
            }
            // totalStep stays 1 only if every lane is already at the set line this tick.
            int totalStep = 1;
            for (int i = 0; i < RUNNERS; i++) {
                // For example, speed 51200 and a 40 ms frame give 2000, about 2 px.
                int velocity = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                lanes[i][X] += velocity;
                // -23552 is -23 px, the set position; fire snaps every lane to it at once and
                // shows frame 5.
                if (lanes[i][X] < -23552 && !firePressed) {
                    advanceLane(i, velocity, 4);
                    totalStep = 0;
                } else {
                    lanes[i][X] = -23552;
                    lanes[i][FRAME] = 5120;
                }
            }
            if (totalStep != 0) {
                setNextState(STATE_COUNTDOWN);
            }
            break;
        case STATE_COUNTDOWN:
            // Waits for a fire press before starting the countdown.
            if (firePressed) {
                setNextState(STATE_COUNTDOWN_1);
            }
            break;
        case STATE_COUNTDOWN_1:
            // ANIM 3 shows frame 0 for two seconds and frame 1 for one second. Fire during that
            // second phase or during the gauge slide is a false start, but fire during the first
            // phase is not.
            if (stateChanged) {
                for (int i = 0; i < RUNNERS; i++) {
                    lanes[i][ANIM] = 3;
                    lanes[i][FRAME] = 0;
                }
                TimerManager.setTimeout(0, 2000L);
            }
            // Timeout slot 0 is shared with later states, and each state rearms it on entry.
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_COUNTDOWN_2);
            }
            break;
        case STATE_COUNTDOWN_2:
            if (stateChanged) {
                for (int i = 0; i < RUNNERS; i++) {
                    lanes[i][FRAME] = 1024;
                    lanes[i][ANIM] = 3;
                }
                TimerManager.setTimeout(0, 1000L);
            }
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_COUNTDOWN_3);
            }
            if (firePressed) {
                setNextState(STATE_FALSE_START);
            }
            break;
        case STATE_COUNTDOWN_3:
            // The gauge slides down 1 px per tick until its top is half its height below the 4
            // percent mark, and then the race starts; the speed depends on the tick rate, not on
            // frameTime.
            if (bar.getY() >= FontRenderer.percentHeight(4) + bar.getHeight() / 2) {
                setNextState(STATE_RACE_RUNNING);
            } else {
                bar.setLocation(bar.getX(), bar.getY() + 1);
                knob.setLocation(knob.getX(), knob.getY() + 1);
            }
            if (firePressed) {
                setNextState(STATE_FALSE_START);
            }
            break;
        case STATE_RACE_RUNNING:
        case STATE_FALSE_START:
            // Real and false starts both reset lanes to running. The player gets SPEED_START and
            // each computer 0..23 px more, since % binds tighter than <<. levelStart starts the
            // race clock, and the 2 s timeout tells paint when to hide the gauge.
            if (stateChanged) {
                for (int i = 0; i < RUNNERS; i++) {
                    lanes[i][ANIM] = 5;
                    lanes[i][TIME] = NO_TIME;
                    lanes[i][FRAME] = 0;
                    lanes[i][SPEED] = SPEED_START;
                    if (i != 5) {
                        lanes[i][SPEED] += Math.abs(FontRenderer.random.nextInt()) % 24 << 10;
                    }
                }
                finishCount = 0;
                levelStart = FontRenderer.getElapsedTime();
                pausedTime = 0L;
                falseStartX = FontRenderer.getWidth() << 10;
                TimerManager.setTimeout(0, 2000L);
            }
            if (lastState == STATE_FALSE_START) {
                // The false-start text moves left 200 px per 1024 ms.
                falseStartX -= 204800 * FontRenderer.getFrameTime() >> 10;
                // A first false start reruns the intro with the count kept in tmp across
                // resetRace. A second one clears the round to -1 and goes to play again.
                if (runRace()) {
                    falseStarts++;
                    if (falseStarts > 1) {
                        setRound(-1);
                        setNextState(STATE_PLAY_AGAIN);
                    } else {
                        int tmp = falseStarts;
                        resetRace();
                        falseStarts = tmp;
                        setNextState(STATE_RACE_INTRO);
                    }
                }
            } else if (runRace()) {
                setNextState(STATE_FINISH);
            }
            break;
        case STATE_FINISH:
            if (stateChanged) {
                // The first three finishers switch to ANIM 1 for 1.5 s.
                for (int i = 0; i < 3; i++) {
                    lanes[finishOrder[i]][ANIM] = 1;
                    lanes[finishOrder[i]][FRAME] = 0;
                }
                TimerManager.setTimeout(0, 1500L);
            }
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_RESULT_BOARD);
            }
            break;
        case STATE_RESULT_BOARD:
            // Scoring runs once on entry and only if the player has a time; rank is the player's
            // index in finishOrder.
            if (stateChanged && playerLane[TIME] > 0) {
                int rank = -1;
                for (int i = 0; i < finishOrder.length; i++) {
                    if (finishOrder[i] == 5) {
                        rank = i;
                    }
                }
                if (rank < 3) {
                    podium = true;
                } else {
                    podium = false;
                }
                // In record mode a podium finish advances the round. A podium in round 2 sets the
                // round to -1 and picks the medal frame by rank, and any other result clears the
                // round.
                if (podium && isRecordMode()) {
                    if (getRound() + 1 > 2) {
                        setRound(-1);
                        medal.setFrame(rank);
                    } else {
                        setRound(getRound() + 1);
                    }
                } else {
                    setRound(-1);
                }
                writeSave();

                // The new-record flag shows for 2.5 s on timeout slot 0.
                if (isRecordBeaten(lanes[5][TIME])) {
                    newRecord = true;
                    TimerManager.setTimeout(0, 2500L);
                } else {
                    newRecord = false;
                }
            } else if (newRecord) {
                if (TimerManager.isTimedOut(0)) {
                    newRecord = false;
                }
            }
            // Fire with no player time goes to the intro. A record-mode podium goes to the medal
            // if the series ended (round -1) or to the next round otherwise, and anything else
            // goes to play again.
            if (firePressed) {
                if (playerLane[TIME] <= 0) {
                    setNextState(STATE_RACE_INTRO);
                } else if (podium && isRecordMode()) {
                    if (getRound() == -1) {
                        setNextState(STATE_MEDAL);
                    } else {
                        setNextState(STATE_NEXT_ROUND);
                    }
                } else {
                    setNextState(STATE_PLAY_AGAIN);
                }
            }
            break;
        case STATE_PLAY_AGAIN:
            // The choice resets to play again on each entry; keys in mask 0x104 or 0x408 flip it.
            if (stateChanged) {
                playAgain = true;
            }
            if (firePressed) {
                if (playAgain) {
                    resetRace();
                    setNextState(STATE_RACE_INTRO);
                } else {
                    setNextState(STATE_EXIT);
                }
            } else if ((pressedKeys & 0x104) != 0 || (pressedKeys & 0x408) != 0) {
                playAgain = !playAgain;
            }
            break;
        case STATE_NEXT_ROUND:
            if (firePressed) {
                resetRace();
                setNextState(STATE_RACE_INTRO);
            }
            break;
        case STATE_MEDAL:
            if (firePressed) {
                setNextState(STATE_EXIT);
            }
            break;
        // update() returning a positive value resumes and a negative value quits. Resume writes
        // the snapshot back directly rather than through setNextState, so the entry code doesn't
        // rerun, and the pause length goes into pausedTime so race times leave it out.
        case 200:
            if (stateChanged) {
                enter();
            }
            int exitCode;
            if ((exitCode = update()) > 0) {
                unloadMenuImages();
                TimerManager.resumeTimers();
                skipNext = true;
                lastState = savedState;
                nextState = savedNextState;
                stateChanged = savedStateChanged;
                pausedTime += FontRenderer.getElapsedTime() - pauseStart;
                TimerManager.setPaused(false);
                TimerManager.setSoftKeys(1, 0);
            } else if (exitCode < 0) {
                TimerManager.resumeTimers();
                setNextState(STATE_EXIT);
            }
            break;
        }
        // After the race, runners keep cycling their current animation at the idle rate in these
        // three states.
        if (lastState == STATE_FINISH || lastState == STATE_RESULT_BOARD
            || lastState == STATE_PLAY_AGAIN) {
            for (int i = 0; i < RUNNERS; i++) {
                advanceLane(i, FontRenderer.getFrameTime() << 10, IDLE_DIVISOR);
            }
        }
        TimerManager.resumePending();
    }

    /**
     * Adds delta / divisor to the fixed-point frame and wraps it by the frame count of the lane's
     * ANIM sprite. With 8 frames and FRAME 8400, 8400 >> 10 = 8 is out of range, and 8400 % 8192 =
     * 208 keeps the fraction. Callers use 4 while walking in, 11 while running (one frame per 11
     * px) and IDLE_DIVISOR when idle.
     */
    private void advanceLane(int i, int delta, int divisor) {
        lanes[i][FRAME] += delta / divisor;
        int frames = sprites[lanes[i][ANIM]][0].getFrameSpan();
        if (lanes[i][FRAME] >> 10 >= frames) {
            lanes[i][FRAME] = lanes[i][FRAME] % (frames << 10);
        }
    }

    /**
     * Moves every lane by one tick and returns true once no lane moved. col is the seven-tile
     * section under a runner; Java division truncates, so -23 px gives col 0. A lane takes the
     * racing branch inside sections 0..9 (only section 0 in a false start) and the finishing
     * branch past them.
     */
    private boolean runRace() {
        boolean allDone = true;
        int w = tile.getWidth() * 7;
        int bonus = 0;
        for (int i = 0; i < RUNNERS; i++) {
            int col = (lanes[i][X] >> 10) / w;
            // In the real race a lane with col < 0 reaches this branch but matches neither inner
            // case, so it is left as is.
            if ((lastState != STATE_FALSE_START || col < 0 || col >= 1)
                && (lastState == STATE_FALSE_START || col < 0 || col >= 10)) {
                if (col >= 10 || lastState == STATE_FALSE_START) {
                    // The time is recorded on the first tick past the line, and finishCount sets
                    // the arrival order.
                    if (lanes[i][TIME] == NO_TIME) {
                        lanes[i][TIME] = toRaceTime((int) (FontRenderer.getElapsedTime()
                                - pausedTime - levelStart));
                        finishOrder[finishCount++] = i;
                    }
                    // The stop point is the line plus one screen width, less one sprite width for
                    // lanes outside the top three. In a false start the line is the end of section
                    // 0.
                    int num = FontRenderer.getWidth();
                    if (finishOrder[0] != i && finishOrder[1] != i
                        && finishOrder[2] != i) {
                        num -= sprites[0][0].getWidth();
                    }
                    int dist;
                    if (lastState == STATE_FALSE_START) {
                        dist = (w + num << 10) - lanes[i][X];
                    } else {
                        dist = (10 * w + num << 10) - lanes[i][X];
                    }
                    if (dist > 0) {
                        if (lanes[i][ANIM] == 5) {
                            lanes[i][ANIM] = 4;
                            lanes[i][FRAME] = 0;
                        }
                        // Constant braking that stops at the stop point: dec² = SPEED²/256 and q =
                        // 2*dist/256, so accel = -SPEED²/(2*dist). The >> 4 keeps the square
                        // small: 252000 >> 4 = 15750, whose square is about 2.5e8.
                        int dec = lanes[i][SPEED] >> 4;
                        int q = dist * 2 >> 8;
                        // When dist is under 128 units (q is 0), or once braking drives SPEED
                        // below zero, the lane jumps straight to the stop point.
                        if (q > 0) {
                            int accel = -(dec * dec) / q;
                            lanes[i][SPEED] += accel * FontRenderer.getFrameTime() >> 10;
                            if (lanes[i][SPEED] < 0) {
                                lanes[i][X] += dist;
                            } else {
                                int move = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                                lanes[i][X] += move;
                                advanceLane(i, move, 11);
                            }
                        } else {
                            lanes[i][X] += dist;
                        }
                        allDone = false;
                    } else {
                        // On arrival, braking ANIM 4 becomes standing ANIM 0 with speed 0.
                        if (lanes[i][ANIM] == 4) {
                            lanes[i][SPEED] = 0;
                            lanes[i][FRAME] = 0;
                            lanes[i][ANIM] = 0;
                        }
                        advanceLane(i, FontRenderer.getFrameTime() << 10, IDLE_DIVISOR);
                    }
                    if (i == 5) {
                        scrollCamera(false);
                    }
                }
            } else {
                // Running speed loses 66 px per 1024 ms every 1024 ms but never drops below
                // SPEED_START, so only boosts lift a lane above it.
                lanes[i][SPEED] -= 67584 * FontRenderer.getFrameTime() >> 10;
                if (lanes[i][SPEED] < SPEED_START) {
                    lanes[i][SPEED] = SPEED_START;
                }
                int move = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                if (i == 5) {
                    // The player's checkpoint is 33 px into the section and is judged while
                    // pending. Fire within 20 px gives 50 px plus (20 - distance), with the
                    // distance floored at 3, and within 8 px adds 7 more. For example, 5 px off
                    // gives 51200 + 15360 + 7168. A press farther away does nothing and the
                    // checkpoint stays pending.
                    if (slotState[col] == 2) {
                        int diff = (playerLane[X] >> 10) - (col * w + 33);
                        if (firePressed) {
                            if ((bonus = Math.abs(diff)) < 3) {
                                bonus = 3;
                            }
                            if (bonus <= 20) {
                                playerLane[SPEED] += 50 * 1024 + (20 - bonus << 10);
                                if (bonus <= 8) {
                                    playerLane[SPEED] += 7168;
                                    slotState[col] = 11;
                                    TimerManager.playSound(10, false);
                                } else {
                                    slotState[col] = 1;
                                    TimerManager.playSound(11, false);
                                }
                            }
                        } else if (diff <= 20 && diff + (move >> 10) >= 20) {
                            slotState[col] = 0;
                            TimerManager.playSound(12, false);
                        }
                    }
                } else {
                    // Computer lanes roll only on the tick they cross the checkpoint. A roll of
                    // 1..100 below lowChance adds 77..80 px; otherwise a second roll below
                    // highChance adds 50..61 px. With lowChance 20, rolls 1..19 hit, which is 19
                    // percent.
                    int diff = lanes[i][X] - (col * w + 33 << 10);
                    if (diff <= 0 && diff + move >= 0) {
                        if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < lowChance) {
                            bonus = Math.abs(FontRenderer.random.nextInt() % 8 / 2);
                            lanes[i][SPEED] += 50 * 1024 + (bonus + 20 << 10);
                            lanes[i][SPEED] += 7168;
                        } else if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < highChance) {
                            bonus = Math.abs(FontRenderer.random.nextInt() % 12);
                            lanes[i][SPEED] += 50 * 1024 + (bonus << 10);
                        }
                        if (lanes[i][SPEED] > SPEED_MAX) {
                            lanes[i][SPEED] = SPEED_MAX;
                        }
                    }
                }
                lanes[i][X] += move;
                advanceLane(i, move, 11);
                allDone = false;
                if (i == 5) {
                    scrollCamera(true);
                }
            }
        }
        if (!allDone) {
            return false;
        }
        return true;
    }

    /**
     * While racing, the camera drifts right about 201 px per 1024 ms. Then it is pulled so the
     * player stays between 33 and 70 percent of the screen width; 33792 is 33 << 10, which yields
     * fixed-point pixels. The right bound is skipped during a false start.
     */
    private void scrollCamera(boolean autoScroll) {
        if (autoScroll) {
            scrollX += 206438 * FontRenderer.getFrameTime() >> 10;
        }
        int margin = 33792 * FontRenderer.getWidth() / 100;
        if (playerLane[X] < scrollX + margin) {
            scrollX = playerLane[X] - margin;
        }
        margin = 71680 * FontRenderer.getWidth() / 100;
        if (playerLane[X] > scrollX + margin && lastState != STATE_FALSE_START) {
            scrollX = playerLane[X] - margin;
        }
    }

    /**
     * Same pause entry as the pause key but without loading the menu images, used when the screen
     * is hidden.
     */
    public final void onHide() {
        if (lastState != 200 && lastState > STATE_WIPE && nextState != 200 && lastState != 200) {
            TimerManager.markPause();
            savedState = lastState;
            savedNextState = nextState;
            savedStateChanged = stateChanged;
            pauseStart = FontRenderer.getElapsedTime();
            setNextState(200);
            TimerManager.setPaused(true);
        }
    }

    /**
     * compactLayout is set only while loading hasn't started.
     */
    public final void onShow() {
        if (lastState == 0) {
            compactLayout = true;
        }
    }

    public final void paint(Graphics g) {
        if (lastState == 0) {
            drawLoadingBar(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
        drawY = 0;
        if (lastState >= STATE_WIPE) {
            int score = 0;
            // Clock shown: the live time while racing with the player still in running ANIM 5, the
            // time frozen at pauseStart if paused mid-run, and otherwise the player's recorded
            // time.
            if (levelStart != 0L) {
                if (lastState == STATE_RACE_RUNNING && playerLane[ANIM] == 5) {
                    score = toRaceTime(
                            (int) (FontRenderer.getElapsedTime() - pausedTime - levelStart));
                } else if (lastState >= STATE_RACE_RUNNING) {
                    if (lastState == 200 && playerLane[ANIM] == 5) {
                        score = toRaceTime(
                                (int) (pauseStart - pausedTime - levelStart));
                    } else {
                        score = playerLane[TIME];
                    }
                }
            }
            // writeScore fills the text buffer, which drawHeader receives with the current speed
            // and maxSpeed.
            int timeText = FontRenderer.resolveAddress(-2080047088);
            writeScore(timeText, score);
            int maxSpeed = 380438;
            int speed = 0;
            if (lastState == STATE_RACE_RUNNING) {
                speed = playerLane[SPEED];
                if (speed > 0) {
                    // A non-zero speed is shifted up by 91356 before it is passed on.
                    speed += 91356;
                }
            }
            drawY += drawHeader(g, drawY, speed, maxSpeed, timeText, label);
            boolean showHint = false;
            boolean startVisible = false;
            int w = wave.getWidth();
            int waveFrames = wave.getFrameSpan();

            // The strip pattern repeats every P = w*waveFrames px. Unary minus applies before %,
            // so waveX = -(s + P) % P; P 100 and s 30 give -30, which aligns the pattern with the
            // camera.
            int waveX = -((scrollX >> 10) + w * waveFrames) % (w * waveFrames);
            int waveFrame = 0;
            while (waveX < FontRenderer.getWidth()) {
                wave.setFrame(waveFrame);
                wave.setLocation(waveX, drawY);
                wave.paint(g);
                waveFrame = (waveFrame + 1) % waveFrames;
                waveX += wave.getWidth();
            }
            drawY += wave.getHeight();
            w = tile.getWidth();
            // Finds the leftmost tile: tx is its world index and currentX its screen x (0 or
            // less). With w 16 and s 40 this gives tile 1 at -24. With s -10, truncation gives
            // remX -10 and currentX 10, and the loop shifts to tile -1 at -6.
            int rem = (scrollX >> 10) / w;
            int remX = (scrollX >> 10) % w;
            int currentX;
            int tx = rem;
            if (remX < 0) {
                currentX = -remX;
            } else {
                currentX = -w - remX;
                tx--;
            }
            while (currentX > 0) {
                currentX -= w;
                tx--;
            }
            // section is the first section whose checkpoint tally may still show, and tallyX
            // becomes that checkpoint's screen x, section*slotW + 33 - s.
            int slotW = w * 7;
            int tallyX = (scrollX >> 10) + slotW - 33 - tally.getWidth();
            int section = tallyX / slotW;
            tallyX %= slotW;
            tallyX = -tallyX + slotW - tally.getWidth();

            int startX = 0;
            // Tiles are drawn past the right edge so a number label near the edge still appears.
            int tileLimit = FontRenderer.getWidth() + (w - 10 + numbers.getWidth() / 2);
            for (int tileX = currentX; tileX < tileLimit; tileX += w) {
                // Every seventh tile is a section boundary, drawn with frame 1 for 0..9, frame 2
                // at the finish (10) and plain beyond. The tile after each boundary carries number
                // tx/7 up to 10.
                if (tx % 7 == 0) {
                    int zone = tx / 7;
                    if (zone > 10) {
                        tile.setFrame(0);
                    } else if (zone == 10) {
                        tile.setFrame(2);
                    } else {
                        tile.setFrame(1);
                    }
                } else {
                    tile.setFrame(0);
                }
                tile.setLocation(tileX, drawY);
                tile.paint(g);
                if (tx % 7 == 1) {
                    int num = tx / 7;
                    if (num <= 10) {
                        numbers.setFrame(num);
                        numbers.setLocation(tileX - 10, drawY + 46);
                        numbers.paint(g);
                    }
                }
                // Tile 0 is the start line; its x places the start markers.
                if (tx == 0) {
                    startX = tileX;
                    startVisible = true;
                }
                // The hint shows while the player waits at the set position before the start.
                if ((lastState == STATE_RACE_INTRO || lastState == STATE_COUNTDOWN)
                    && playerLane[X] == -23552) {
                    showHint = true;
                }
                tx++;
            }
            // Pointers go first, then the start markers and tallies, then the runners, so the
            // runners draw on top.
            paintLanes(false, g);
            if (startVisible) {
                // The start markers are staggered like the lanes: 18 px apart and shifted 20, 16,
                // …, 0 px. Lane 5 also gets bonusIcon while the hint shows.
                int iconShift = 23;
                int bonusY = LANE_TOP;
                int arcW = 40;
                for (int i = 0; i < RUNNERS; i++) {
                    scoreIcon.setLocation(startX - iconShift
                            + (arcW >> 1), drawY + bonusY);
                    scoreIcon.paint(g);
                    if (showHint && i == 5) {
                        bonusIcon.setLocation(startX - iconShift
                                + (arcW - -8 >> 1), drawY + bonusY);
                        bonusIcon.paint(g);
                    }
                    bonusY += 18;
                    arcW -= 8;
                }
            }
            // Tallies are drawn for the section found above and the next one, 90 px below the
            // first lane.
            if (lastState == STATE_RACE_RUNNING) {
                if (section >= 0 && section < 10) {
                    tally.setLocation(tallyX, drawY + LANE_TOP + 90);
                    // Status 11 and codes 4 and 5 take frames offset by TimerManager.language;
                    // other codes use their value as the frame.
                    if (slotState[section] == 11) {
                        tally.setFrame(slotState[section] + TimerManager.language);
                    } else if (slotState[section] == 4) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(15 + TimerManager.language);
                        } else {
                            tally.setFrame(4);
                        }
                    } else if (slotState[section] == 5) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(19 + TimerManager.language);
                        } else {
                            tally.setFrame(5);
                        }
                    } else {
                        tally.setFrame(slotState[section]);
                    }
                    tally.paint(g);
                }
                if (section < 9) {
                    tally.setLocation(tallyX + slotW, drawY + LANE_TOP + 90);
                    if (slotState[section + 1] == 11) {
                        tally.setFrame(slotState[section + 1] + TimerManager.language);
                    } else if (slotState[section + 1] == 4) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(15 + TimerManager.language);
                        } else {
                            tally.setFrame(4);
                        }
                    } else if (slotState[section + 1] == 5) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(19 + TimerManager.language);
                        } else {
                            tally.setFrame(5);
                        }
                    } else {
                        tally.setFrame(slotState[section + 1]);
                    }
                    tally.paint(g);
                }
            }
            paintLanes(true, g);
            drawY += tile.getHeight();
            // The gauge lasts into the race until timeout 0's 2 s pass, then the bar and knob
            // return to their home positions and the clip is reset.
            if (showStarter) {
                if (lastState == STATE_RACE_RUNNING && TimerManager.isTimedOut(0)) {
                    showStarter = false;
                    FontRenderer.initClip(g, FontRenderer.getClipState());
                    bar.setLocation(FontRenderer.getWidth() - bar.getWidth()
                            - FontRenderer.percentWidth(5), FontRenderer.percentHeight(4));
                    knob.setLocation(bar.getX() + bar.getWidth() - knob.getWidth(),
                            bar.getY() + bar.getHeight() - knob.getHeight());
                } else {
                    int text = -1;
                    switch (lastState) {
                    case STATE_RACE_RUNNING:
                        // The spinner steps one frame per 100 ms through frames 0..2 and wraps
                        // after 2048.
                        spinAngle += (FontRenderer.getFrameTime() << 10) / 100;
                        if (spinAngle > 2048) {
                            spinAngle = 0;
                        }
                        arrowAlt.setFrame(spinAngle >> 10);
                        arrowAlt.paint(g);
                        break;
                    case STATE_COUNTDOWN_1:
                        arrow.paint(g);
                        text = FontRenderer.resolveAddress(-2013265769);
                        break;
                    case STATE_COUNTDOWN_2:
                        arrow.paint(g);
                        text = FontRenderer.resolveAddress(-2013265768);
                    }
                    if (text != -1) {
                        // The countdown text is centred on the arrow.
                        int textW = FontRenderer.measureLine(text, true);
                        int textH = FontRenderer.getLineHeight();
                        FontRenderer.drawTextAt(g, text,
                                arrow.getX() + (arrow.getWidth() - textW) / 2,
                                arrow.getY() + (arrow.getHeight() - textH) / 2, 0);
                    }
                    // The clip is a window of half the bar's height below the gauge's home half,
                    // so only the part that has slid down shows.
                    FontRenderer.clipRect(
                            g,
                            FontRenderer.getClipState(),
                            bar.getX(),
                            FontRenderer.percentHeight(4) + bar.getHeight() / 2,
                            bar.getWidth(), bar.getHeight() / 2);
                    bar.paint(g);
                    knob.paint(g);
                    if (lastState == STATE_RACE_RUNNING) {
                        // The marker plays frames 0..3 once, one per 100 ms, and then stops
                        // drawing.
                        if (flashX >> 10 < 4) {
                            flashX += (FontRenderer.getFrameTime() << 10) / 100;
                            markerSprite.setFrame(flashX >> 10);
                            markerSprite.paint(g);
                        }
                    }
                    FontRenderer.initClip(g, FontRenderer.getClipState());
                }
            }
            if (lastState == STATE_FALSE_START) {
                FontRenderer.setFont(5);
                // The false-start text is vertically centred in font 5.
                int h = (FontRenderer.getHeight() - FontRenderer.getLineHeight()) / 2;
                FontRenderer.drawTextAt(g,
                        FontRenderer.resolveAddress(TimerManager.applyOffset(
                        -2013265788)), falseStartX >> 10, h, 0);
            }
            headerLabel.setLocation(16, drawY);
            headerLabel.paint(g);
            // The progress bar grows up to 76 px in proportion to the camera position over ten
            // sections, clamped at both ends.
            int mapW = tile.getWidth() * 7 * 10;
            int mapProgress = scrollX >> 10;
            if (mapProgress < 0) {
                mapProgress = 0;
            } else if (mapProgress > mapW) {
                mapProgress = mapW;
            }
            g.setColor(0xff0000);
            g.fillRect(37 + headerLabel.getX(), drawY + 6,
                    mapProgress * 76 / mapW, 5);
            drawY += headerLabel.getHeight();
        }
        if (lastState == STATE_WIPE) {
            drawWipe(g);
        }
        switch (lastState) {
        case STATE_RESULT_BOARD:
            // Sorts times ascending with an exchange sort, carrying nations and display lane
            // numbers (5 - i) along. playerRow starts at 5, the player's lane, and follows every
            // swap that moves it.
            int playerRow = 5;
            int i;
            for (i = 0; i < sortTimes.length; i++) {
                sortTimes[i] = lanes[i][TIME];
                sortNations[i] = lanes[i][NATION];
                sortLanes[i] = sortTimes.length - i - 1;
            }
            for (i = 0; i < sortTimes.length; i++) {
                for (int j = i + 1; j < sortTimes.length; j++) {
                    if (sortTimes[j] < sortTimes[i]) {
                        int tmp = sortTimes[j];
                        sortTimes[j] = sortTimes[i];
                        sortTimes[i] = tmp;
                        tmp = sortNations[j];
                        sortNations[j] = sortNations[i];
                        sortNations[i] = tmp;
                        tmp = sortLanes[j];
                        sortLanes[j] = sortLanes[i];
                        sortLanes[i] = tmp;
                        if (playerRow == i) {
                            playerRow = j;
                        } else if (playerRow == j) {
                            playerRow = i;
                        }
                    }
                }
            }
            drawResultTable(g, sortTimes, sortLanes, sortNations, playerRow, rowLabel,
                    newRecord, round);
            break;
        case STATE_PLAY_AGAIN:
            // The play-again screen uses frameC after a podium and frameA otherwise.
            if (podium) {
                drawWithButtons(g, frameC, titleImageIndex, playAgain);
            } else {
                drawWithButtons(g, frameA, titleImageIndex, playAgain);
            }
            break;
        case STATE_NEXT_ROUND:
            drawCentered(g, frameC, subtitleImageIndex);
            break;
        case STATE_MEDAL:
            drawTwoPanels(g, frameB, medal, footerImageIndex);
            break;
        }
        // The pause menu draws over the frozen race.
        if (lastState == 200) {
            render(g);
        }
        if (lastState >= STATE_WIPE) {
            TimerManager.softKeyLayer.paint(g);
        }
    }

    /**
     * Converts milliseconds to display units by × 1300 / 1024; 10000 ms gives 12695.
     */
    private static int toRaceTime(int dist) {
        return dist * 1300 >> 10;
    }

    /**
     * Writes six bytes at address: two digits, '.', two digits and a 0 terminator, taken from the
     * 10^4 down to 10^1 digits. The units digit is dropped, so 12695 shows as "12.69", and digits
     * above 10^4 are lost.
     */
    public static void writeScore(int address, int score) {
        FontRenderer.writeByte(address, (byte) (score / 10000 % 10 + 48));
        FontRenderer.writeByte(address + 1, (byte) (score / 1000 % 10 + 48));
        FontRenderer.writeByte(address + 2, (byte) 46);
        FontRenderer.writeByte(address + 3, (byte) (score / 100 % 10 + 48));
        FontRenderer.writeByte(address + 4, (byte) (score / 10 % 10 + 48));
        FontRenderer.writeByte(address + 5, (byte) 0);
    }

    /**
     * One pass over all lanes: straight draws runner sprites at frame FRAME >> 10, otherwise it
     * draws pointers. Lanes sit 18 px apart and are shifted 20, 16, 12, 8, 4, 0 px.
     */
    private void paintLanes(boolean straight, Graphics g) {
        int bonusY = LANE_TOP;
        int arcW = 40;
        for (int i = 0; i < RUNNERS; i++) {
            int x = lanes[i][X];
            if (straight) {
                int currentType = characterKind(lanes[i][NATION]);
                AnimatedSprite sprite = sprites[lanes[i][ANIM]][currentType];
                int frame = lanes[i][FRAME] >> 10;
                sprite.setLocation((x - scrollX >> 10) + (arcW >> 1), drawY + bonusY);
                sprite.setFrame(frame);
                sprite.paint(g);
            } else {
                int px = (x - scrollX >> 10) + (arcW >> 1);
                pointer.setLocation(px, drawY + bonusY);
                pointer.paint(g);
            }
            bonusY += 18;
            arcW -= 8;
        }
    }
}
