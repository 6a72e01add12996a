import javax.microedition.lcdui.Graphics;

public final class GameScreen extends SportEvent {
    private static final int STATE_LOAD_ASSETS = 1;
    private static final int STATE_LOAD_COMPLETE = 2;
    private static final int STATE_INSTRUCTIONS = 3;
    private static final int STATE_RACE_INTRO = 4;
    private static final int STATE_COUNTDOWN = 5;
    private static final int STATE_COUNTDOWN_1 = 6;
    private static final int STATE_COUNTDOWN_2 = 7;
    private static final int STATE_COUNTDOWN_3 = 8;
    private static final int STATE_RACE_RUNNING = 9;
    private static final int STATE_RESULTS = 10;
    private static final int STATE_MULTI_MENU = 11;
    private static final int STATE_MULTI_FINISHED = 80;
    private static final int STATE_MULTI_RESULTS = 70;
    private static final int STATE_RANK_GET = 90;
    private static final int STATE_RANK_FAIL = 100;

    private int[] SORT_KEY  = new int[6];
    private int[] SORT_TYPE = new int[6];
    private int[] SORT_RANK = new int[6];

    // columns of a lane entry
    private static final int POS_X = 0;
    private static final int POS_FRAC = 1;
    private static final int SPEED = 2;
    private static final int CURRENT_X = 3;
    private static final int BEST_SCORE = 4;
    private static final int TYPE = 5;

    private static final int OFFSET_ADJUST = 400;

    private static final int NOT_ENOUGH = 0;
    private static final int SPEED_BERSERK = 252000;
    private static final int SPEED_RESET = 159744;

    private static final int RANK_ITEMS = 10;
    private static final int RANK_USERS = 6;

    private static final int HEAD_SIZE = 67;

    private int drawY;
    private int scrollX;
    private long levelStart;
    private long pausedTime;
    private long pauseStart;
    private int[][] lanes = new int[RANK_USERS][RANK_USERS];
    private int[] playerLane;
    private int[] finishOrder = new int[6];
    private int finishCount;
    private int[] slotState = new int[RANK_ITEMS];
    private int keyState;
    private boolean firePressed;
    private boolean skipNext;
    private boolean toggled;
    private boolean reversed = false;
    private boolean showTimer;
    private int lowChance;
    private int highChance;
    private boolean resetPending = false;
    private int spinAngle = -1;
    private int flashX = -1;
    private int dropY;
    private int retries = 0;

    private AnimatedSprite[][] sprites = new AnimatedSprite[RANK_USERS][1];

    private AnimatedSprite tile;
    private AnimatedSprite indicator;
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

    private int savedState;
    private int savedSub;
    private boolean savedFlag;

    private int lastMove;

    public final int mapKeyCode(int code) {
        if (lastState == 200) {
            return MenuScreen.getInstance().mapKeyCode(code);
        }
        if (code == 512) {
            return 65536;
        }
        return code;
    }

    public final void onKeyEvent(int keyCode, boolean press) {
        if (press && keyCode == 4194304 && lastState != 200 && lastState > 3
            && nextState != 200) {
            loadMenuImages();
            TimerManager.markPause();
            savedState = lastState;
            savedSub = nextState;
            savedFlag = stateChanged;
            pauseStart = FontRenderer.getElapsedTime();
            setNextState(200);
            TimerManager.setPaused(true);
        }
    }

