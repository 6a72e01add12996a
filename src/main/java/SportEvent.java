/*
 * Shared base for the four sport events, holding their save data, loading progress, transitions,
 * in-game menu and common drawing. selectEvent sets the static saveBase and loadList for one
 * event, and createCurrent then builds that event's screen and resets its loading counters. At
 * start-up, loadSaveChunk is called repeatedly, once per event, to read or create each save file
 * into FontRenderer data blocks. Character, round and scores are then read and written in those
 * blocks and flushed to the file by writeSave. The event and mode fields are static and shared by
 * every instance, so every save access works on whichever event selectEvent last chose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for the four events. Each subclass is created here from
 * eventIndex. This class handles the per-event save files, the loading bar,
 * screen transitions, the in-game menu and the shared drawing helpers.
 */
public abstract class SportEvent implements Screen {
    /**
     * Selected event, 0 to 3; loadSaveChunk also uses it as a cursor, stepping it forward once per
     * successful call.
     */
    public static int eventIndex;
    /**
     * Instance built by createCurrent; discardCurrent drops it.
     */
    private static SportEvent current;
    /**
     * Chooses the score slot readScores uses (saveBase + 5 instead of + 4), and whether
     * getCharacter and getRound read the live save block.
     */
    private static boolean recordMode;
    /**
     * Unresolved address of the selected event's save block: + 1 holds the character, + 2 the
     * round, + 4 and + 5 the two best scores, and getSaveEnd() - 1 an extra length.
     */
    private static int saveBase;
    private static int loadList;
    /**
     * Single-element buffer reused by readScores, so each call overwrites the value the previous
     * call returned.
     */
    private static int[] scoreBuffer = new int[1];
    /**
     * Character cached from the save file, returned by getCharacter outside record mode.
     */
    private static int character;
    /**
     * Indexed by character number, so a character of 32 or more throws
     * ArrayIndexOutOfBoundsException in both lookup methods.
     */
    private static final int[] characterKinds = new int[32];
    /**
     * lastState, nextState and stateChanged are compared and updated once per tick by
     * updateStateChange and read by playTransitionSound.
     */
    protected int lastState;
    protected int nextState;
    protected boolean stateChanged;
    /**
     * One store helper per event in event order; an entry becomes null when its save file could
     * not be created.
     */
    private static RecordStoreHelper[] saveFiles = new RecordStoreHelper[4];
    /**
     * Names in the same event order as saveFiles and eventIndex.
     */
    private static final String[] saveFileNames = {
            "save_100meters.sav", "save_hammerthrow.sav",
            "save_swimming.sav", "save_tabletennis.sav"
    };
    private MenuScreen menu;
    /**
     * In-game menu phase: 0 for the list, 1 to 3 for the screens opened from it.
     */
    private int phase;
    private boolean entering;
    /**
     * Fixed point with 10 fractional bits: 102400 >> 10 is 100, which drawWipe uses as a
     * percentage.
     */
    private int transitionTimer;
    /**
     * Up to seven cached text images, filled in order by createTextImage; imageCount is the next
     * free slot.
     */
    private Image[] images = new Image[7];
    private int imageCount;
    protected int titleImageIndex;
    protected int subtitleImageIndex;
    protected int footerImageIndex;
    /**
     * loadProgress counts unfinished waitForLoad calls and loadTotal is the entry count; their
     * ratio sets the loading bar.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * Cleared by selectEvent; when set, drawLoadingBar clears the whole screen instead of only the
     * band around the bar.
     */
    protected static boolean compactLayout;
    public static SlotArray pulseSequence;

    static {
        // Pairs of a time value and a frame: frames 0, 1, 2, 3, 2, 1 at steps of 100, so the pulse
        // rises and falls back.
        pulseSequence = AnimatedSprite.createSequence(new int[]{
                0, 0,
                100, 1,
                200, 2,
                300, 3,
                400, 2,
                500, 1});
    }

    //Selects the event by index and remembers its save data and resource addresses.

    public static void selectEvent(int index, boolean inRecordMode) {
        eventIndex = index;
        recordMode = inRecordMode;
        compactLayout = false;
        // An index outside 0 to 3 still sets eventIndex and recordMode but keeps the previous
        // saveBase and loadList.
        switch (eventIndex) {
            case 0:
                saveBase = -2079916032;
                loadList = -2080112640;
                return;
            case 1:
                saveBase = -2079916024;
                loadList = -2080112613;
                return;
            case 2:
                saveBase = -2079915999;
                loadList = -2080112590;
                return;
            case 3:
                saveBase = -2079915991;
                loadList = -2080112560;
                return;
            default:
                return;
        }
    }

    /**
     * Needs selectEvent to have run; for an eventIndex outside 0 to 3 no new screen is built and
     * the previous current is reused.
     */
    public static SportEvent createCurrent() {
        //Instantiates the chosen mode and resets all loading counters before start
        switch (eventIndex) {
            case 0:
                current = new GameScreen();
                break;
            case 1:
                current = new GameScene();
                break;
            case 2:
                current = new RaceScreen();
                break;
            case 3:
                current = new TableTennisScreen();
                break;
        }
        // Everything under a fixed list is unloaded before this event's list cursor is reset, so
        // waitForLoad starts from its first entry.
        FontRenderer.unloadAll(-2080178157);
        FontRenderer.resetCursor(loadList);
        // The entry count becomes the denominator of the loading bar's fraction and percentage.
        current.loadTotal = FontRenderer.countEntries(loadList);
        current.loadProgress = 0;
        current.lastState = 0;
        current.nextState = 0;
        return current;
    }

    public static boolean isRecordMode() {
        return recordMode;
    }

    /**
     * The six image addresses here must match those released by unloadMenuImages.
     */
    public static void loadMenuImages() {
        FontRenderer.loadImage(-2146828259);
        FontRenderer.loadImage(-2146828281);
        FontRenderer.loadImage(-2146828278);
        FontRenderer.loadImage(-2146828273);
        FontRenderer.loadImage(-2146828272);
        FontRenderer.loadImage(-2146828265);
    }

    public static void unloadMenuImages() {
        FontRenderer.unload(-2146828259);
        FontRenderer.unload(-2146828281);
        FontRenderer.unload(-2146828278);
        FontRenderer.unload(-2146828273);
        FontRenderer.unload(-2146828272);
        FontRenderer.unload(-2146828265);
    }

    public static void discardCurrent() {
        // Dropping the reference before System.gc() lets the old event's objects be collected.
        current = null;
        System.gc();
    }

    /**
     * The caller repeats the call until it returns true, and each false return means one more
     * event was handled. Work starts at the current eventIndex.
     */
    public static boolean loadSaveChunk() {
        //Opens or creates one event's save file per call and loads its record into memory;
        //returns true once all events are done or saving failed
        if (MenuScreen.saveUnavailable) {
            return true;
        }
        if (eventIndex >= 4) {
            return true;
        }
        // Re-selecting sets saveBase for this index, so the reads and copies below reach this
        // event's block.
        selectEvent(eventIndex, recordMode);
        saveFiles[eventIndex] = RecordStoreHelper.open(saveFileNames[eventIndex], false);
        if (!saveFiles[eventIndex].isOpen()) {
            createSave();
        } else if (saveFiles[eventIndex].readInt(0) != 7) {
            saveFiles[eventIndex].close();
            RecordStoreHelper.deleteStore(saveFileNames[eventIndex]);
            createSave();
        } else {
            // The resolved address splits in two: the top 12 bits, shifted down by 20, select the
            // data block and the low 20 bits give the offset. For example, 0x00300010 is block 3,
            // offset 16.
            int resolved = FontRenderer.resolveAddress(saveBase);
            byte[] data = FontRenderer.dataBlocks[(resolved & -1048576) >> 20];
            int offset = resolved & 1048575;
            // Record 1 is copied straight over the in-memory save block at that offset.
            saveFiles[eventIndex].readRecord(1, data, offset);
            saveFiles[eventIndex].close();
            // The character is cached here so getCharacter can answer outside record mode.
            character = FontRenderer.readInt(FontRenderer.resolveAddress(saveBase + 1));
        }
        // createSave leaves a null entry when the store could not be opened or filled up; saving
        // is then marked unavailable for good, and the call ends true.
        if (saveFiles[eventIndex] == null) {
            MenuScreen.saveUnavailable = true;
            return true;
        }
        // Moves to the next event for the following call.
        eventIndex++;
        return false;
    }

    /**
     * Opens the store with creation allowed; if that fails, the entry is set to null for
     * loadSaveChunk to detect.
     */
    private static void createSave() {
        //Writes default save and score blocks for first run or after corruption
        saveFiles[eventIndex] = RecordStoreHelper.open(saveFileNames[eventIndex], true);
        if (saveFiles[eventIndex].isOpen()) {
            // Record 0 gets the marker that loadSaveChunk checks on the next start.
            saveFiles[eventIndex].addRecord(0);
            saveFiles[eventIndex].writeInt(0, 7);
            // Fills the save block with this event's defaults before it is written out.
            copySaveSlot(eventIndex);
            int resolved = FontRenderer.resolveAddress(saveBase);
            byte[] data = FontRenderer.dataBlocks[(resolved & -1048576) >> 20];
            int offset = resolved & 1048575;
            saveFiles[eventIndex].addRecord(1);
            // The length is the 34 bytes copied by copySaveSlot plus the extra size read from the
            // end of the block.
            saveFiles[eventIndex].writeRecord(1, data, offset, 34 + readExtraSize());
            // A full store is closed, nulled and deleted, so no partial file remains and a later
            // start recreates it from scratch.
            if (!saveFiles[eventIndex].isFull()) {
                saveFiles[eventIndex].close();
                return;
            }
            saveFiles[eventIndex].close();
            saveFiles[eventIndex] = null;
            RecordStoreHelper.deleteStore(saveFileNames[eventIndex]);
            return;
        }
        saveFiles[eventIndex] = null;
    }

    /**
     * slot chooses only the source; the destination is the current saveBase, so the matching event
     * must already be selected. Both offsets index the block chosen from dest, so source and
     * destination must lie in the same data block.
     */
    public static void copySaveSlot(int slot) {
        int src = 0;
        switch (slot) {
            case 0:
                src = FontRenderer.resolveAddress(-2079916025);
                break;
            case 1:
                src = FontRenderer.resolveAddress(-2079916000);
                break;
            case 2:
                src = FontRenderer.resolveAddress(-2079915992);
                break;
            case 3:
                src = FontRenderer.resolveAddress(-2079915978);
                break;
        }
        int dest = FontRenderer.resolveAddress(saveBase);
        byte[] data = FontRenderer.dataBlocks[(dest & -1048576) >> 20];
        int srcOffset = src & 1048575;
        int destOffset = dest & 1048575;
        // 34 bytes are copied in two runs, 26 and then 8, matching the fixed length that
        // createSave and writeSave store.
        for (int i = 0; i < 26; i++) {
            data[destOffset + i] = data[srcOffset + i];
        }
        int destTail = destOffset + 26;
        int srcTail = srcOffset + 26;
        for (int i = 0; i < 8; i++) {
            data[destTail + i] = data[srcTail + i];
        }

    }

    /**
     * Needs saveFiles[eventIndex] to be non-null, which holds only when loadSaveChunk succeeded
     * for this event. The result is true in every case.
     */
    public static boolean writeSave() {
        saveFiles[eventIndex].openExisting(saveFileNames[eventIndex]);
        int resolved = FontRenderer.resolveAddress(saveBase);
        byte[] data = FontRenderer.dataBlocks[(resolved & -1048576) >> 20];
        int offset = resolved & 1048575;
        // Overwrites record 1 with the current block, using the same length rule as createSave.
        saveFiles[eventIndex].writeRecord(1, data, offset, 34 + readExtraSize());
        saveFiles[eventIndex].close();
        return true;
    }

    // Writes the save file of every event: the name and the character are kept in all four.
    public static void writeAllSaves() {
        // selectEvent changes saveBase and loadList, so the current selection is remembered and
        // restored after the loop.
        int event = eventIndex;
        for (int i = 0; i < 4; i++) {
            selectEvent(i, recordMode);
            writeSave();
        }
        selectEvent(event, recordMode);
    }