    private void createSave() {
        scrollX = -(FontRenderer.percentWidth(33) << 10);
        int w = sprites[2][0].getWidth() << 10;
        int frames = sprites[2][0].getFrameSpan();
        for (int i = 0; i < 6; i++) {
            lanes[i][BEST_SCORE] = NOT_ENOUGH;
            lanes[i][POS_X] = 2;
            lanes[i][POS_FRAC] = Math.abs(FontRenderer.random.nextInt() % (frames << 10));
            lanes[i][SPEED] = 50 << 10;
            lanes[i][CURRENT_X] = scrollX - w - 20480
                    - Math.abs(FontRenderer.random.nextInt() % w);
            if (i == 5) {
                lanes[i][TYPE] = getCharacter();
            } else {
                lanes[i][TYPE] = Math.abs(FontRenderer.random.nextInt() % 32);
            }
        }
        for (int i = 0; i < RANK_ITEMS; i++) {
            slotState[i] = 2;
        }
        playerLane = lanes[5];
        if (isRecordMode() && getRound() == -1) {
            setRound(0);
        }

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
        resetPending = true;
        spinAngle = -1;
        flashX = -1;
        levelStart = 0L;
        pausedTime = 0L;
        pauseStart = 0L;
        retries = 0;
    }

    public final void tick() {
        if (skipNext) {
            skipNext = false;
            return;
        }
        keyState = FontRenderer.getPressedKeys();
        firePressed = (keyState & 0x210200) != 0;
        if (lastState > STATE_LOAD_ASSETS) {
            playTransitionSound(reversed, indicator.getCurrentFrame());
        }
        updateStateChange();
        switch (lastState) {
        case 0:
            if (waitForLoad()) {
                setNextState(STATE_LOAD_ASSETS);
            }
            break;
        case STATE_LOAD_ASSETS:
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
            indicator = new AnimatedSprite(-2146828263);
            initImages();
            createSave();
            setNextState(STATE_INSTRUCTIONS);
            break;
        case STATE_LOAD_COMPLETE:
            reset();
            break;
        case STATE_INSTRUCTIONS:
            if (stateChanged) {
                resetTimer();
                TimerManager.setSoftKeys(1, 0);
            } else if (isTimeUp()) {
                setNextState(STATE_MULTI_RESULTS);
                lastMove = getRound();
            }
            break;
        case STATE_RACE_INTRO:
            if (stateChanged) {
                lastMove = getRound();
                TimerManager.setSoftKeys(1, 0);
                resetTimer();
            }
            boolean keyDown = firePressed;
            int totalStep = 1;
            for (int i = 0; i < 6; i++) {
                int velocity = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                lanes[i][CURRENT_X] += velocity;
                if (lanes[i][CURRENT_X] < -23552 && !keyDown) {
                    advanceLane(i, velocity, 4);
                    totalStep = 0;
                } else {
                    lanes[i][CURRENT_X] = -23552;
                    lanes[i][POS_FRAC] = 5120;
                }
            }
            if (totalStep != 0) {
                setNextState(STATE_COUNTDOWN);
            }
            break;
        case STATE_COUNTDOWN:
            if (firePressed) {
                setNextState(STATE_COUNTDOWN_1);
            }
            break;
        case STATE_COUNTDOWN_1:
            if (stateChanged) {
                for (int i = 0; i < 6; i++) {
                    lanes[i][POS_X] = 3;
                    lanes[i][POS_FRAC] = 0;
                }
                TimerManager.setTimeout(0, 2000L);
            }
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_COUNTDOWN_2);
            }
            break;
        case STATE_COUNTDOWN_2:
            if (stateChanged) {
                for (int i = 0; i < 6; i++) {
                    lanes[i][POS_FRAC] = 1024;
                    lanes[i][POS_X] = 3;
                }
                TimerManager.setTimeout(0, 1000L);
            }
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_COUNTDOWN_3);
            }
            if (firePressed) {
                setNextState(STATE_MULTI_MENU);
            }
            break;
        case STATE_COUNTDOWN_3:
            if (bar.getY() >= FontRenderer.percentHeight(4) + bar.getHeight() / 2) {
                setNextState(STATE_RACE_RUNNING);
            } else {
                bar.setLocation(bar.getX(), bar.getY() + 1);
                knob.setLocation(knob.getX(), knob.getY() + 1);
            }
            if (firePressed) {
                setNextState(STATE_MULTI_MENU);
            }
            break;
        case STATE_RACE_RUNNING:
        case STATE_MULTI_MENU:
            if (stateChanged) {
                for (int i = 0; i < 6; i++) {
                    lanes[i][POS_X] = 5;
                    lanes[i][BEST_SCORE] = 0;
                    lanes[i][POS_FRAC] = 0;
                    lanes[i][SPEED] = SPEED_RESET;
                    if (i != 5) {
                        lanes[i][SPEED] += Math.abs(FontRenderer.random.nextInt()) % 24 << 10;
                    }
                }
                finishCount = 0;
                levelStart = FontRenderer.getElapsedTime();
                pausedTime = 0L;
                dropY = FontRenderer.getWidth() << 10;
                TimerManager.setTimeout(0, 2000L);
            }
            if (lastState == STATE_MULTI_MENU) {
                dropY -= 204800 * FontRenderer.getFrameTime() >> 10;
                if (readScores()) {
                    retries++;
                    if (retries > 1) {
                        setRound(-1);
                        setNextState(80);
                    } else {
                        int tmp = retries;
                        createSave();
                        retries = tmp;
                        setNextState(STATE_RACE_INTRO);
                    }
                }
            } else if (readScores()) {
                setNextState(STATE_RESULTS);
            }
            break;
        case STATE_RESULTS:
            if (stateChanged) {
                for (int i = 0; i < 3; i++) {
                    lanes[finishOrder[i]][POS_X] = 1;
                    lanes[finishOrder[i]][POS_FRAC] = 0;
                }
                TimerManager.setTimeout(0, 1500L);
            }
            if (TimerManager.isTimedOut(0)) {
                setNextState(STATE_MULTI_RESULTS);
            }
            break;
        case STATE_MULTI_RESULTS:
            if (stateChanged && playerLane[BEST_SCORE] > 0) {
                int rank = -1;
                for (int i = 0; i < finishOrder.length; i++) {
                    if (finishOrder[i] == 5) {
                        rank = i;
                    }
                }
                if (rank < 3) {
                    reversed = true;
                } else {
                    reversed = false;
                }
                if (reversed && isRecordMode()) {
                    if (getRound() + 1 > 2) {
                        setRound(-1);
                        indicator.setFrame(rank);
                    } else {
                        setRound(getRound() + 1);
                    }
                } else {
                    setRound(-1);
                }
                writeSave();

                if (isRecordBeaten(lanes[5][BEST_SCORE])) {
                    showTimer = true;
                    TimerManager.setTimeout(0, 2500L);
                } else {
                    showTimer = false;
                }
            } else if (showTimer) {
                if (TimerManager.isTimedOut(0)) {
                    showTimer = false;
                }
            }
            if (firePressed) {
                if (playerLane[BEST_SCORE] <= 0) {
                    setNextState(STATE_RACE_INTRO);
                } else if (reversed && isRecordMode()) {
                    if (getRound() == -1) {
                        setNextState(STATE_RANK_FAIL);
                    } else {
                        setNextState(STATE_RANK_GET);
                    }
                } else {
                    setNextState(STATE_MULTI_FINISHED);
                }
            }
            break;
        case STATE_MULTI_FINISHED:
            if (stateChanged) {
                toggled = true;
            }
            if (firePressed) {
                if (toggled) {
                    createSave();
                    setNextState(STATE_RACE_INTRO);
                } else {
                    setNextState(STATE_LOAD_COMPLETE);
                }
            } else if ((keyState & 0x104) != 0 || (keyState & 0x408) != 0) {
                toggled = !toggled;
            }
            break;
        case STATE_RANK_GET:
            if (firePressed) {
                createSave();
                setNextState(STATE_RACE_INTRO);
            }
            break;
        case STATE_RANK_FAIL:
            if (firePressed) {
                setNextState(STATE_LOAD_COMPLETE);
            }
            break;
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
                nextState = savedSub;
                stateChanged = savedFlag;
                pausedTime += FontRenderer.getElapsedTime() - pauseStart;
                TimerManager.setPaused(false);
                TimerManager.setSoftKeys(1, 0);
            } else if (exitCode < 0) {
                TimerManager.resumeTimers();
                setNextState(STATE_LOAD_COMPLETE);
            }
            break;
        }
        if (lastState == STATE_RESULTS || lastState == STATE_MULTI_RESULTS
            || lastState == STATE_MULTI_FINISHED) {
            for (int i = 0; i < 6; i++) {
                advanceLane(i, FontRenderer.getFrameTime() << 10, 400);
            }
        }
        TimerManager.resumePending();
    }

    private void advanceLane(int i, int delta, int divisor) {
        lanes[i][POS_FRAC] += delta / divisor;
        int frames = sprites[lanes[i][POS_X]][0].getFrameSpan();
        if (lanes[i][POS_FRAC] >> 10 >= frames) {
            lanes[i][POS_FRAC] = lanes[i][POS_FRAC] % (frames << 10);
        }
    }

    private boolean readScores() {
        boolean allDone = true;
        int w = tile.getWidth() * 7;
        int bonus = 0;
        for (int i = 0; i < 6; i++) {
            int col = (lanes[i][CURRENT_X] >> 10) / w;
            if ((lastState != STATE_MULTI_MENU || col < 0 || col >= 1)
                && (lastState == STATE_MULTI_MENU || col < 0 || col >= 10)) {
                if (col >= 10 || lastState == STATE_MULTI_MENU) {
                    if (lanes[i][BEST_SCORE] == 0) {
                        lanes[i][BEST_SCORE] = trySaveScore((int) (FontRenderer.getElapsedTime()
                                - pausedTime - levelStart));
                        finishOrder[finishCount++] = i;
                    }
                    int num = FontRenderer.getWidth();
                    if (finishOrder[0] != i && finishOrder[1] != i
                        && finishOrder[2] != i) {
                        num -= sprites[0][0].getWidth();
                    }
                    int s = 1;
                    int dist;
                    if (lastState == STATE_MULTI_MENU) {
                        dist = (s * w + num << 10) - lanes[i][CURRENT_X];
                    } else {
                        dist = (10 * w + num << 10) - lanes[i][CURRENT_X];
                    }
                    if (dist > 0) {
                        if (lanes[i][POS_X] == 5) {
                            lanes[i][POS_X] = 4;
                            lanes[i][POS_FRAC] = 0;
                        }
                        int dec = lanes[i][SPEED] >> 4;
                        int q = dist * 2 >> 8;
                        if (q > 0) {
                            int accel = -(dec * dec) / q;
                            lanes[i][SPEED] += accel * FontRenderer.getFrameTime() >> 10;
                            if (lanes[i][SPEED] < 0) {
                                lanes[i][CURRENT_X] += dist;
                            } else {
                                int move = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                                lanes[i][CURRENT_X] += move;
                                advanceLane(i, move, 11);
                            }
                        } else {
                            lanes[i][CURRENT_X] += dist;
                        }
                        allDone = false;
                    } else {
                        if (lanes[i][POS_X] == 4) {
                            lanes[i][SPEED] = 0;
                            lanes[i][POS_FRAC] = 0;
                            lanes[i][POS_X] = 0;
                        }
                        advanceLane(i, FontRenderer.getFrameTime() << 10, OFFSET_ADJUST);
                    }
                    if (i == 5) {
                        scrollCamera(false);
                    }
                }
            } else {
                lanes[i][SPEED] -= 67584 * FontRenderer.getFrameTime() >> 10;
                if (lanes[i][SPEED] < 159744) {
                    lanes[i][SPEED] = 159744;
                }
                int move = lanes[i][SPEED] * FontRenderer.getFrameTime() >> 10;
                if (i == 5) {
                    if (slotState[col] == 2) {
                        int diff = (playerLane[CURRENT_X] >> 10) - (col * w + 33);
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
                    int diff = lanes[i][CURRENT_X] - (col * w + 33 << 10);
                    if (diff <= 0 && diff + move >= 0) {
                        if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < lowChance) {
                            bonus = Math.abs(FontRenderer.random.nextInt() % 8 / 2);
                            lanes[i][SPEED] += 50 * 1024 + (bonus + 20 << 10);
                            lanes[i][SPEED] += 7168;
                        } else if (Math.abs(FontRenderer.random.nextInt() % 100) + 1 < highChance) {
                            bonus = Math.abs(FontRenderer.random.nextInt() % 12);
                            lanes[i][SPEED] += 50 * 1024 + (bonus << 10);
                        }
                        if (lanes[i][SPEED] > SPEED_BERSERK) {
                            lanes[i][SPEED] = SPEED_BERSERK;
                        }
                    }
                }
                lanes[i][CURRENT_X] += move;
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

    private void scrollCamera(boolean autoScroll) {
        if (autoScroll) {
            scrollX += 206438 * FontRenderer.getFrameTime() >> 10;
        }
        int margin = 33792 * FontRenderer.getWidth() / 100;
        if (playerLane[CURRENT_X] < scrollX + margin) {
            scrollX = playerLane[CURRENT_X] - margin;
        }
        margin = 71680 * FontRenderer.getWidth() / 100;
        if (playerLane[CURRENT_X] > scrollX + margin && lastState != STATE_MULTI_MENU) {
            scrollX = playerLane[CURRENT_X] - margin;
        }
    }

    public final void onHide() {
        if (lastState != 200 && lastState > 3 && nextState != 200 && lastState != 200) {
            TimerManager.markPause();
            savedState = lastState;
            savedSub = nextState;
            savedFlag = stateChanged;
            pauseStart = FontRenderer.getElapsedTime();
            setNextState(200);
            TimerManager.setPaused(true);
        }
    }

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
        if (lastState >= 3) {
            int score = 0;
            if (levelStart != 0L) {
                if (lastState == STATE_RACE_RUNNING && playerLane[POS_X] == 5) {
                    score = trySaveScore(
                            (int) (FontRenderer.getElapsedTime() - pausedTime - levelStart));
                } else if (lastState >= STATE_RACE_RUNNING) {
                    if (lastState == 200 && playerLane[POS_X] == 5) {
                        score = trySaveScore(
                                (int) (pauseStart - pausedTime - levelStart));
                    } else {
                        score = playerLane[BEST_SCORE];
                    }
                }
            }
            int scoreY = FontRenderer.resolveAddress(-2080047088);
            drawScore(scoreY, score);
            int alt = 380438;
            int status = 0;
            if (lastState == STATE_RACE_RUNNING) {
                status = playerLane[SPEED];
                if (status > 0) {
                    status += 91356;
                }
            }
            drawY += drawHeader(g, drawY, status, alt, scoreY, label);
            boolean needTile = false;
            boolean hasZero = false;
            int w = wave.getWidth();
            int waveFrames = wave.getFrameSpan();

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
            int slotW = w * 7;
            int sx = (scrollX >> 10) + slotW - 33 - tally.getWidth();
            int sx2 = sx / slotW;
            sx %= slotW;
            sx = -sx + slotW - tally.getWidth();

            int zeroX = 0;
            int tileLimit = FontRenderer.getWidth() + (w - 10 + numbers.getWidth() / 2);
            for (int tileX2 = currentX; tileX2 < tileLimit; tileX2 += w) {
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
                tile.setLocation(tileX2, drawY);
                tile.paint(g);
                if (tx % 7 == 1) {
                    int num = tx / 7;
                    if (num <= 10) {
                        numbers.setFrame(num);
                        numbers.setLocation(tileX2 - 10, drawY + 46);
                        numbers.paint(g);
                    }
                }
                if (tx == 0) {
                    zeroX = tileX2;
                    hasZero = true;
                }
                if ((lastState == STATE_RACE_INTRO || lastState == STATE_COUNTDOWN)
                    && playerLane[CURRENT_X] == -23552) {
                    needTile = true;
                }
                tx++;
            }
            paintLanes(false, g);
            if (hasZero) {
                int bonusX1 = 23;
                int bonusY = 67;
                int arcW = 40;
                for (int i = 0; i < 6; i++) {
                    scoreIcon.setLocation(zeroX - bonusX1
                            + (arcW >> 1), drawY + bonusY);
                    scoreIcon.paint(g);
                    if (needTile && i == 5) {
                        bonusIcon.setLocation(zeroX - bonusX1
                                + (arcW - -8 >> 1), drawY + bonusY);
                        bonusIcon.paint(g);
                    }
                    bonusY += 18;
                    arcW -= 8;
                }
            }
            if (lastState == STATE_RACE_RUNNING) {
                if (sx2 >= 0 && sx2 < 10) {
                    tally.setLocation(sx, drawY + 67 + 90);
                    if (slotState[sx2] == 11) {
                        tally.setFrame(slotState[sx2] + TimerManager.language);
                    } else if (slotState[sx2] == 4) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(15 + TimerManager.language);
                        } else {
                            tally.setFrame(4);
                        }
                    } else if (slotState[sx2] == 5) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(19 + TimerManager.language);
                        } else {
                            tally.setFrame(5);
                        }
                    } else {
                        tally.setFrame(slotState[sx2]);
                    }
                    tally.paint(g);
                }
                if (sx2 < 9) {
                    tally.setLocation(sx + slotW, drawY + 67 + 90);
                    if (slotState[sx2 + 1] == 11) {
                        tally.setFrame(slotState[sx2 + 1] + TimerManager.language);
                    } else if (slotState[sx2 + 1] == 4) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(15 + TimerManager.language);
                        } else {
                            tally.setFrame(4);
                        }
                    } else if (slotState[sx2 + 1] == 5) {
                        if (TimerManager.language > 0) {
                            tally.setFrame(19 + TimerManager.language);
                        } else {
                            tally.setFrame(5);
                        }
                    } else {
                        tally.setFrame(slotState[sx2 + 1]);
                    }
                    tally.paint(g);
                }
            }
            paintLanes(true, g);
            drawY += tile.getHeight();
            if (resetPending) {
                if (lastState == STATE_RACE_RUNNING && TimerManager.isTimedOut(0)) {
                    resetPending = false;
                    FontRenderer.initClip(g, FontRenderer.getClipState());
                    bar.setLocation(FontRenderer.getWidth() - bar.getWidth()
                            - FontRenderer.percentWidth(5), FontRenderer.percentHeight(4));
                    knob.setLocation(bar.getX() + bar.getWidth() - knob.getWidth(),
                            bar.getY() + bar.getHeight() - knob.getHeight());
                } else {
                    int resourceId = -1;
                    switch (lastState) {
                    case STATE_RACE_RUNNING:
                        spinAngle += (FontRenderer.getFrameTime() << 10) / 100;
                        if (spinAngle > 2048) {
                            spinAngle = 0;
                        }
                        arrowAlt.setFrame(spinAngle >> 10);
                        arrowAlt.paint(g);
                        break;
                    case STATE_COUNTDOWN_1:
                        arrow.paint(g);
                        resourceId = FontRenderer.resolveAddress(-2013265769);
                        break;
                    case STATE_COUNTDOWN_2:
                        arrow.paint(g);
                        resourceId = FontRenderer.resolveAddress(-2013265768);
                    }
                    if (resourceId != -1) {
                        int textW = FontRenderer.measureLine(resourceId, true);
                        int textH = FontRenderer.getLineHeight();
                        FontRenderer.drawTextAt(g, resourceId,
                                arrow.getX() + (arrow.getWidth() - textW) / 2,
                                arrow.getY() + (arrow.getHeight() - textH) / 2, 0);
                    }
                    FontRenderer.clipRect(
                            g,
                            FontRenderer.getClipState(),
                            bar.getX(),
                            FontRenderer.percentHeight(4) + bar.getHeight() / 2,
                            bar.getWidth(), bar.getHeight() / 2);
                    bar.paint(g);
                    knob.paint(g);
                    if (lastState == STATE_RACE_RUNNING) {
                        if (flashX >> 10 < 4) {
                            flashX += (FontRenderer.getFrameTime() << 10) / 100;
                            markerSprite.setFrame(flashX >> 10);
                            markerSprite.paint(g);
                        }
                    }
                    FontRenderer.initClip(g, FontRenderer.getClipState());
                }
            }
            if (lastState == STATE_MULTI_MENU) {
                FontRenderer.setFont(5);
                int h = (FontRenderer.getHeight() - FontRenderer.getLineHeight()) / 2;
                FontRenderer.drawTextAt(g,
                        FontRenderer.resolveAddress(TimerManager.applyOffset(
                        -2013265788)), dropY >> 10, h, 0);
            }
            headerLabel.setLocation(16, drawY);
            headerLabel.paint(g);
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
        if (lastState == STATE_INSTRUCTIONS) {
            drawWipe(g);
        }
        switch (lastState) {
        case STATE_MULTI_RESULTS:
            int myRank = 5;
            int i;
            for (i = 0; i < SORT_KEY.length; i++) {
                SORT_KEY[i] = lanes[i][BEST_SCORE];
                SORT_TYPE[i] = lanes[i][TYPE];
                SORT_RANK[i] = SORT_KEY.length - i - 1;
            }
            for (i = 0; i < SORT_KEY.length; i++) {
                for (int j = i + 1; j < SORT_KEY.length; j++) {
                    if (SORT_KEY[j] < SORT_KEY[i]) {
                        int tmp = SORT_KEY[j];
                        SORT_KEY[j] = SORT_KEY[i];
                        SORT_KEY[i] = tmp;
                        tmp = SORT_TYPE[j];
                        SORT_TYPE[j] = SORT_TYPE[i];
                        SORT_TYPE[i] = tmp;
                        tmp = SORT_RANK[j];
                        SORT_RANK[j] = SORT_RANK[i];
                        SORT_RANK[i] = tmp;
                        if (myRank == i) {
                            myRank = j;
                        } else if (myRank == j) {
                            myRank = i;
                        }
                    }
                }
            }
            drawResultTable(g, SORT_KEY, SORT_RANK, SORT_TYPE, myRank, rowLabel,
                    showTimer, lastMove);
            break;
        case STATE_MULTI_FINISHED:
            if (reversed) {
                drawWithButtons(g, frameC, titleImageIndex, toggled);
            } else {
                drawWithButtons(g, frameA, titleImageIndex, toggled);
            }
            break;
        case STATE_RANK_GET:
            drawCentered(g, frameC, subtitleImageIndex);
            break;
        case STATE_RANK_FAIL:
            drawTwoPanels(g, frameB, indicator, footerImageIndex);
            break;
        }
        if (lastState == 200) {
            render(g);
        }
        if (lastState >= 3) {
            TimerManager.softKeyLayer.paint(g);
        }
    }

    private static int trySaveScore(int dist) {
        return dist * 1300 >> 10;
    }

    public static void drawScore(int scoreY, int score) {
        FontRenderer.writeByte(scoreY, (byte) (score / 10000 % 10 + 48));
        FontRenderer.writeByte(scoreY + 1, (byte) (score / 1000 % 10 + 48));
        FontRenderer.writeByte(scoreY + 2, (byte) 46);
        FontRenderer.writeByte(scoreY + 3, (byte) (score / 100 % 10 + 48));
        FontRenderer.writeByte(scoreY + 4, (byte) (score / 10 % 10 + 48));
        FontRenderer.writeByte(scoreY + 5, (byte) 0);
    }

    private void paintLanes(boolean straight, Graphics g) {
        int bonusY = HEAD_SIZE;
        int arcW = 40;
        for (int i = 0; i < 6; i++) {
            int x = lanes[i][CURRENT_X];
            if (straight) {
                int currentType = characterKind(lanes[i][TYPE]);
                AnimatedSprite sprite = sprites[lanes[i][POS_X]][currentType];
                int frame = lanes[i][POS_FRAC] >> 10;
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