    public static int getSaveBase() {
        return saveBase;
    }

    public static void writeName(int src) {
        //Copies the given string into each event's save record
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    FontRenderer.copyString(src, FontRenderer.resolveAddress(-2079916032), 10, true);
                    break;
                case 1:
                    FontRenderer.copyString(src, FontRenderer.resolveAddress(-2079916024), 10, true);
                    break;
                case 2:
                    FontRenderer.copyString(src, FontRenderer.resolveAddress(-2079915999), 10, true);
                    break;
                default:
                    FontRenderer.copyString(src, FontRenderer.resolveAddress(-2079915991), 10, true);
                    break;
            }
        }
    }

    public static int getCharacter() {
        // In record mode the live value at saveBase + 1 is used, which setCharacter also writes.
        if (recordMode) {
            return FontRenderer.readInt(FontRenderer.resolveAddress(saveBase + 1));
        }
        return character;
    }

    public static void setCharacter(int value) {
        //Writes the value into every event's save record
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    FontRenderer.writeInt(FontRenderer.resolveAddress(-2079916031), value);
                    break;
                case 1:
                    FontRenderer.writeInt(FontRenderer.resolveAddress(-2079916023), value);
                    break;
                case 2:
                    FontRenderer.writeInt(FontRenderer.resolveAddress(-2079915998), value);
                    break;
                default:
                    FontRenderer.writeInt(FontRenderer.resolveAddress(-2079915990), value);
                    break;
            }
        }
        character = value;
    }

    public static int getRound() {
        // Outside record mode no round is tracked, and -1 is returned.
        if (recordMode) {
            return FontRenderer.readInt(FontRenderer.resolveAddress(saveBase + 2));
        }
        return -1;
    }

    public static void setRound(int value) {
        // Outside record mode the round is ignored.
        if (recordMode) {
            FontRenderer.writeInt(FontRenderer.resolveAddress(saveBase + 2), value);
        }

    }

    private static int[] readScores() {
        // Slot 4 holds the normal best score and slot 5 the record-mode best.
        int slot = 4;
        if (recordMode) {
            slot = 4 + 1;
        }
        scoreBuffer[0] = FontRenderer.readInt(FontRenderer.resolveAddress(saveBase + slot));
        return scoreBuffer;
    }

    /**
     * Outside record mode, returns false without writing. Otherwise both best scores are tested
     * and updated, and true is returned if either improved.
     */
    protected static boolean isRecordBeaten(int newScore) {
        if (!recordMode) {
            return false;
        }
        // Clearing recordMode makes trySaveScore test and write the normal slot; it is restored
        // before the record slot is tried.
        recordMode = false;
        boolean quickPlayBest = trySaveScore(newScore);
        recordMode = true;
        // trySaveScore runs before the negated flag is tested, so the record slot is always
        // checked even when the normal slot already improved.
        if (!trySaveScore(newScore) && !quickPlayBest) {
            return false;
        }
        return true;
    }

    private static boolean trySaveScore(int newScore) {
        int[] scores = readScores();
        //Event index decides if higher or lower raw score wins that mode
        boolean better = eventIndex == 0 && newScore < scores[0];
        if (!better) {
            if (eventIndex != 1 || newScore <= scores[0]) {
                if (eventIndex == 3 && newScore > scores[0]) {
                    better = true;
                } else {
                    better = eventIndex == 2 && newScore < scores[0];
                }
            } else {
                better = true;
            }
        }
        // The new best is written to the slot that matches the current recordMode, the same slot
        // readScores read.
        if (better) {
            scores[0] = newScore;
            if (!recordMode) {
                FontRenderer.writeInt(FontRenderer.resolveAddress(saveBase + 4), scores[0]);
            } else {
                FontRenderer.writeInt(FontRenderer.resolveAddress(saveBase + 5), scores[0]);
                return true;
            }
            return true;
        }
        return false;
    }

    private static int readExtraSize() {
        // getSaveEnd() - 1 is saveBase + 6, the last int of the save block's fields.
        return FontRenderer.readInt(FontRenderer.resolveAddress(getSaveEnd() - 1));
    }

    protected static int getSaveEnd() {
        // One past the last field, saveBase + 7.
        return saveBase + 4 + 2 + 1;
    }

    /**
     * Formats the stored best score for the current mode into the text at textRef, using the
     * current event's own formatter.
     */
    public static void commitScore(int textRef) {
        int dest = FontRenderer.resolveAddress(textRef);
        int score = readScores()[0];
        switch (eventIndex) {
            case 0:
                GameScreen.writeScore(dest, score);
                return;
            case 1:
                GameScene.writeScore(dest, score);
                return;
            case 2:
                RaceScreen.formatTime(dest, score);
                return;
            case 3:
                TableTennisScreen.writeScore(dest, score);
                return;
            default:
                return;
        }
    }

    protected final boolean waitForLoad() {
        // Each call that FontRenderer.loadAndTrack reports as unfinished adds one step to the bar.
        if (FontRenderer.loadAndTrack(loadList)) {
            return true;
        }
        this.loadProgress++;
        return false;
    }

    protected final void drawLoadingBar(Graphics graphics) {
        // The bar is 90% of the screen width and 8 pixels tall, placed at 80% of the height, with
        // the percentage text one line above it.
        int barW = FontRenderer.percentWidth(90);
        int barY = FontRenderer.percentHeight(80);
        FontRenderer.setFont(6);
        graphics.setColor(657930);
        if (compactLayout) {
            graphics.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
        } else {
            graphics.fillRect(0, (barY - FontRenderer.getLineHeight()) - 1, FontRenderer.getWidth(), FontRenderer.getLineHeight() + 8 + 3);
        }
        graphics.setColor(16777215);
        graphics.fillRect((FontRenderer.getWidth() / 2) - (barW / 2), barY, barW, 8);
        graphics.setColor(16712708);
        // The fill grows in proportion: 3 of 12 entries on a 180-pixel bar gives 45 pixels.
        graphics.fillRect((FontRenderer.getWidth() / 2) - (barW / 2), barY, (this.loadProgress * barW) / this.loadTotal, 8);
        graphics.setColor(263172);
        graphics.drawRect((FontRenderer.getWidth() / 2) - (barW / 2), barY, barW, 8);
        FontRenderer.setFont(6);
        // The three percent digits are written from five bytes before a resolved text entry, and
        // that text is measured and drawn below.
        int addr = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265918)) - 5;
        // For example, 37% is written as a space, '3' and '7', and 100% as '1', '0' and '0'.
        int percent = (this.loadProgress * 100) / this.loadTotal;
        //A leading zero in the hundreds place is shown as a space
        byte hundreds = (byte) ((percent / 100) % 10);
        int hundredsChar = hundreds + 48;
        if (hundredsChar == 48) {
            hundredsChar = 32;
        }
        FontRenderer.writeByte(addr, (byte) hundredsChar);
        FontRenderer.writeByte(addr + 1, (byte) (((percent / 10) % 10) + 48));
        FontRenderer.writeByte(addr + 2, (byte) ((percent % 10) + 48));
        int text = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265919));
        int textW = FontRenderer.measureLine(text, true);
        FontRenderer.drawText(graphics, text, (FontRenderer.getWidth() / 2) - (textW / 2), barY - FontRenderer.getLineHeight(), 0, FontRenderer.lastFontIndex, textW);
    }

    protected final void resetTimer() {
        // 100 << 10, the full scale that drawWipe reads as 100%.
        this.transitionTimer = 102400;
    }

    protected final boolean isTimeUp() {
        // Each call removes frame time times 200; at a frame time of 50 that is 10000 per call, so
        // the timer ends after 11 calls.
        this.transitionTimer -= FontRenderer.getFrameTime() * 200;
        if (this.transitionTimer >= 0) {
            return false;
        }
        // The timer is clamped to 0 once it goes negative, so drawWipe never gets a negative
        // percentage.
        this.transitionTimer = 0;
        return true;
    }

    /**
     * Draws four black triangles, one per edge, each sized by transitionTimer >> 10 as a
     * percentage. At 100 the first two cover the screen, and at 0 all four collapse to lines.
     */
    protected final void drawWipe(Graphics graphics) {
        int w = FontRenderer.getWidth();
        int h = FontRenderer.getHeight();
        graphics.setColor(0);
        graphics.fillTriangle(0, h, w, h, w, h - ((h * (this.transitionTimer >> 10)) / 100));
        graphics.fillTriangle(w, h, w, 0, w - ((w * (this.transitionTimer >> 10)) / 100), 0);
        graphics.fillTriangle(w, 0, 0, 0, 0, (h * (this.transitionTimer >> 10)) / 100);
        graphics.fillTriangle(0, 0, 0, h, (w * (this.transitionTimer >> 10)) / 100, h);
    }

    /**
     * Draws a row with a 61-pixel gauge and a numeric readout on the left half and a label and
     * valueText on the right half, then returns the row height.
     */
    protected static int drawHeader(Graphics graphics, int y, int value, int maxValue, int valueText, AnimatedSprite bar) {
        FontRenderer.setFont(6);
        int rowH = FontRenderer.getLineHeight() + 7 + 2;
        int panelW = FontRenderer.getWidth();
        int half = panelW / 2;
        int labelY = y + 1;
        int barY = labelY + 7;
        graphics.setColor(0);
        graphics.fillRect(0, y, panelW, rowH);
        graphics.setColor(86397);
        graphics.fillRect(half, y, panelW - half, rowH);
        int barX = (half / 2) - 30;
        // The fill is clamped to the gauge width: a value of 120 with a maximum of 100 gives 73,
        // which is cut to 61.
        int fillW = ((value * 61) / maxValue) > 61 ? 61 : (value * 61) / maxValue;
        graphics.setColor(865648);
        graphics.fillRect(barX, labelY + 1, 61, 7);
        // The clip limits the bar sprite to the filled part; initClip restores the full clip
        // afterwards.
        FontRenderer.clipRect(graphics, FontRenderer.getClipState(), barX, labelY + 1, fillW, 7);
        bar.setLocation(barX, labelY + 1);
        bar.paint(graphics);
        FontRenderer.initClip(graphics, FontRenderer.getClipState());
        int tick = 1;
        graphics.setColor(0);
        while (tick < 3) {
            // Ticks land at barX + 20 and barX + 40, splitting the gauge into thirds.
            int tx = barX + tick + (tick * 19);
            graphics.drawLine(tx, labelY + 1 + 1, tx, (labelY + 1 + 7) - 1);
            tick++;
        }
        int speedText = FontRenderer.resolveAddress(-2080047090);
        // The readout is rebuilt only when timer 1 has run out, and the timer is restarted with
        // 500, so the number does not change every frame.
        if (TimerManager.isTimedOut(1)) {
            TimerManager.setTimeout(1, 500L);
            // Scaled to 0 to 1500 and shown as dd.dd: a value of 50 with a maximum of 100 gives
            // 750, written as "07.50", then a space and a unit string.
            int speed = (value * 1500) / maxValue;
            FontRenderer.writeByte(speedText, (byte) (((speed / 1000) % 10) + 48));
            FontRenderer.writeByte(speedText + 1, (byte) (((speed / 100) % 10) + 48));
            FontRenderer.writeByte(speedText + 2, (byte) 46);
            FontRenderer.writeByte(speedText + 3, (byte) (((speed / 10) % 10) + 48));
            FontRenderer.writeByte(speedText + 4, (byte) ((speed % 10) + 48));
            FontRenderer.writeByte(speedText + 5, (byte) 32);
            int unit = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265789));
            FontRenderer.copyString(unit, speedText + 6, 26, true);
        }
        FontRenderer.drawTextAt(graphics, speedText, (half - FontRenderer.measureLine(speedText, true)) - 1, barY, 0);
        FontRenderer.setFont(6);
        FontRenderer.drawTextAt(graphics, FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265791)), half + 1, labelY, 0);
        FontRenderer.drawTextAt(graphics, valueText, (panelW - FontRenderer.measureLine(valueText, true)) - 1, barY, 0);
        return rowH;
    }

    /**
     * Draws a centred board with a header sprite, a heading chosen by round, and one row per
     * result with place, lane, nation and result cells. A blinking banner follows when newRecord
     * is set.
     */
    protected static void drawResultTable(Graphics graphics, int[] results, int[] lanes, int[] nations, int playerRow, AnimatedSprite header, boolean newRecord, int round) {
        FontRenderer.setFont(6);
        int boardW = 175;
        int boardX = (FontRenderer.getWidth() / 2) - 88;
        // For example, 4 results with a line height of 12 give 80 + 12 + 12 + 16 + 20 = 140.
        int boardH = ((results.length * 20) + FontRenderer.getLineHeight()) + ((results.length - 1) << 2) + 16 + 20;
        //The board is centred vertically on the screen
        int boardY = (FontRenderer.getHeight() / 2) - ((boardH + 2) / 2);
        graphics.setColor(0);
        graphics.drawRect(boardX, boardY, boardW, boardH + 1);
        int innerX = boardX + 1;
        int innerY = boardY + 1;
        int innerW = boardW - 1;
        graphics.setColor(16777215);
        graphics.fillRect(innerX, innerY, innerW, 20);
        header.setLocation((FontRenderer.getWidth() / 2) - (header.getWidth() / 2), (innerY + (20 / 2)) - (header.getHeight() / 2));
        header.paint(graphics);
        int headingY = innerY + 20;
        graphics.setColor(683959);
        graphics.fillRect(innerX, headingY, innerW, FontRenderer.getLineHeight());
        // The heading entry is offset by round + 1, so the -1 that getRound returns outside record
        // mode selects the base entry.
        int heading = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265787) + round + 1);
        FontRenderer.drawTextAt(graphics, heading, (FontRenderer.getWidth() / 2) - (FontRenderer.measureLine(heading, true) / 2), headingY, 0);
        int boxY = headingY + FontRenderer.getLineHeight();
        graphics.setColor(1027512);
        graphics.fillRect(innerX, boxY, innerW, (results.length * 20) + ((results.length - 1) << 2) + 16);
        int rowY = boxY + 8;
        int row = 0;
        while (row < results.length) {
            int colX = innerX + 6;
            // Rows are 24 pixels apart: 20 pixels tall with a 4-pixel gap.
            int colY = rowY + (row * 24);
            if (row == playerRow) {
                graphics.setColor(14158619);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(colX, colY, 24, 20);
            int placeText = FontRenderer.resolveAddress(-2080047087);
            // The place is one character, '1' for the first row, so only rows 1 to 9 show a digit.
            byte place = (byte) (row + 1);
            FontRenderer.writeByte(placeText, (byte) (place + 48));
            FontRenderer.writeByte(placeText + 1, (byte) 0);
            int placeW = FontRenderer.measureLine(placeText, true);
            FontRenderer.drawTextAt(graphics, placeText, (colX + (24 / 2)) - (placeW / 2), (colY + (20 / 2)) - (FontRenderer.getLineHeight() / 2), 0);
            int laneX = colX + 24 + 1;
            graphics.setColor(683959);
            graphics.fillRect(laneX, colY, 38, 20 - 2);
            int laneDigit = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265766)) - 2;
            // Lanes are shown 1-based: lanes[row] of 0 is written as '1'.
            FontRenderer.writeByte(laneDigit, (byte) (lanes[row] + 49));
            int laneText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265767));
            FontRenderer.drawTextAt(graphics, laneText, (laneX + (38 / 2)) - (FontRenderer.measureLine(laneText, true) / 2), (colY + 9) - (FontRenderer.getLineHeight() / 2), 0);
            int nationX = (laneX + 38) + 2;
            if (row % 2 > 0) {
                graphics.setColor(8096387);
            } else {
                graphics.setColor(11449270);
            }
            graphics.fillRect(nationX, colY, 42, 20 - 2);
            // The nation name is a text entry offset by nations[row].
            int nationText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265858) + nations[row]);
            FontRenderer.drawTextAt(graphics, nationText, (nationX + (42 / 2)) - (FontRenderer.measureLine(nationText, true) / 2), (colY + 9) - (FontRenderer.getLineHeight() / 2), 0);
            int resultX = nationX + 42;
            if (row % 2 > 0) {
                graphics.setColor(12305860);
            } else {
                graphics.setColor(14211801);
            }
            graphics.fillRect(resultX, colY, 51, 20 - 2);
            int resultText = FontRenderer.resolveAddress(-2080047087);
            // Event 2 results are split into m:ss:cc: 83450 gives minute 1, 23 seconds and 450
            // left over, written as "1:23:45".
            if (eventIndex == 2) {
                int time = results[row];
                int min = time / 60000;
                int rem = time - (min * 60000);
                int sec = rem / 1000;
                int millis = rem - (sec * 1000);
                FontRenderer.writeByte(resultText, (byte) (min + 48));
                FontRenderer.writeByte(resultText + 1, (byte) 58);
                FontRenderer.writeByte(resultText + 2, (byte) (((sec / 10) % 10) + 48));
                FontRenderer.writeByte(resultText + 3, (byte) ((sec % 10) + 48));
                FontRenderer.writeByte(resultText + 4, (byte) 58);
                FontRenderer.writeByte(resultText + 5, (byte) (((millis / 100) % 10) + 48));
                FontRenderer.writeByte(resultText + 6, (byte) (((millis / 10) % 10) + 48));
                FontRenderer.writeByte(resultText + 7, (byte) 0);
            }
            // Event 0 results are shown as dd.dd from the ten-thousands down to the tens: 12345
            // becomes "12.34".
            if (eventIndex == 0) {
                FontRenderer.writeByte(resultText, (byte) (((results[row] / 10000) % 10) + 48));
                FontRenderer.writeByte(resultText + 1, (byte) (((results[row] / 1000) % 10) + 48));
                FontRenderer.writeByte(resultText + 2, (byte) 46);
                FontRenderer.writeByte(resultText + 3, (byte) (((results[row] / 100) % 10) + 48));
                FontRenderer.writeByte(resultText + 4, (byte) (((results[row] / 10) % 10) + 48));
                FontRenderer.writeByte(resultText + 5, (byte) 0);
            }
            int resultW = FontRenderer.measureLine(resultText, true);
            FontRenderer.drawTextAt(graphics, resultText, (resultX + (51 / 2)) - (resultW / 2), (colY + 9) - (FontRenderer.getLineHeight() / 2), 0);
            int rowBottom = colY + 20;
            if (row == playerRow) {
                graphics.setColor(14158619);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(innerX + 6, rowBottom - 1, 158, 1);
            row++;
        }
        if (newRecord) {
            // The banner shows only during the second half of each 1000-unit period of elapsed
            // time, so it blinks.
            if (FontRenderer.getElapsedTime() % 1000L >= 500L) {
                FontRenderer.setFont(5);
                int footerX = (FontRenderer.getWidth() / 2) - 87;
                int footerH = FontRenderer.getLineHeight() + 4;
                int footerY = (FontRenderer.getHeight() / 2) - (footerH / 2);
                graphics.setColor(15269708);
                graphics.fillRect(footerX, footerY, 174, footerH);
                int footerText = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265779));
                FontRenderer.drawTextAt(graphics, footerText, (FontRenderer.getWidth() / 2) - (FontRenderer.measureLine(footerText, true) / 2), footerY + 2, 0);
            }
        }
    }

    /**
     * With a sprite, the image row is stacked 15 pixels below the subtitle; without one, the image
     * is centred vertically.
     */
    protected final void drawCentered(Graphics graphics, AnimatedSprite sprite, int slot) {
        FontRenderer.setFont(5);
        int top;
        if (sprite != null) {
            top = drawSubtitle(graphics, sprite, null, 50) + 15;
        } else {
            top = (FontRenderer.getHeight() / 2) - (getImageHeight(slot) / 2);
        }
        drawImageRow(graphics, slot, top);
    }

    /**
     * selected is passed to drawOptions to choose which option label gets font 5 instead of font
     * 6.
     */
    protected final void drawWithButtons(Graphics graphics, AnimatedSprite sprite, int slot, boolean selected) {
        FontRenderer.setFont(5);
        if (sprite != null) {
            int top = drawImageRow(graphics, slot, drawSubtitle(graphics, sprite, null, 50));
            top += 15;
            drawOptions(graphics, selected, top);
            return;
        }
        // Without a sprite, the image is centred on the first third of the height, and the options
        // are placed a further third of the height lower, minus 10.
        int top = drawImageRow(graphics, slot, ((FontRenderer.getHeight() / 3) - (getImageHeight(slot) / 2)));
        drawOptions(graphics, selected, top + ((FontRenderer.getHeight() / 3) - 10));
    }

    /**
     * The banner is drawn beside or in place of the sprite by drawSubtitle, and the image row
     * follows 15 pixels below.
     */
    protected final void drawTwoPanels(Graphics graphics, AnimatedSprite sprite, AnimatedSprite banner, int slot) {
        int top = drawSubtitle(graphics, sprite, banner, 50);
        drawImageRow(graphics, slot, top + 15);
    }

    /**
     * Returns the bottom y of the drawn row, which callers use to stack the next element.
     */
    private int drawImageRow(Graphics graphics, int slot, int top) {
        graphics.setColor(0);
        graphics.fillRect(0, top, FontRenderer.getWidth(), Math.max(getImageHeight(slot), FontRenderer.getFontHeight(5)));
        int center = top + (getImageHeight(slot) / 2);
        if (getImageWidth(slot) > FontRenderer.getWidth()) {
            //An image wider than the screen is repeated and scrolled over time
            int xPos = (int) (((FontRenderer.getElapsedTime() * -17408L) >> 20) % getImageWidth(slot) + 15L);
            while (xPos < FontRenderer.getWidth()) {
                int imageY = center - (getImageHeight(slot) / 2);
                Image img = this.images[slot];
                if (img != null) {
                    graphics.setColor(657930);
                    graphics.fillRect(xPos, imageY, img.getWidth(), img.getHeight());
                    graphics.drawImage(img, xPos, imageY, 0);
                }
                xPos += getImageWidth(slot);
            }
        } else {
            drawImage(graphics, slot, center);
        }
        return (center + (getImageHeight(slot) / 2));
    }

    private static int drawSubtitle(Graphics graphics, AnimatedSprite sprite, AnimatedSprite banner, int startY) {
        // The band starts at y 50 and the sprite is centred at y 60. The returned y is 70 plus the
        // sprite height, and startY comes back unchanged when both are null.
        if (sprite != null) {
            int end = 20 + sprite.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 50, FontRenderer.getWidth(), end);
            sprite.setLocation((FontRenderer.getWidth() - sprite.getWidth()) / 2, 60);
            sprite.paint(graphics);
            if (banner != null) {
                // The banner overlaps the sprite, shifted right by 2% of the screen width.
                banner.setLocation(sprite.getX() + FontRenderer.percentWidth(2), sprite.getY());
                banner.paint(graphics);
            }
            startY = 60 + sprite.getHeight();
            startY += 10;
        } else if (banner != null) {
            int end = 20 + banner.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 50, FontRenderer.getWidth(), end);
            banner.setLocation((FontRenderer.getWidth() - banner.getWidth()) / 2, 60);
            banner.paint(graphics);
            startY = 60 + banner.getHeight();
            startY += 10;
        }
        return startY;
    }

    /**
     * Draws the two option labels centred at one third and two thirds of the width in a 20-pixel
     * black band. selected gives the first label font 5 and the second font 6, and the y below the
     * band is returned.
     */
    private static int drawOptions(Graphics graphics, boolean selected, int startY) {
        graphics.setColor(0);
        graphics.fillRect(0, startY, FontRenderer.getWidth(), 20);
        if (selected) {
            FontRenderer.setFont(5);
        } else {
            FontRenderer.setFont(6);
        }
        int yes = FontRenderer.resolveAddress(-2013265917);
        FontRenderer.drawTextAt(graphics, yes, (FontRenderer.getWidth() / 3) - (FontRenderer.measureLine(yes, true) / 2), (startY + (20 / 2)) - (FontRenderer.getLineHeight() / 2), 0);
        if (!selected) {
            FontRenderer.setFont(5);
        } else {
            FontRenderer.setFont(6);
        }
        int no = FontRenderer.resolveAddress(-2013265916);
        FontRenderer.drawTextAt(graphics, no, ((FontRenderer.getWidth() * 2) / 3) - (FontRenderer.measureLine(no, true) / 2), (startY + (20 / 2)) - (FontRenderer.getLineHeight() / 2), 0);
        return startY + 20;
    }

    //Renders a text entry into a small cached image and returns its slot
    protected final int createTextImage(int textRef, int font) {
        // Slots are taken in order, so no more than seven images can be made between calls to
        // reset. The box is the text width plus 8, with the text drawn at (4, 2).
        FontRenderer.setFont(5);
        int text = FontRenderer.resolveAddress(textRef);
        int boxW = FontRenderer.measureLine(text, false) + 8;
        int boxH = FontRenderer.getLineHeight();
        this.images[this.imageCount] = Image.createImage(boxW, boxH);
        Graphics g = this.images[this.imageCount].getGraphics();
        g.setColor(657930);
        g.fillRect(0, 0, boxW, boxH);
        FontRenderer.drawTextAt(g, text, 4, 2, 0);
        int slot = this.imageCount;
        this.imageCount++;
        return slot;
    }

    //Draws a cached image centred horizontally on the given y
    protected final void drawImage(Graphics graphics, int slot, int yCenter) {
        // A missing image draws nothing, and getImageHeight and getImageWidth report 0 for it.
        Image image = this.images[slot];
        if (image != null) {
            graphics.setColor(657930);
            graphics.fillRect(0, yCenter - (image.getHeight() / 2), FontRenderer.getWidth(), image.getHeight());
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on
            // (mid-width, yCenter).
            graphics.drawImage(image, FontRenderer.getWidth() / 2, yCenter, 3);
        }
    }

    private int getImageHeight(int slot) {
        Image image = this.images[slot];
        return image != null ? image.getHeight() : 0;
    }

    private int getImageWidth(int slot) {
        Image image = this.images[slot];
        return image != null ? image.getWidth() : 0;
    }

    //Builds the title, subtitle and footer images; the title text depends on the mode
    protected void initImages() {
        // Record mode uses the base text entry and the other mode uses the next one. The three
        // fields first hold text references and are then replaced by the image slots that
        // createTextImage returns.
        if (recordMode) {
            this.titleImageIndex = TimerManager.applyOffset(-2013265783);
        } else {
            this.titleImageIndex = TimerManager.applyOffset(-2013265783) + 1;
        }
        this.subtitleImageIndex = TimerManager.applyOffset(-2013265781);
        this.footerImageIndex = TimerManager.applyOffset(-2013265780);
        this.titleImageIndex = createTextImage(this.titleImageIndex, 5);
        this.subtitleImageIndex = createTextImage(this.subtitleImageIndex, 5);
        this.footerImageIndex = createTextImage(this.footerImageIndex, 5);
    }

    /**
     * For a positive max the result is in 0 to max - 1; a max of 0 throws ArithmeticException from
     * the remainder.
     */
    public static int randomInt(int max) {
        return Math.abs(FontRenderer.random.nextInt() % max);
    }

    /**
     * Averages iterations draws from a to b - 1, then clamps the average to low and high;
     * iterations must be positive. For example, draws of 12, 15 and 19 give 46 / 3 = 15.
     */
    public final int randomClamped(int a, int b, int iterations, int low, int high) {
        int sum = 0;
        for (int i = 0; i < iterations; i++) {
            sum += randomInt(b - a) + a;
        }
        int average = sum / iterations;
        if (average < low) {
            average = low;
        } else if (average > high) {
            average = high;
        }
        return average;
    }

    // ---- In-game menu ----
    // Phase 0 is the menu list; phases 1 to 3 are the screens opened from it.
    // The `entering` flag runs a phase's setup block once.

    protected final void enter() {
        // Starting in phase 0 with entering set makes the next update build the menu list.
        this.phase = 0;
        this.menu = MenuScreen.getInstance();
        this.entering = true;
    }

    // One-shot entry on first call per phase, then a polling tick.
    protected final int update() {
        // Returns 0 to stay in the menu, 1 to resume the event and -1 when quitting is confirmed.
        switch (this.phase) {
            case 0:
                if (this.entering) {
                    this.entering = false;
                    this.menu.transitioning = false;
                    this.menu.animFrame = 0;
                    this.menu.animDone = false;
                    this.menu.buildScreen(-2079981232);
                    // The second sprite of every item is set to frame eventIndex + 1, so the icons
                    // match the current event.
                    for (int i = 0; i < this.menu.itemCount; i++) {
                        this.menu.itemSlots[i][1].getSprite().setFrame(eventIndex + 1);
                    }
                    break;
                } else {
                    this.menu.readKeys();
                    int action = this.menu.updateSelection();
                    // A negative action, or choosing item 0, clears the menu and returns 1; items
                    // 1 to 3 open their phases on the next call.
                    if (action < 0) {
                        this.menu.clearNodes();
                        this.menu.selectedIndex = 0;
                        return 1;
                    } else if (action > 0) {
                        switch (this.menu.selectedIndex) {
                            case 0:

                                this.menu.clearNodes();
                                return 1;
                            case 1:
                                this.phase = 1;
                                this.entering = true;
                                break;
                            case 2:
                                this.phase = 2;
                                this.entering = true;
                                break;
                            case 3:
                                this.phase = 3;
                                this.entering = true;
                                break;
                        }
                    }
                }
                break;
            case 1:
                if (this.entering) {
                    this.entering = false;
                    // The help screen's data is patched at + 20 and + 24 with this event's title
                    // and text entries before buildScreen reads it.
                    int helpScreen = FontRenderer.resolveAddress(-2079981297);
                    int title = TimerManager.applyOffset(-2013265903) + eventIndex;
                    int text = TimerManager.applyOffset(-2013265810) + eventIndex;
                    FontRenderer.writeInt(helpScreen + 20, title);
                    FontRenderer.writeInt(helpScreen + 24, text);
                    this.menu.buildScreen(-2079981297);
                    break;
                } else {
                    this.menu.readKeys();
                    this.menu.moveSlider(this.menu.softNav);
                    if (this.menu.cancelHeld) {
                        //Cancel goes back to the menu list
                        this.phase = 0;
                        this.entering = true;
                        break;
                    }
                }
                break;
            case 2:
                if (this.entering) {
                    this.entering = false;
                    this.menu.transitioning = false;
                    this.menu.animFrame = 0;
                    this.menu.animDone = false;
                    // The current volume is stored and sound 3 is started before the volume screen
                    // is built.
                    this.menu.savedVolume = TimerManager.getVolume();
                    TimerManager.playSound(3, false);
                    this.menu.selectedIndex = 0;
                    this.menu.buildScreen(-2079981337);
                    this.menu.entering = false;
                    break;
                } else {
                    this.menu.readKeys();
                    this.menu.updateVolume();
                    // Any nextState other than 28 ends the volume screen. It is set back to 28,
                    // the sound is stopped, and the list returns with item 2 highlighted.
                    if (this.menu.nextState != 28) {
                        this.menu.nextState = 28;
                        this.phase = 0;
                        this.entering = true;
                        this.menu.selectedIndex = 2;
                        TimerManager.stopActive();
                    }
                }
                break;
            case 3:
                if (this.entering) {
                    this.menu.selectedIndex = 0;
                    this.entering = false;
                    this.menu.buildLayout();
                    // The dialog data is read in order: the layout type, then, after buildDialog,
                    // the left and right soft-key values.
                    this.menu.seekData(-2079981273);
                    this.menu.layoutType = this.menu.readDataInt();
                    this.menu.buildDialog(true);
                    int leftSoftKey = this.menu.readDataInt();
                    int rightSoftKey = this.menu.readDataInt();
                    TimerManager.setSoftKeys(leftSoftKey, rightSoftKey);
                    this.menu.selectedIndex = 0;
                    break;
                } else {
                    this.menu.readKeys();
                    this.menu.moveSelection(this.menu.navX);
                    if (this.menu.fireHeld) {
                        // Only item 1 confirms; any other choice, or cancel, returns to the list
                        // with item 3 highlighted.
                        if (this.menu.selectedIndex == 1) {
                            // Second entry confirmed: hand back -1 to the caller.
                            this.menu.clearNodes();
                            return -1;
                        }
                        this.phase = 0;
                        this.entering = true;
                        this.menu.selectedIndex = 3;
                        break;
                    } else if (this.menu.cancelHeld) {
                        this.phase = 0;
                        this.entering = true;
                        this.menu.selectedIndex = 3;
                    }
                }
                break;
        }
        return 0;
    }

    // Paints the menu screen's layers; the volume bar only in phase 2 once it is set up.
    protected final void render(Graphics graphics) {
        // Layers are painted from root to overlay, so the overlay ends up on top of the volume
        // bar.
        if (this.menu.rootNode != null) {
            this.menu.rootNode.paint(graphics);
        }
        if (this.menu.scrollNode != null) {
            this.menu.scrollNode.paint(graphics);
        }
        if (this.phase == 2 && !this.entering) {
            this.menu.paintVolumeBar(graphics);
        }
        if (this.menu.overlayNode != null) {
            this.menu.overlayNode.paint(graphics);
        }
    }

    //Looks up the table entry for the current character
    protected final int getCharacterKind() {
        // Uses getCharacter, so record mode looks up the live saved character.
        return characterKinds[getCharacter()];
    }

    protected static int characterKind(int character) {
        return characterKinds[character];
    }

    /**
     * The change takes effect at the next updateStateChange.
     */
    protected void setNextState(int state) {
        this.nextState = state;
    }

    protected final void updateStateChange() {
        // Call once per tick: stateChanged is true only on the tick where nextState differed. For
        // example, lastState 10 and nextState 20 give true and lastState 20, and the next call
        // gives false.
        if (this.nextState != this.lastState) {
            this.stateChanged = true;
            this.lastState = this.nextState;
        } else {
            this.stateChanged = false;
        }
    }

    // Persists the save, unloads the event's resources, clears the cached images and
    // switches back to the menu screen.
    protected final void reset() {
        // Relies on the current event's save file existing, as writeSave does.
        writeSave();
        FontRenderer.unloadAll(loadList);
        FontRenderer.reloadTracked();
        // Slots are cleared from the highest down, and imageCount restarts at 0, so
        // createTextImage reuses slot 0 next.
        while (--this.imageCount >= 0) {
            this.images[this.imageCount] = null;
        }
        this.imageCount = 0;
        FontRenderer.setScreen(MenuScreen.getInstance());
    }

    //On a state change, stops what states 80, 90 and 100 started and starts the entry for the new state
    protected final void playTransitionSound(boolean podium, int medalFrame) {
        // This compares the same fields that updateStateChange makes equal, so if that runs first
        // in the same tick nothing is played here.
        if (this.nextState != this.lastState) {
            if (this.lastState == 80 || this.lastState == 90 || this.lastState == 100) {
                TimerManager.stopActive();
            }
            if (this.nextState == 80) {
                // Entering state 80 plays sound 5 for a podium finish outside record mode and
                // sound 6 in every other case.
                if (podium && !recordMode) {
                    TimerManager.playSound(5, false);
                    return;
                } else {
                    TimerManager.playSound(6, false);
                    return;
                }
            } else if (this.nextState == 90) {
                TimerManager.playSound(5, false);
            } else if (this.nextState == 100) {
                // A medalFrame of 0 plays sound 7, and any other frame plays sound 4.
                if (medalFrame == 0) {
                    TimerManager.playSound(7, false);
                } else {
                    TimerManager.playSound(4, false);
                }
            }
        }
    }
}
