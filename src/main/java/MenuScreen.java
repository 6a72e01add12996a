/*
 * Runs the game's front-end menus as a state machine that advances once per frame. tick() applies
 * any pending state change, reads the keys, then runs the handler for the current numbered state,
 * and paint() draws the node trees that handler built. Each screen is described by a stream of
 * ints at a data address. buildScreen reads the layout type, builds the LayoutNode trees, and
 * leaves dataBase pointing at a table of follow-on state numbers that readCurrentSlot and
 * readDefaultSlot use on fire and cancel. Moving to a higher state number pushes the highlighted
 * index on a small stack and moving to a lower one pops it, which gives back navigation. List
 * items slide horizontally with fixed-point positions, fire and cancel are accepted only once the
 * slide has settled, and the volume setting persists in a three-record store.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only one instance exists and every screen keeps its state in these fields across ticks. A value
 * left by one screen is still visible to the next unless the state change in tick or clearNodes
 * resets it.
 */
public final class MenuScreen implements Screen {
    // Singleton
    private static MenuScreen instance;

    // State machine
    private int currentState = -1;
    /**
     * Starts above the initial currentState of -1, so the first tick treats entering state 1 as a
     * forward move: it pushes selectedIndex 0 and sets entering.
     */
    public int nextState = 1;
    /**
     * True only during the first tick after a state change. Handlers test it so they build their
     * screen and play their sound once, not every frame.
     */
    public boolean entering = true;
    /**
     * Lets the loading state start its one-second hold only once after loading completes. State 1
     * clears it before the splash chain begins.
     */
    private boolean timerStarted;

    // Input
    private int keyBits;
    /**
     * keyBits is the raw result of getPressedKeys, kept so state 25 can hand it to the name field.
     * fireHeld accepts either of two bits; 0x10000 is also the code mapKeyCode produces for 0x200.
     */
    public boolean fireHeld;
    public boolean cancelHeld;
    /**
     * navY is +1 for bit 2 and -1 for bit 1, and bit 2 wins when both are set. mapKeyCode produces
     * 2 from 0x1000 and 1 from 0x40. The volume screen subtracts navY, so -1 raises the level.
     */
    private int navY;
    /**
     * navX is -1 for bit 4 and +1 for bit 8, and bit 4 wins when both are set. Picker and grid
     * screens read it; list screens use navY.
     */
    public int navX;
    /**
     * Tests the same two bits as navY but on held rather than pressed keys, so it stays non-zero
     * while a key is down. Only moveSlider consumes it, and that method's own 150 ms timer sets
     * the repeat rate.
     */
    public int softNav;
    /**
     * Highlighted item of the current screen. A forward state change saves it on stateStack and
     * resets it to 0; a backward change restores the saved value.
     */
    public int selectedIndex;

    // Loading
    private int loadProgress;
    /**
     * loadProgress counts the ticks of the loading state that ended with some step still
     * unfinished. paint draws it as a fraction of loadTotal, which state 1 computes, so loadTotal
     * must be set before state 5 paints.
     */
    private int loadTotal;

    // Address stream
    private int dataPointer;

    // State stack (back navigation)
    private int[] stateStack = new int[8];
    /**
     * Depth of stateStack, whose eight entries hold the selectedIndex of each screen left by a
     * forward move. States 8 and 28 reset it to 0, and states 17 and 18 reset it to 1 so only the
     * bottom entry survives.
     */
    private int stackDepth;

    // Screen data
    private int dataBase;
    /**
     * dataBase is where buildScreen's read cursor stops, which is the start of the follow-on state
     * table. disabledIndices lists the items moveSelection skips and draws in the disabled frame.
     * The list is emptied on every state change, so handlers add their entries again when
     * entering.
     */
    private int[] disabledIndices = new int[8];
    private int disabledCount;
    /**
     * Read from the screen data. When true, the follow-on table has a fixed fire entry at dataBase
     * and a cancel entry at dataBase + 4, whatever item is highlighted.
     */
    private boolean resumed;

    // Layout
    public int layoutType;
    /**
     * layoutType is the first int of the screen data and picks the builder case; 9 adds a dialog
     * in overlayNode over the trees already built. rootNode spans the screen, scrollNode is twice
     * as wide and holds the sliding list items, and overlayNode is painted last.
     */
    public LayoutNode rootNode;
    public LayoutNode scrollNode;
    public LayoutNode overlayNode;

    /**
     * Has nine entries because layout 6 fills a 3×3 grid; list layouts use the first itemCount
     * entries and the dialog uses entries 0 and 1. itemNodes[0] null together with itemValues[0]
     * == -1 marks a screen with no selectable items.
     */
    private LayoutNode[] itemNodes = new LayoutNode[9];
    private LayoutNode cursorNode;
    /**
     * Text ids for layout 1's left/right picker, compacted so that disabled choices are left out.
     * clearNodes sets entry 0 to -1, which means the screen has no picker.
     */
    private int[] itemValues = new int[7];

    // Scroll animation
    public int itemCount;
    /**
     * When set, the next list layout places its items directly at their targets instead of sliding
     * them in from the right. States 12 and 21 set it after building their screens, and layouts 4,
     * 5 and 10 clear it once used.
     */
    private boolean reinit;
    /**
     * Filled by createSlot for list items so their sprites and frames can change after the tree is
     * built. Seven rows cap a list at seven items.
     */
    public LayoutNode[][] itemSlots = new LayoutNode[7][2]; // [item][0=main,1=sub]
    /**
     * Cycles 0 to 9 on a 50 ms timer to animate the highlighted item's main sprite. Every state
     * change resets it to 0.
     */
    public int animFrame;
    /**
     * These arrays hold left margins. currentX is in pixels shifted left 10 bits (fixed point),
     * targetX is in whole pixels, and speed is in currentX units per frame-time unit, scaled again
     * by 1024. clearNodes sets entry 0 of each array to -1 to mean there is no animated list.
     */
    private int[] currentX = new int[7];
    private int[] targetX = new int[7];
    private int[] speed = new int[7];

    // Grid
    private int pageIndex;
    /**
     * Character grid position. pageIndex 0 to 7 rotates which of the eight columns the three
     * visible columns show, and colIndex 0 to 2 with rowIndex 0 to 2 picks the cell. The character
     * is rowIndex * 8 + (pageIndex + colIndex) % 8.
     */
    private int rowIndex;
    private int colIndex;

    // Animation done
    public boolean animDone;
    /**
     * animDone latches true once every item reaches its target and stays true until slideItemsOut
     * or a state change clears it; handlers accept fire or cancel only after that. transitioning
     * means fire or cancel was accepted and the list is leaving, and returning tells which
     * follow-on entry to read.
     */
    public boolean transitioning;
    private boolean returning;

    // Dialog
    private LayoutNode nameField;

    // Scrolling text
    private LayoutNode sliderNode;
    /**
     * Measured by layout 3. textHeight is the text's height, viewHeight is the scroll box minus
     * its top and bottom padding, and sliderStep is one line of font 6. Scrolling happens only
     * while textHeight exceeds viewHeight.
     */
    private int textHeight;
    private int viewHeight;
    private int sliderStep;
    private LayoutNode upArrow;
    private LayoutNode downArrow;
    /**
     * Volume captured on entering state 14 and restored if the screen is cancelled.
     */
    public int savedVolume;

    // Volume bar and background
    private LayoutNode barNode;
    /**
     * bgColor fills the screen before the trees are painted. Event screens index colorTable by
     * selectedIndex, so the selection must stay within its four entries.
     */
    private int bgColor;
    private int[] colorTable = {0x8837, 0x7668, 0x56A9C, 0xFFA600};

    // Event pointer
    private LayoutNode labelNode;
    /**
     * Set by the layouts that show a label sprite, an event pointer or the two best-score rows.
     * clearNodes nulls them, and state 23 checks pointerNode for null before using it.
     */
    private LayoutNode pointerNode;
    private LayoutNode quickBest;
    private LayoutNode championshipBest;
    /**
     * Step counter for state 27, which spreads the game start over three ticks.
     */
    private int subStep;

    // Feature flags
    private boolean splashEnabled = false;
    /**
     * Set when the settings store could not be created. The loading state then goes to state 22,
     * which requests exit.
     */
    public static boolean saveUnavailable;
    /**
     * Static so the store handle outlives the screens. After loading it is kept closed, and
     * updateVolume reopens it when a volume is confirmed.
     */
    private static RecordStoreHelper saveFile;
    private boolean upsellEnabled;
    private String upsellUrl;
    private static boolean demoEnabled;
    private String demoUrl;

    /**
     * Private so that getInstance is the only way to obtain the screen.
     */
    private MenuScreen() {}

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Rewrites platform key codes into the bit layout readKeys tests; for example 0x200 becomes
     * 0x10000, which counts as fire. State 25 is excluded so the name field receives the codes
     * unchanged, and codes not listed pass through.
     */
    public final int mapKeyCode(int keyCode) {
        if (currentState != 25) {
            switch (keyCode) {
                case 0x40: keyCode = 1; break;
                case 0x100: keyCode = 4; break;
                case 0x200: keyCode = 0x10000; break;
                case 0x400: keyCode = 8; break;
                case 0x1000: keyCode = 2; break;
            }
        }
        return keyCode;
    }

    /**
     * Does nothing per event, because input is polled once per tick by readKeys.
     */
    public final void onKeyEvent(int keyCode, boolean pressed) {
    }

    /**
     * Turns the current key state into the fields the state handlers read: the fire and cancel
     * flags, and -1/0/+1 directions on two axes plus the held-key axis.
     */
    public final void readKeys() {
        keyBits = FontRenderer.getPressedKeys();
        fireHeld = (keyBits & 0x200000) != 0 || (keyBits & 0x10000) != 0;
        cancelHeld = (keyBits & 0x400000) != 0 || (keyBits & 0x800000) != 0;

        navY = 0;
        if ((keyBits & 2) != 0) {
            navY = 1;
        } else if ((keyBits & 1) != 0) {
            navY = -1;
        }

        navX = 0;
        if ((keyBits & 4) != 0) {
            navX = -1;
        } else if ((keyBits & 8) != 0) {
            navX = 1;
        }

        softNav = 0;
        if ((FontRenderer.getHeldKeys() & 2) != 0) {
            softNav = 1;
        } else if ((FontRenderer.getHeldKeys() & 1) != 0) {
            softNav = -1;
        }
    }

    /**
     * Pauses TimerManager while the screen is hidden.
     */
    public final void onHide() {
        TimerManager.setPaused(true);
    }

    /**
     * Unpauses TimerManager and calls resetInput before input is read again.
     */
    public final void onShow() {
        TimerManager.setPaused(false);
        FontRenderer.resetInput();
    }

    // === STATE MACHINE ===

    public final void tick() {
        // A changed state number is treated as navigation depth: a lower number pops the saved
        // selection, and a higher one pushes the current selection and starts at 0. For example,
        // going from 8 to 9 with item 1 highlighted pushes 1, and returning from 9 to 8 restores
        // it.
        if (nextState != currentState) {
            // Push/pop state
            if (nextState < currentState) {
                selectedIndex = popState();
            } else {
                stateStack[stackDepth++] = selectedIndex;
                selectedIndex = 0;
            }

            // Per-screen flags are reset so the new handler starts with its slide-in pending, no
            // accepted action and no disabled items.
            disabledCount = 0;
            transitioning = false;
            animFrame = 0;
            animDone = false;
            entering = true;
            currentState = nextState;
        } else {
            entering = false;
        }

        // Read after the state switch so a handler's first tick already sees this frame's keys.
        readKeys();

        String appProperty;
        switch (currentState) {
            case 1:
                if (entering) {
                    // Runs once: loads /data.bin into resource slot 1 and reads the feature
                    // properties before any screen is built.
                    FontRenderer.loadResource(1, "/data.bin");
                    splashEnabled = false;
                    if (FontRenderer.getAppPropertyOr("Allow-Samsung-Splash", "false").compareTo("true") == 0) {
                        splashEnabled = true;
                    }

                    upsellEnabled = false;
                    // The URL is captured inside the condition, and the && keeps it from being
                    // read when the flag is not "true".
                    if (FontRenderer.getAppPropertyOr("Glu-Upsell-Enabled", "false").compareTo("true") == 0
                            && !(appProperty = FontRenderer.getAppPropertyOr("Glu-Upsell-Url", "")).equals("")) {
                        upsellUrl = appProperty;
                        upsellEnabled = true;
                    }

                    demoEnabled = false;
                    if (FontRenderer.getAppPropertyOr("Glu-Demo-Enabled", "false").compareTo("true") == 0
                            && !(appProperty = FontRenderer.getAppPropertyOr("Glu-Demo-Url", "")).equals("")) {
                        demoUrl = appProperty;
                        demoEnabled = true;
                    }
                }

                // State 1 repeats each tick until both calls return true. Because of the &&, the
                // second load is not called in a tick where the first returns false.
                if (FontRenderer.loadAndTrack(-2080178176) && FontRenderer.loadAndTrack(-2080178162)) {
                    // Denominator for the loading bar: the entry count less one, plus 18 fixed
                    // steps. A count of 10 gives 27.
                    loadTotal = FontRenderer.countEntries(-2080178157) - 1 + 13 + 4 + 1;

                    FontRenderer.loadFontSlot(-2146828287, -2080309248, 5);
                    FontRenderer.loadFontSlot(-2146828286, -2080243712, 6);
                    FontRenderer.setFont(6);

                    timerStarted = false;
                    selectedIndex = 0;
                    bgColor = 0x0A0A0A;

                    if (TimerManager.softKeyLayer == null) {
                        TimerManager.initSoftKeys();
                    }

                    // Language selection comes next. Since 6 is higher than 1, the transition
                    // pushes the selection.
                    nextState = 6;
                }
                break;
            case 2:
                // States 2 to 5 chain the splash screens. State 2 goes to 3, or straight to 4
                // depending on the splash flag; 3 and 4 lead on; and 5 is the loading screen,
                // which has no image.
                if (splashEnabled) {
                    showSplash(-2146828285, -2080178165, 3);
                } else {
                    showSplash(-2146828285, -2080178168, 4);
                }
                break;
            case 3:
                showSplash(-2146828283, -2080178168, 4);
                break;
            case 4:
                showSplash(-2146828284, -2080178159, 5);
                break;
            case 5:
                showSplash(-1, -1, -1);
                break;
            case 6:
                // Language picker: left/right moves the choice, and fire stores it in
                // TimerManager.language, sets the string offset and loads the matching string
                // table into resource slot 2 before moving to state 7.
                if (entering) {
                    buildScreen(-2079981568);
                }
                moveSelection(navX);
                if (fireHeld) {
                    TimerManager.language = selectedIndex;
                    switch (selectedIndex) {
                        case 0:
                            TimerManager.offset = -2013265920;
                            FontRenderer.loadResource(2, "/strings_en.bin");
                            break;
                        case 1:
                            TimerManager.offset = -2013265920;
                            FontRenderer.loadResource(2, "/strings_fr.bin");
                            break;
                        case 2:
                            TimerManager.offset = -2013265920;
                            FontRenderer.loadResource(2, "/strings_it.bin");
                            break;
                        case 3:
                            TimerManager.offset = -2013265920;
                            FontRenderer.loadResource(2, "/strings_ge.bin");
                            break;
                        case 4:
                            TimerManager.offset = -2013265920;
                            FontRenderer.loadResource(2, "/strings_sp.bin");
                            break;
                    }
                    // Copies the version string's bytes into the freshly loaded string data,
                    // starting six bytes before the resolved address of the entry after the one
                    // applyOffset selects. The write length is the string's character count.
                    FontRenderer.writeBytes(
                        FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265813) + 1) - 6,
                        TimerManager.midletVersion.getBytes(),
                        TimerManager.midletVersion.length(),
                        false
                    );
                    nextState = 7;
                }
                break;
            case 7:
                // Two-choice screen. Choosing index 1 turns sound on, which later makes a stored
                // volume of 0 default to 5; then the splash chain starts. Moving to the lower
                // state 2 pops the stack.
                if (entering) {
                    buildScreen(-2079981557);
                }
                moveSelection(navX);
                if (fireHeld) {
                    TimerManager.enabled = (selectedIndex == 1);
                    nextState = 2;
                }
                break;
            case 8:
                if (entering) {
                    // Main menu entry. The stack is emptied so back navigation restarts here. Item
                    // 2 stays enabled only if some event in championship mode reports a round
                    // other than -1.
                    stackDepth = 0;
                    int eventCount = 0;
                    for (int index = 0; index < 4; index++) {
                        SportEvent.selectEvent(index, true);
                        if (SportEvent.getRound() != -1) {
                            eventCount = 1;
                            break;
                        }
                    }
                    // With the demo enabled, the scan result is dropped and the next check also
                    // skips disabling item 2.
                    if (demoEnabled) {
                        eventCount = 0;
                    }

                    if (eventCount == 0 && !demoEnabled) {
                        pushDisabled(2);
                    }

                    // Each of the four flag combinations has its own screen description and
                    // follow-on table.
                    if (!upsellEnabled && !demoEnabled) {
                        buildScreen(-2079981549);
                    } else if (upsellEnabled && !demoEnabled) {
                        buildScreen(-2079981527);
                    } else if (upsellEnabled && demoEnabled) {
                        buildScreen(-2079981503);
                    } else if (!upsellEnabled && demoEnabled) {
                        buildScreen(-2079981481);
                    }

                    bgColor = 0x0A0A0A;
                    TimerManager.playSound(0, false);
                }

                // Once the leave animation finishes, a fire picks the highlighted item's entry in
                // the follow-on table and a cancel picks the default entry.
                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    // On a vertical move the sprite resources are swapped: the highlighted item
                    // gets one main/sub pair, other enabled items get another, and disabled items
                    // keep theirs. The main frame is read first and restored after setSprite so
                    // the animation frame carries over.
                    if (navY != 0) {
                        for (int index = 0; index < itemCount; index++) {
                            int frameIndex = itemSlots[index][0].getSprite().getCurrentFrame();
                            if (index == selectedIndex) {
                                itemSlots[index][0].setSprite(-2146828277);
                                itemSlots[index][0].getSprite().setFrame(frameIndex);
                                itemSlots[index][1].setSprite(-2146828280);
                            } else if (!isDisabled(index)) {
                                itemSlots[index][0].setSprite(-2146828278);
                                itemSlots[index][0].getSprite().setFrame(frameIndex);
                                itemSlots[index][1].setSprite(-2146828281);
                            }
                        }
                    }
                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            animDone = true;
                        }
                    }
                }
                break;
            case 9:
                if (entering) {
                    // Events whose championship round is -1 are disabled. A highlighted index that
                    // lands on one is moved up, and since the loop runs upward, a run of disabled
                    // events is skipped in a single pass.
                    for (int index = 0; index < 4; index++) {
                        SportEvent.selectEvent(index, true);
                        if (SportEvent.getRound() == -1) {
                            pushDisabled(index);
                            if (selectedIndex == index) {
                                selectedIndex++;
                            }
                        }
                    }
                    // Writes the event's quick-mode score into one text buffer and its
                    // championship score into the other. These are the buffers that layout 5's two
                    // best-score rows display, so they are filled before the screen is built.
                    SportEvent.selectEvent(selectedIndex, false);
                    FontRenderer.clearText(FontRenderer.resolveAddress(-2080047090));
                    SportEvent.commitScore(-2080047090);

                    SportEvent.selectEvent(selectedIndex, true);
                    FontRenderer.clearText(FontRenderer.resolveAddress(-2080047088));
                    SportEvent.commitScore(-2080047088);

                    buildScreen(-2079981437);
                    TimerManager.playSound(1, false);
                }

                // Refreshed every tick so the score rows follow the highlighted event.
                SportEvent.selectEvent(selectedIndex, false);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047090));
                SportEvent.commitScore(-2080047090);

                SportEvent.selectEvent(selectedIndex, true);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047088));
                SportEvent.commitScore(-2080047088);

                // Index 3 hides both best-score rows.
                if (selectedIndex == 3) {
                    quickBest.setVisible(false);
                    championshipBest.setVisible(false);
                } else {
                    quickBest.setVisible(true);
                    championshipBest.setVisible(true);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            // Fire leaves with championship mode selected for the chosen event.
                            SportEvent.selectEvent(selectedIndex, true);
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    // The background, label frame, pointer sprite and item frames all follow the
                    // highlighted event. updateItemColors gets offset index + 1, so with index 2
                    // the highlighted item cycles frames 30 to 39 and the others show 30.
                    bgColor = colorTable[selectedIndex];
                    labelNode.getSprite().setFrame(selectedIndex + 1);
                    // Pointer sprite ids are consecutive, one per event index.
                    pointerNode.setSprite(selectedIndex - 2146828269);
                    updateItemColors(selectedIndex + 1, selectedIndex);
                    for (int index = 0; index < itemCount; index++) {
                        itemSlots[index][1].getSprite().setFrame(selectedIndex + 1);
                    }
                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 10:
                // Same layout and behaviour as state 9, but the scores are refreshed before the
                // entering branch and fire leaves with quick mode selected.
                SportEvent.selectEvent(selectedIndex, false);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047090));
                SportEvent.commitScore(-2080047090);

                SportEvent.selectEvent(selectedIndex, true);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047088));
                SportEvent.commitScore(-2080047088);

                if (entering) {
                    // Demo builds use a separate screen description.
                    if (demoEnabled) {
                        buildScreen(-2079981411);
                    } else {
                        buildScreen(-2079981424);
                    }
                    TimerManager.playSound(2, false);
                }

                // Relaid out every tick because the score texts above are rewritten every frame.
                rootNode.relayout();
                if (selectedIndex == 3) {
                    quickBest.setVisible(false);
                    championshipBest.setVisible(false);
                } else {
                    quickBest.setVisible(true);
                    championshipBest.setVisible(true);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            SportEvent.selectEvent(selectedIndex, false);
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    bgColor = colorTable[selectedIndex];
                    labelNode.getSprite().setFrame(selectedIndex + 1);
                    pointerNode.setSprite(selectedIndex - 2146828269);
                    updateItemColors(selectedIndex + 1, selectedIndex);
                    for (int index = 0; index < itemCount; index++) {
                        itemSlots[index][1].getSprite().setFrame(selectedIndex + 1);
                    }
                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 11:
                // Championship variant. After fire, the chosen event's round is checked: if it is
                // not -1 the next state is 12 instead of the follow-on entry.
                SportEvent.selectEvent(selectedIndex, false);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047090));
                SportEvent.commitScore(-2080047090);

                SportEvent.selectEvent(selectedIndex, true);
                FontRenderer.clearText(FontRenderer.resolveAddress(-2080047088));
                SportEvent.commitScore(-2080047088);

                if (entering) {
                    buildScreen(-2079981400);
                    TimerManager.playSound(1, false);
                }

                rootNode.relayout();
                if (selectedIndex == 3) {
                    quickBest.setVisible(false);
                    championshipBest.setVisible(false);
                } else {
                    quickBest.setVisible(true);
                    championshipBest.setVisible(true);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            SportEvent.selectEvent(selectedIndex, true);
                            int aux = SportEvent.getRound();
                            if (aux == -1) {
                                nextState = readCurrentSlot();
                            } else {
                                nextState = 12;
                            }
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    bgColor = colorTable[selectedIndex];
                    labelNode.getSprite().setFrame(selectedIndex + 1);
                    pointerNode.setSprite(selectedIndex - 2146828269);
                    updateItemColors(selectedIndex + 1, selectedIndex);
                    for (int index = 0; index < itemCount; index++) {
                        itemSlots[index][1].getSprite().setFrame(selectedIndex + 1);
                    }
                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            // When the event has a round in progress, the items stay put: animDone
                            // is set without sliding, so the next tick moves straight to state 12.
                            SportEvent.selectEvent(selectedIndex, true);
                            int aux = SportEvent.getRound();
                            if (aux == -1) {
                                slideItemsOut();
                            } else {
                                animDone = true;
                            }
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 12:
                // reinit is set so the next list layout appears in place without sliding in.
                if (entering) {
                    buildScreen(-2079981387);
                    reinit = true;
                }
                moveSelection(navX);

                if (fireHeld) {
                    // Index 1 sets the round to -1, reads the follow-on entry, pops the stack here
                    // and writes the save. tick pops once more if the new state number is lower
                    // than 12.
                    if (selectedIndex == 1) {
                        SportEvent.setRound(-1);
                        nextState = readCurrentSlot();
                        selectedIndex = popState();
                        SportEvent.writeSave();
                    } else {
                        nextState = readCurrentSlot();
                    }
                } else if (cancelHeld) {
                    // Cancel goes to the default entry without any animation, since this screen
                    // has no slide-out.
                    nextState = readDefaultSlot();
                }
                break;
            case 13:
                // Plain list screen whose items use frame offset 0.
                if (entering) {
                    buildScreen(-2079981351);
                    TimerManager.playSound(3, false);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    updateItemColors(0, selectedIndex);

                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 14:
                // Volume screen; all its logic is in updateVolume.
                updateVolume();
                break;
            case 15:
                if (entering) {
                    buildScreen(-2079981326);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    updateItemColors(0, selectedIndex);

                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            // Confirming index 1 calls copySaveSlot and writes the save for each
                            // of the four events in championship mode, before the list slides out.
                            if (selectedIndex == 1) {
                                for (int index = 0; index < 4; index++) {
                                    SportEvent.selectEvent(index, true);
                                    SportEvent.copySaveSlot(index);
                                    SportEvent.writeSave();
                                }
                            }
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 17:
                if (entering) {
                    // Quick-mode score table. Each event's score goes into its own buffer, four
                    // consecutive ids that layout 10's score column also uses. The stack keeps
                    // only its bottom entry.
                    stackDepth = 1;
                    for (int index = 0; index < 4; index++) {
                        SportEvent.selectEvent(index, false);
                        SportEvent.commitScore(index - 2080047089);
                    }
                    selectedIndex = 0;
                    buildScreen(-2079981375);
                    TimerManager.playSound(3, false);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    updateItemColors(0, selectedIndex);

                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 18:
                if (entering) {
                    // Championship counterpart of state 17, filling the same four buffers from
                    // championship mode.
                    stackDepth = 1;
                    for (int index = 0; index < 4; index++) {
                        SportEvent.selectEvent(index, true);
                        SportEvent.commitScore(index - 2080047089);
                    }
                    selectedIndex = 0;
                    buildScreen(-2079981363);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else {
                            nextState = readDefaultSlot();
                        }
                    }
                } else {
                    moveSelection(navY);
                    updateItemColors(0, selectedIndex);

                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            // Fire on index 1 leaves without a slide-out: animDone is still true,
                            // so the next tick reads the follow-on entry at once.
                            if (selectedIndex != 1) {
                                slideItemsOut();
                            }
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 19:
                if (entering) {
                    buildScreen(-2079981313);
                    TimerManager.playSound(3, false);
                }
                moveSelection(navY);
                // Index 0 is a general entry and index k is event k - 1. So the label, pointer and
                // item frames use the index directly, not index + 1 as the event screens do.
                labelNode.getSprite().setFrame(selectedIndex);

                if (selectedIndex == 0) {
                    pointerNode.setSprite(-2146828270);
                } else {
                    // For index k the pointer uses the sprite of event k - 1.
                    pointerNode.setSprite(selectedIndex - 1 - 2146828269);
                }
                updateItemColors(selectedIndex, selectedIndex);
                for (int index = 0; index < itemCount; index++) {
                    itemSlots[index][1].getSprite().setFrame(selectedIndex);
                }

                if (fireHeld) {
                    // Writes the chosen title and body text ids at byte offset 20 into the screen
                    // data that state 23 builds from, so that screen shows the choice. Index 0
                    // uses the base ids, and index k uses the base plus k - 1.
                    int addr = FontRenderer.resolveAddress(-2079981297) + 20;
                    int title = TimerManager.applyOffset(-2013265899);
                    int text = TimerManager.applyOffset(-2013265812);
                    if (selectedIndex > 0) {
                        title = TimerManager.applyOffset(-2013265903) + selectedIndex - 1;
                        text = TimerManager.applyOffset(-2013265810) + selectedIndex - 1;
                    }
                    FontRenderer.writeInt(addr, title);
                    FontRenderer.writeInt(addr + 4, text);
                    // This is -1 for the general entry, which makes state 23 show the default
                    // pointer.
                    SportEvent.eventIndex = selectedIndex - 1;
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 20:
                if (entering) {
                    buildScreen(-2079981285);
                    TimerManager.playSound(3, false);
                }
                // Scroll-only text screen; cancel is its only exit.
                moveSlider(softNav);
                if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 21:
                // Confirmation screen. It calls stopActive on entry and sets reinit so the next
                // list appears in place.
                if (entering) {
                    buildScreen(-2079981273);
                    reinit = true;
                    TimerManager.stopActive();
                }
                moveSelection(navX);

                if (fireHeld) {
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 22:
                // Repeats every tick until the platform ends the application.
                TimerManager.stopActive();
                FontRenderer.requestExit();
                break;
            case 23:
                if (entering) {
                    buildScreen(-2079981297);
                }
                // pointerNode stays null when the built layout did not create one.
                if (pointerNode != null) {
                    if (SportEvent.eventIndex == -1) {
                        pointerNode.setSprite(-2146828270);
                    } else {
                        pointerNode.setSprite(SportEvent.eventIndex - 2146828269);
                    }
                }
                moveSlider(softNav);
                if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 24:
                if (entering) {
                    buildScreen(-2079981261);
                }

                if (transitioning) {
                    animateItems();
                    if (animDone) {
                        if (returning) {
                            nextState = readCurrentSlot();
                        } else if (SportEvent.isRecordMode()) {
                            nextState = 11;
                        } else {
                            nextState = 10;
                        }
                    }
                } else {
                    moveSelection(navY);
                    updateItemColors(SportEvent.eventIndex + 1, selectedIndex);
                    for (int index = 0; index < itemCount; index++) {
                        itemSlots[index][1].getSprite().setFrame(SportEvent.eventIndex + 1);
                    }
                    if (animDone) {
                        if (fireHeld) {
                            transitioning = true;
                            returning = true;
                            slideItemsOut();
                        } else if (cancelHeld) {
                            transitioning = true;
                            returning = false;
                            slideItemsOut();
                        }
                    }
                }
                break;
            case 25:
                if (entering) {
                    // Seeds the edit buffer that layout 2's input field edits, copying from the
                    // saved-name address with a limit of 10, before the screen is built.
                    FontRenderer.copyString(
                        FontRenderer.resolveAddress(SportEvent.getSaveBase()),
                        FontRenderer.resolveAddress(-2080047090),
                        10,
                        true
                    );
                    buildScreen(-2079981248);
                }

                // Receives the raw key bits, since mapKeyCode leaves codes unchanged in this
                // state.
                nameField.updateCursor(keyBits);
                // Fire stores the edited name and writes all saves. Both exits drop the field
                // reference.
                if (fireHeld) {
                    SportEvent.writeName(FontRenderer.resolveAddress(-2080047090));
                    SportEvent.writeAllSaves();
                    nameField = null;
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nameField = null;
                    nextState = readDefaultSlot();
                }
                break;
            case 26:
                if (entering) {
                    // Starts from the stored character, which layout 6 converts into row, page and
                    // column.
                    selectedIndex = SportEvent.getCharacter();
                    buildScreen(-2079981240);
                }

                boolean pageChanged = false;
                if (navY != 0) {
                    // Rows wrap around: from row 0, a navY of -1 gives (0 - 1 + 3) % 3 = 2.
                    rowIndex = (rowIndex + navY + 3) % 3;
                } else if (navX < 0) {
                    colIndex--;
                    if (colIndex < 0) {
                        pageIndex--;
                        colIndex = 0;
                        pageChanged = true;
                        if (pageIndex < 0) {
                            pageIndex = 7;
                        }
                    }
                } else if (navX > 0) {
                    colIndex++;
                    if (colIndex >= 3) {
                        pageIndex++;
                        colIndex = 2;
                        pageChanged = true;
                        if (pageIndex >= 8) {
                            pageIndex = 0;
                        }
                    }
                }

                // Only a page change redraws the grid. Each cell shows frame row * 8 + (page +
                // col) % 8, so page 7, row 1, col 2 shows frame 9.
                if (pageChanged) {
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            LayoutNode node = itemNodes[row * 3 + col];
                            int frame = (pageIndex + col) % 8;
                            node.getSprite().setFrame((row << 3) + frame);
                        }
                    }
                }

                // The name text for the highlighted character is recomputed and relaid out every
                // tick.
                int column = (pageIndex + colIndex) % 8;
                cursorNode.setText(TimerManager.applyOffset(-2013265890) + (rowIndex << 3) + column);
                rootNode.relayout();

                if (fireHeld) {
                    // The stored character uses the same formula; for example row 2, page 6,
                    // column 1 gives 16 + 7 = 23.
                    int selectedColumn = (pageIndex + colIndex) % 8;
                    SportEvent.setCharacter((rowIndex << 3) + selectedColumn);
                    SportEvent.writeAllSaves();
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 27:
                // Start the game over several frames
                if (entering) {
                    TimerManager.stopActive();
                    subStep = 0;
                }
                // Each step runs in its own tick: the soft keys are cleared, then the menu trees
                // are released, then the game screen is installed and state 28 is queued for when
                // this screen runs again.
                switch (subStep) {
                    case 0:
                        TimerManager.setSoftKeys(-1, -1);
                        subStep++;
                        break;
                    case 1:
                        clearNodes();
                        subStep++;
                        break;
                    case 2:
                        FontRenderer.setScreen(SportEvent.createCurrent());
                        nextState = 28;
                        break;
                }
                break;
            case 28:
                // Runs once control is back. It drops the game, frees the menu nodes and empties
                // the stack so tick's pop yields 0, then returns to the main menu, or to state 32
                // when the demo is enabled.
                SportEvent.discardCurrent();
                clearNodes();
                stackDepth = 0;
                if (demoEnabled) {
                    nextState = 32;
                } else {
                    nextState = 8;
                }
                break;
            case 29:
                // Hands the URL to the platform and returns to the main menu.
                FontRenderer.platformRequest(upsellUrl);
                nextState = 8;
                break;
            case 30:
                FontRenderer.platformRequest(demoUrl);
                nextState = 8;
                break;
            case 31:
                if (entering) {
                    // Simple screens whose only actions are the two follow-on entries.
                    buildScreen(-2079981461);
                }
                if (fireHeld) {
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            case 32:
                if (entering) {
                    buildScreen(-2079981449);
                }
                if (fireHeld) {
                    nextState = readCurrentSlot();
                } else if (cancelHeld) {
                    nextState = readDefaultSlot();
                }
                break;
            default:
                break;
        }
        // Runs at the end of every tick, whatever the state.
        TimerManager.resumePending();
    }

    /**
     * Shared handler for states 2 to 5; a splashImage of -1 means no image. On entry a 3 s timeout
     * starts on timer 0, so the wait overlaps loading. Ordinary splashes leave for followingState
     * once loadList is loaded and either fire or the timeout arrives, while state 5 runs the
     * staged loading below.
     */
    private void showSplash(int splashImage, int loadList, int followingState) {
        if (entering) {
            buildLayout();
            if (splashImage != -1) {
                LayoutNode node = LayoutNode.newOverlay(rootNode, 0);
                node = LayoutNode.newSprite(node, splashImage);
            }
            bgColor = 0xFAFAFA;
            TimerManager.setTimeout(0, 3000L);
        }

        if (currentState == 5) {
            // Load tracking is switched on once, with 40 slots marked free as -1.
            if (FontRenderer.loadedIds == null) {
                FontRenderer.trackLoads = true;
                FontRenderer.loadedIds = new int[40];
                for (int index = 0; index < FontRenderer.loadedIds.length; index++) {
                    FontRenderer.loadedIds[index] = -1;
                }
            }

            boolean loaded = false;
            // The steps run in order, and each tick stops at the first one that returns false and
            // adds one to loadProgress. The settings store is opened only once, after the earlier
            // steps succeed.
            if (TimerManager.addPlayer()) {
                if (SportEvent.loadSaveChunk()) {
                    if (saveFile == null) {
                        // A store that fails to open is created fresh with default values.
                        saveFile = RecordStoreHelper.open("menu.sav", false);
                        if (!saveFile.isOpen()) {
                            createSaveFile();
                        } else if (saveFile.readInt(0) != 7) {
                            saveFile.close();
                            RecordStoreHelper.deleteStore("menu.sav");
                            createSaveFile();
                        } else {
                            int volume = saveFile.readInt(1);

                            // With sound on, a stored 0 is raised to 5. With sound off, the volume
                            // is forced to 0 whatever is stored.
                            if (TimerManager.enabled) {
                                if (volume == 0) {
                                    volume = 5;
                                }
                                TimerManager.setVolume(volume);
                            } else {
                                TimerManager.setVolume(0);
                            }

                            // Record 2 is read and its value discarded.
                            saveFile.readInt(2);
                            saveFile.close();
                        }

                        // saveFile is null only when createSaveFile could not open the store or
                        // found it full.
                        if (saveFile == null) {
                            saveUnavailable = true;
                        }
                    }

                    // Loading counts as finished only when this last tracked load also returns
                    // true.
                    if (FontRenderer.loadAndTrack(-2080178157)) {
                        loaded = true;
                    } else {
                        loadProgress++;
                    }
                } else {
                    loadProgress++;
                }
            } else {
                loadProgress++;
            }

            if (loaded) {
                // After loading, the first tick starts a one-second timer; a later tick leaves
                // once it runs out or fire is pressed.
                if (!timerStarted) {
                    timerStarted = true;
                    TimerManager.setTimeout(0, 1000L);
                } else if (TimerManager.isTimedOut(0) || fireHeld) {
                    if (splashImage != -1) {
                        FontRenderer.unload(splashImage);
                    }
                    // Without a settings store the application exits. Otherwise tracking is
                    // switched off and the main menu follows.
                    if (saveUnavailable) {
                        nextState = 22;
                    } else {
                        clearNodes();
                        FontRenderer.trackLoads = false;
                        FontRenderer.loadedCount = 0;
                        nextState = 8;
                    }
                }
            }
        } else if (FontRenderer.loadAndTrack(loadList)) {
            // The timeout here is the 3 s one set on entry, so a slow load lengthens the splash
            // but a fast one does not shorten it.
            if (fireHeld || TimerManager.isTimedOut(0)) {
                FontRenderer.unload(splashImage);
                nextState = followingState;
            }
        }

        // Soft keys are cleared on every splash tick.
        TimerManager.setSoftKeys(-1, -1);
    }

    /**
     * Up/down changes the volume in steps of one within 0 to 10 and applies it at once; reaching 0
     * also turns sound off. Fire writes the level to record 1 of the store, and cancel restores
     * the level from entry.
     */
    public final void updateVolume() {
        int level;
        if (entering) {
            savedVolume = TimerManager.getVolume();
            buildScreen(-2079981337);
        }

        if (transitioning) {
            animateItems();
            if (animDone) {
                if (returning) {
                    int volume = TimerManager.getVolume();
                    // Reopens the store that was closed after loading; if it cannot be opened, the
                    // value is not saved.
                    saveFile.openExisting("menu.sav");
                    if (saveFile.isOpen()) {
                        saveFile.writeInt(1, volume);
                        saveFile.close();
                    }
                    nextState = readCurrentSlot();
                } else {
                    TimerManager.setVolume(savedVolume);
                    // Restoring a saved 0 also turns sound off again, because moving the level may
                    // have turned it on.
                    if (savedVolume == 0) {
                        TimerManager.enabled = false;
                        TimerManager.stopActive();
                    }
                    nextState = readDefaultSlot();
                }
            }
        } else {
            // navY is subtracted, so -1 raises the level. From 10 the level would reach 11 and is
            // clamped to 10; from 1 with navY 1 it reaches 0, which disables sound and stops
            // playback.
            level = TimerManager.getVolume() - navY;
            if (level <= 0) {
                level = 0;
                TimerManager.enabled = false;
                TimerManager.stopActive();
            } else {
                if (level > 10) {
                    level = 10;
                }
                TimerManager.enabled = true;
            }

            TimerManager.setVolume(level);
            // Only an actual move plays feedback. It then rewrites the two-digit level text that
            // layout 8's text node shows and invalidates the tree so it repaints.
            if (navY != 0) {
                TimerManager.playSound(3, false);
                int addr = FontRenderer.resolveAddress(-2080047085);
                FontRenderer.clearText(addr);
                FontRenderer.writeDecimal(addr, level, 2, true);
                rootNode.invalidate();
            }

            // Direction 0 keeps the selection but still runs the slide-in animation.
            moveSelection(0);
            updateItemColors(0, selectedIndex);
            if (animDone) {
                if (fireHeld) {
                    transitioning = true;
                    returning = true;
                    slideItemsOut();
                } else if (cancelHeld) {
                    transitioning = true;
                    returning = false;
                    slideItemsOut();
                }
            }
        }
    }

    // === STATE STACK ===

    private int popState() {
        // Pops the saved selection, or returns 0 when the stack is empty.
        return stackDepth > 0 ? stateStack[--stackDepth] : 0;
    }

    // === ADDRESS STREAM NAVIGATION ===

    private int readCurrentSlot() {
        // The follow-on table holds one 4-byte state number per item, so with selectedIndex 2 the
        // entry is at dataBase + 8.
        if (resumed) {
            return FontRenderer.readInt(dataBase);
        } else {
            return FontRenderer.readInt(dataBase + (selectedIndex << 2));
        }
    }

    private int readDefaultSlot() {
        if (resumed) {
            return FontRenderer.readInt(dataBase + 4);
        } else {
            // The cancel entry follows the item entries, at dataBase + 4 * itemCount, which is +12
            // for three items. A screen with no selectable items keeps the cancel entry at
            // dataBase.
            return FontRenderer.readInt(dataBase + ((itemNodes[0] == null && itemValues[0] == -1 ? 0 : itemCount) << 2));
        }
    }

    private void pushDisabled(int index) {
        // Entries accumulate until the next state change clears the count, and the array has room
        // for eight.
        disabledIndices[disabledCount++] = index;
    }

    private boolean isDisabled(int index) {
        // Linear scan, which is cheap because the list is never longer than eight entries.
        for (int i = 0; i < disabledCount; i++) {
            if (index == disabledIndices[i]) {
                return true;
            }
        }
        return false;
    }

    // === GENERIC MENU HANDLER ===

    public final void moveSelection(int direction) {
        // Wraps around the item count: with four items, index 0 and direction -1 give 3. Disabled
        // items are passed over in the same direction. itemCount must be positive and at least one
        // item enabled for the loop to end.
        int count = itemCount;

        do {
            selectedIndex = (selectedIndex + direction + count) % count;
        } while (isDisabled(selectedIndex));

        refreshItems(selectedIndex);
        animateItems();
    }

    /**
     * Scrolls the text by one line per 150 ms while a soft direction is held, but only when the
     * text is taller than the view.
     */
    public final void moveSlider(int dir) {
        if (dir == 0) {
            return;
        }

        if (viewHeight < textHeight && TimerManager.isTimedOut(7)) {
            TimerManager.setTimeout(7, 150L);
            // A positive dir moves the content up by one line height.
            boolean scrolled = sliderNode.scrollBy(0, -dir * sliderStep);

            // After a move, only one arrow stays visible, chosen by whether the scroll offset is
            // positive. When scrollBy reports no move, both arrows are shown.
            if (scrolled) {
                if (sliderNode.getScrollY() > 0) {
                    upArrow.setVisible(true);
                    downArrow.setVisible(false);
                } else {
                    upArrow.setVisible(false);
                    downArrow.setVisible(true);
                }
            } else {
                upArrow.setVisible(true);
                downArrow.setVisible(true);
            }
        }
    }

    /**
     * Generic form of the list handler that many states inline. It returns 1 when the leave
     * animation ends after fire, -1 after cancel, and 0 otherwise. States 27 and 28 colour items
     * by the current event, and states 24 and up also set every sub sprite to that event's frame.
     */
    public final int updateSelection() {
        if (transitioning) {
            animateItems();
            if (animDone) {
                if (returning) {
                    nextState = readCurrentSlot();
                    return 1;
                }

                nextState = readDefaultSlot();
                return -1;
            }
        } else {
            moveSelection(navY);
            if (currentState != 28 && currentState != 27) {
                updateItemColors(0, selectedIndex);
            } else {
                updateItemColors(SportEvent.eventIndex + 1, selectedIndex);
            }

            if (currentState >= 24) {
                for (int index = 0; index < itemCount; index++) {
                    itemSlots[index][1].getSprite().setFrame(SportEvent.eventIndex + 1);
                }
            }

            if (animDone) {
                if (fireHeld) {
                    transitioning = true;
                    returning = true;
                    slideItemsOut();
                } else if (cancelHeld) {
                    transitioning = true;
                    returning = false;
                    slideItemsOut();
                }
            }
        }
        return 0;
    }

    // === LAYOUT BUILDER HELPERS ===

    public final void buildLayout() {
        // Releases the old trees first. scrollNode is twice the screen width, leaving room for
        // items whose left margin starts them past the right edge.
        clearNodes();
        scrollNode = LayoutNode.newSized(0, 0, FontRenderer.getWidth() * 2, FontRenderer.getHeight());
        rootNode = LayoutNode.newSized(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
    }

    public final void clearNodes() {
        // Drops every node reference and resets the -1 sentinels in itemValues and the position
        // arrays, so refreshItems and animateItems treat the screen as empty.
        int index;
        rootNode = null;
        overlayNode = null;

        for (index = 0; index < itemNodes.length; index++) {
            itemNodes[index] = null;
        }

        cursorNode = null;
        itemValues[0] = -1;
        sliderNode = null;

        for (index = 0; index < itemSlots.length; index++) {
            for (int j = 0; j < itemSlots[index].length; j++) {
                itemSlots[index][j] = null;
            }
        }

        currentX[0] = -1;
        targetX[0] = -1;
        speed[0] = -1;

        pointerNode = null;
        quickBest = null;
        championshipBest = null;
        labelNode = null;

        // Free memory before the next screen is built
        System.gc();
        // Short pause after the collection request; an interrupted sleep is ignored.
        try { Thread.sleep(50); } catch (Exception e) {}
    }

    /**
     * Screen data format: the layout type, the layout's own fields in the order its case reads
     * them, two soft key ids, the resumed flag, then the follow-on state table. Each case must
     * read exactly its fields, even ones it ignores, or every later read falls out of step.
     */
    public final void buildScreen(int addr) {
        seekData(addr);
        layoutType = readDataInt();

        // A dialog keeps the current trees and only adds overlayNode.
        if (layoutType != 9) {
            buildLayout();
        }

        switch (layoutType) {
            case 0: {
                // Titled list. It has an optional header slot and second slot, each skipped when
                // its id is -1; a heading text, or in states 13 and 19 a label sprite; then
                // itemCount items that slide in from the right.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                if (currentState != 28 && currentState != 27) {
                    pointerNode = LayoutNode.newSprite(container, -2146828270);
                }

                LayoutNode vboxInner = LayoutNode.newVerticalStack(container, true);
                int sprite = readDataInt();
                int headerLabel = TimerManager.applyOffset(readDataInt());
                if (sprite != -1) {
                    createSlot(vboxInner, 0, -2146828278,
                            sprite, -2146828281, 0, headerLabel, null);
                }

                int id = readDataInt();
                int labelId = TimerManager.applyOffset(readDataInt());
                if (id != -1) {
                    createSlot(vboxInner, 0, -2146828273,
                            0, -2146828272, 0, labelId, null);
                }

                LayoutNode.newFilled(vboxInner);

                if (currentState != 19 && currentState != 13) {
                    LayoutNode t = LayoutNode.newText(vboxInner, TimerManager.applyOffset(readDataInt()), 0x10);
                    t.setTextStyle(6);
                } else {
                    labelNode = LayoutNode.newSprite(vboxInner, -2146828271);
                    if (currentState == 19) {
                        labelNode.getSprite().setFrame(selectedIndex);
                    }
                    // The heading id is still consumed so the later reads stay aligned.
                    readDataInt();
                }

                LayoutNode.newFilled(vboxInner);
                itemCount = readDataInt();

                for (int index = 0; index < itemCount; index++) {
                    // Start offsets grow toward the first item: with three items, item 0 starts at
                    // 130% of the width, item 1 at 120% and item 2 at 110%, each shifted into
                    // fixed point. refreshItems later gives the highlighted item a target of 0.
                    currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                    targetX[index] = FontRenderer.percentWidth(12);
                    speed[index] = 600000;

                    labelId = TimerManager.applyOffset(readDataInt());
                    LayoutNode item = createSlot(vboxInner, currentX[index] >> 10,
                            -2146828273, 0, -2146828272, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                LayoutNode.newFixed(vboxInner, 1, 0x10);
                break;
            }

            case 1: {
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                int titleId;
                // State 6 takes its ids as stored, while all other states map them through
                // applyOffset.
                if (currentState != 6) {
                    titleId = TimerManager.applyOffset(readDataInt());
                } else {
                    titleId = readDataInt();
                }

                LayoutNode.newSprite(container, -2146828270);
                LayoutNode column = LayoutNode.newVerticalStack(container, true);
                LayoutNode.newFilled(column);
                LayoutNode title = LayoutNode.newText(column, titleId, LayoutNode.WRAPMODE | 0x10);
                title.setTextStyle(6);
                LayoutNode.newFilled(column);
                LayoutNode row = LayoutNode.newHorizontalStack(column, false);
                itemCount = readDataInt();

                if (itemCount != 0) {
                    int counter = 0;
                    // Disabled choices consume their entry but are not stored, so itemValues holds
                    // only the enabled choices, in order.
                    for (int index = 0; index < itemCount; index++) {
                        if (isDisabled(index)) {
                            readDataInt();
                        } else {
                            if (currentState != 6) {
                                itemValues[counter] = TimerManager.applyOffset(readDataInt());
                            } else {
                                itemValues[counter] = readDataInt();
                            }
                            counter++;
                        }
                    }

                    LayoutNode.newFilled(row);
                    // The left and right arrows appear only when there is more than one choice.
                    if (itemCount > 1) {
                        LayoutNode left = LayoutNode.newSprite(row, -2146828274);
                        left.getSprite().setFrame(2);
                    }

                    // Shows the highlighted choice; refreshItems swaps this text as the selection
                    // moves.
                    cursorNode = LayoutNode.newText(row, itemValues[selectedIndex], 0x10);
                    cursorNode.setMargins(0, 7, 1, 1);
                    cursorNode.setTextStyle(6);

                    if (itemCount > 1) {
                        LayoutNode right = LayoutNode.newSprite(row, -2146828274);
                        right.getSprite().setFrame(3);
                    }

                    LayoutNode.newFilled(row);
                }

                LayoutNode.newFilled(column);
                break;
            }
            case 2: {
                // Name entry. It shows a mode header chosen by record mode, the current event's
                // slot with frame (eventIndex + 1) * 10, a prompt read from the data, and an input
                // field bound to the edit buffer that state 25 fills.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                pointerNode = LayoutNode.newSprite(container, SportEvent.eventIndex - 2146828269);
                LayoutNode vboxInner = LayoutNode.newVerticalStack(container, true);
                if (SportEvent.isRecordMode()) {
                    createSlot(vboxInner, 0, -2146828278, 1, -2146828281, 0,
                            TimerManager.applyOffset(-2013265911), null);
                } else {
                    createSlot(vboxInner, 0, -2146828278, 0, -2146828281, 0,
                            TimerManager.applyOffset(-2013265912), null);
                }

                createSlot(vboxInner, 0, -2146828273, (SportEvent.eventIndex + 1) * 10,
                        -2146828272, SportEvent.eventIndex + 1,
                        TimerManager.applyOffset(-2013265903) + SportEvent.eventIndex, null);
                LayoutNode.newFilled(vboxInner);

                LayoutNode t = LayoutNode.newText(vboxInner, TimerManager.applyOffset(readDataInt()), 0x10);
                t.setTextStyle(6);
                LayoutNode.newFilled(vboxInner);

                nameField = LayoutNode.newInputField(vboxInner, 6, -2080047090, 9, 59);
                nameField.setCursor(0xFFFFFF, 300);

                t = LayoutNode.newText(vboxInner, TimerManager.applyOffset(-2013265892), 0x10);
                t.setTextStyle(6);
                LayoutNode.newFilled(vboxInner);
                break;
            }

            case 3: {
                // Scrolling text panel. States 20, 27 and 28 skip the heading text but still
                // consume its id, and states 27 and 28 also frame the scroll box with a border.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                if (currentState != 28 && currentState != 27) {
                    pointerNode = LayoutNode.newSprite(container, -2146828270);
                }

                LayoutNode vboxInner = LayoutNode.newVerticalStack(container, true);
                int id = readDataInt();
                int labelId = TimerManager.applyOffset(readDataInt());
                if (id != -1) {
                    createSlot(vboxInner, 0, -2146828278,
                            id, -2146828281, 0, labelId, null);
                }

                id = readDataInt();
                labelId = TimerManager.applyOffset(readDataInt());
                if (id != -1) {
                    createSlot(vboxInner, 0, -2146828273, 0,
                            -2146828272, 0, labelId, null);
                }

                LayoutNode t;
                if (currentState != 28 && currentState != 27 && currentState != 20) {
                    t = LayoutNode.newText(vboxInner, TimerManager.applyOffset(readDataInt()), 0x10);
                    t.setTextStyle(6);
                    t.setMargins(0, 0, FontRenderer.percentHeight(1), FontRenderer.percentHeight(1));
                } else {
                    readDataInt();
                }

                // The up arrow starts hidden and the down arrow visible; both are hidden below if
                // the text fits.
                upArrow = LayoutNode.newSprite(LayoutNode.newHorizontalStack(vboxInner, false), -2146828274);
                upArrow.getSprite().setFrame(0);
                upArrow.setVisible(false);
                LayoutNode sliderParent = LayoutNode.newFilled(vboxInner);
                sliderParent.setMargins(FontRenderer.percentWidth(1), FontRenderer.percentWidth(1), 0, 0);

                if (currentState != 28 && currentState != 27) {
                    sliderNode = LayoutNode.newScrollBox(sliderParent, true);
                } else {
                    LayoutNode border = LayoutNode.newNinePatch(sliderParent, -2146828265);
                    sliderNode = LayoutNode.newScrollBox(border, true);
                }
                sliderNode.setWeighted(true);
                int padding = FontRenderer.percentHeight(5);
                sliderNode.setMargins(FontRenderer.percentWidth(5), FontRenderer.percentWidth(5), padding, padding);
                int textId = TimerManager.applyOffset(readDataInt());
                // The flag picks one of two combinations of text mode and alignment.
                if (readDataInt() != 0) {
                    t = LayoutNode.newText(sliderNode, textId, LayoutNode.WRAPMODE | 0x10);
                    t.setAlignment(17);
                } else {
                    t = LayoutNode.newText(sliderNode, textId, LayoutNode.WRAPMODE);
                    t.setAlignment(20);
                }

                t.setTextStyle(6);
                downArrow = LayoutNode.newSprite(LayoutNode.newHorizontalStack(vboxInner, false), -2146828274);
                downArrow.getSprite().setFrame(1);
                downArrow.setVisible(true);
                // Laid out before measuring, because the heights come from the finished layout.
                rootNode.relayout();

                textHeight = t.getOuterHeight();
                viewHeight = sliderNode.getOuterHeight() - padding * 2;
                sliderStep = FontRenderer.getFontHeight(6);

                // Trim the text area so it shows whole lines only
                if (FontRenderer.positiveMod(sliderNode.getOuterHeight(), sliderStep) != 0) {
                    // Example: with a 12-pixel line and 100 pixels inside the padding, aligned is
                    // 96, so 4 pixels move into the bottom margin.
                    int outer = sliderNode.getOuterHeight() - padding * 2;
                    int aligned = outer / sliderStep * sliderStep;
                    sliderNode.setMarginBottom(padding + (outer - aligned));
                    rootNode.relayout();
                }

                // Text that fits needs no arrows.
                if (textHeight <= viewHeight) {
                    upArrow.setVisible(false);
                    downArrow.setVisible(false);
                }
                break;
            }
            case 4: {
                // Main-menu list. A backdrop sprite, whose id is read from the data, sits in
                // rootNode and the items live in scrollNode. The highlighted item targets 0 and
                // the others 12% of the width; disabled items use a third sprite pair and frame 0.
                LayoutNode decorator = LayoutNode.newOverlay(rootNode, 0);
                LayoutNode.newSprite(decorator, readDataInt());
                LayoutNode column = LayoutNode.newVerticalStack(scrollNode, true);
                LayoutNode.newFilled(column);
                itemCount = readDataInt();

                for (int index = 0; index < itemCount; index++) {
                    if (index == selectedIndex) {
                        targetX[index] = FontRenderer.percentWidth(0);
                    } else {
                        targetX[index] = FontRenderer.percentWidth(12);
                    }

                    // With reinit set, items appear at their targets. Otherwise they start off to
                    // the right at the standard start speed.
                    if (reinit) {
                        currentX[index] = targetX[index] << 10;
                    } else {
                        currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                        speed[index] = 600000;
                    }

                    int id = -2146828278;
                    int frame = readDataInt();
                    int colorSprite = -2146828281;
                    if (index == selectedIndex) {
                        id = -2146828277;
                        colorSprite = -2146828280;
                    } else if (isDisabled(index)) {
                        id = -2146828276;
                        frame = 0;
                        colorSprite = -2146828279;
                    }

                    int labelId = TimerManager.applyOffset(readDataInt());
                    LayoutNode item = createSlot(column, currentX[index] >> 10,
                            id, frame, colorSprite, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                reinit = false;
                LayoutNode.newFixed(column, 1, 0x10);
                break;
            }
            case 5: {
                // Event list with a details column: a panel slot, the event label sprite and two
                // best-score rows whose values come from the two score buffers. Item sprite ids
                // and frames come from the data, and disabled items show frame 50, as in
                // updateItemColors.
                pointerNode = LayoutNode.newSprite(rootNode, selectedIndex - 2146828269);
                LayoutNode column = LayoutNode.newVerticalStack(scrollNode, true);

                LayoutNode row = LayoutNode.newHorizontalStack(column, true);
                LayoutNode details = LayoutNode.newVerticalStack(row, false);
                details.setAlignment(16);
                LayoutNode.newFilled(row);

                LayoutNode.newHorizontalStack(column, false);
                bgColor = colorTable[selectedIndex];
                int panel = readDataInt();
                int panelText = readDataInt();
                int labelId = TimerManager.applyOffset(readDataInt());
                createSlot(details, 0, panel, panelText,
                        -2146828281, 0, labelId, null);

                LayoutNode.newFilled(details);
                labelNode = LayoutNode.newSprite(details, -2146828271);
                labelNode.getSprite().setFrame(selectedIndex + 1);
                labelNode.setMarginTop(-14);
                labelNode.setMarginBottom(-13);
                LayoutNode.newFilled(details);

                // Font 6 is set first so getLineHeight sizes the score rows for that font.
                FontRenderer.setFont(6);
                quickBest = LayoutNode.newButton(details,
                        FontRenderer.getWidth(), FontRenderer.getLineHeight(), 0x0A0A0A);
                LayoutNode quickRow = LayoutNode.newHorizontalStack(quickBest, true);
                LayoutNode quickLabel = LayoutNode.newText(quickRow, TimerManager.applyOffset(-2013265823), 0x10);
                quickLabel.setTextStyle(6);
                quickLabel.setMarginLeft(2);
                LayoutNode.newFilled(quickRow);
                quickLabel = LayoutNode.newText(quickRow, -2080047090, 0x10);
                quickLabel.setTextStyle(6);
                quickLabel.setMarginRight(4);
                LayoutNode.newFilled(details);

                championshipBest = LayoutNode.newButton(details,
                        FontRenderer.getWidth(), FontRenderer.getLineHeight(), 0x0A0A0A);
                LayoutNode championshipRow = LayoutNode.newHorizontalStack(championshipBest, true);
                LayoutNode championshipLabel = LayoutNode.newText(championshipRow, TimerManager.applyOffset(-2013265822), 0x10);
                championshipLabel.setTextStyle(6);
                championshipLabel.setMarginLeft(2);
                LayoutNode.newFilled(championshipRow);
                championshipLabel = LayoutNode.newText(championshipRow, -2080047088, 0x10);
                championshipLabel.setTextStyle(6);
                championshipLabel.setMarginRight(4);
                LayoutNode.newFilled(details);

                itemCount = readDataInt();
                for (int index = 0; index < itemCount; index++) {
                    if (index == selectedIndex) {
                        targetX[index] = FontRenderer.percentWidth(0);
                    } else {
                        targetX[index] = FontRenderer.percentWidth(12);
                    }

                    if (reinit) {
                        currentX[index] = targetX[index] << 10;
                    } else {
                        currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                        speed[index] = 600000;
                    }

                    int id = readDataInt();
                    int frame = readDataInt();
                    labelId = TimerManager.applyOffset(readDataInt());
                    if (isDisabled(index)) {
                        frame = 50;
                    }

                    LayoutNode item = createSlot(column, currentX[index] >> 10,
                            id, frame, -2146828272, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                reinit = false;
                LayoutNode.newFixed(column, 1, 0x10);
                break;
            }
            case 6: {
                // Character picker: a 3×3 window onto an 8-column grid, with arrows on both sides
                // and the character's name below.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                pointerNode = LayoutNode.newSprite(container, SportEvent.eventIndex - 2146828269);
                LayoutNode vboxInner = LayoutNode.newVerticalStack(container, true);
                if (SportEvent.isRecordMode()) {
                    createSlot(vboxInner, 0, -2146828278, 1, -2146828281, 0,
                            TimerManager.applyOffset(-2013265911), null);
                } else {
                    createSlot(vboxInner, 0, -2146828278, 0, -2146828281, 0,
                            TimerManager.applyOffset(-2013265912), null);
                }

                createSlot(vboxInner, 0, -2146828273, (SportEvent.eventIndex + 1) * 10,
                        -2146828272, SportEvent.eventIndex + 1,
                        TimerManager.applyOffset(-2013265903) + SportEvent.eventIndex, null);
                LayoutNode.newFilled(vboxInner);

                LayoutNode t = LayoutNode.newText(vboxInner, TimerManager.applyOffset(readDataInt()), 0x10);
                t.setTextStyle(6);
                LayoutNode.newFilled(vboxInner);

                LayoutNode picker = LayoutNode.newHorizontalStack(vboxInner, false);
                LayoutNode.newFilled(picker);
                LayoutNode arrow = LayoutNode.newSprite(picker, -2146828274);
                arrow.getSprite().setFrame(2);
                LayoutNode.newFilled(picker);

                LayoutNode grid = LayoutNode.newVerticalStack(picker, false);
                rowIndex = SportEvent.getCharacter() / 8;
                colIndex = SportEvent.getCharacter() % 8;
                pageIndex = 0;

                // A stored column of 3 or more is reached by rotating the page so it sits in the
                // right-hand visible column. Character 13 is row 1, column 5, which gives page 3
                // and colIndex 2, and cell (1, 2) then shows frame 8 + 2 + 3 = 13.
                if (colIndex >= 3) {
                    pageIndex = colIndex + 1 - 3;
                    colIndex = 2;
                }

                // No modulo is needed here, because page plus column never exceeds 7 after the
                // adjustment above.
                for (int row = 0; row < 3; row++) {
                    LayoutNode gridRow = LayoutNode.newHorizontalStack(grid, false);
                    for (int col = 0; col < 3; col++) {
                        LayoutNode sprite = LayoutNode.newSprite(gridRow, -2146828259);
                        sprite.getSprite().setFrame((row << 3) + col + pageIndex);
                        sprite.setMargins(3, 3, 3, 3);
                        itemNodes[row * 3 + col] = sprite;
                    }
                }

                LayoutNode.newFilled(picker);
                arrow = LayoutNode.newSprite(picker, -2146828274);
                arrow.getSprite().setFrame(3);
                LayoutNode.newFilled(picker);

                LayoutNode.newFilled(vboxInner);
                LayoutNode nameRow = LayoutNode.newHorizontalStack(vboxInner, false);
                cursorNode = LayoutNode.newText(nameRow,
                        TimerManager.applyOffset(-2013265890) + (rowIndex << 3) + pageIndex + colIndex, 0);
                cursorNode.setTextStyle(6);

                LayoutNode.newFilled(vboxInner);
                LayoutNode.newFilled(vboxInner);
                break;
            }
            case 7: {
                // Profile screen: the mode header, the current event's slot, the stored
                // character's sprite and name text, and the saved name, followed by a sliding
                // list.
                LayoutNode bar = LayoutNode.newOverlay(rootNode, 3);
                pointerNode = LayoutNode.newSprite(bar, SportEvent.eventIndex - 2146828269);
                LayoutNode column = LayoutNode.newVerticalStack(bar, true);
                if (SportEvent.isRecordMode()) {
                    createSlot(column, 0, -2146828278, 1, -2146828281, 0,
                            TimerManager.applyOffset(-2013265911), null);
                } else {
                    createSlot(column, 0, -2146828278, 0, -2146828281, 0,
                            TimerManager.applyOffset(-2013265912), null);
                }

                createSlot(column, 0, -2146828273, (SportEvent.eventIndex + 1) * 10,
                        -2146828272, SportEvent.eventIndex + 1,
                        TimerManager.applyOffset(-2013265903) + SportEvent.eventIndex, null);
                int character = SportEvent.getCharacter();
                int name = SportEvent.getSaveBase();

                LayoutNode row = LayoutNode.newHorizontalStack(column, true);
                LayoutNode info = LayoutNode.newVerticalStack(row, true);
                LayoutNode.newFilled(info);

                LayoutNode avatarBox = LayoutNode.newHorizontalStack(info, false);
                LayoutNode.newFilled(avatarBox);
                LayoutNode avatar = LayoutNode.newSprite(avatarBox, -2146828259);
                avatar.getSprite().setFrame(character);
                LayoutNode.newFilled(avatarBox);

                LayoutNode avatarName = LayoutNode.newText(avatarBox, TimerManager.applyOffset(-2013265890) + character, 0);
                avatarName.setTextStyle(6);
                LayoutNode.newFilled(avatarBox);
                LayoutNode.newFilled(info);

                LayoutNode nameBox = LayoutNode.newHorizontalStack(info, false);
                LayoutNode.newFilled(nameBox);
                LayoutNode nameLabel = LayoutNode.newText(nameBox, TimerManager.applyOffset(-2013265826), 0);
                nameLabel.setTextStyle(6);
                LayoutNode.newFilled(nameBox);
                LayoutNode nameText = LayoutNode.newText(nameBox, name, 0);
                nameText.setTextStyle(6);
                LayoutNode.newFilled(nameBox);
                LayoutNode.newFilled(info);

                LayoutNode.newFilled(column);
                itemCount = readDataInt();

                for (int index = 0; index < itemCount; index++) {
                    currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                    targetX[index] = FontRenderer.percentWidth(12);
                    speed[index] = 600000;

                    int labelId = TimerManager.applyOffset(readDataInt());
                    LayoutNode item = createSlot(column, currentX[index] >> 10,
                            -2146828273, 0, -2146828272, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                LayoutNode.newFixed(column, 1, 0x10);
                break;
            }
            case 8: {
                // Volume screen: optional header slots, then an up arrow, a filled barNode that
                // paintVolumeBar draws into, a down arrow, and the level written as two digits
                // into its text buffer, followed by the list.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                LayoutNode.newSprite(container, -2146828270);
                LayoutNode column = LayoutNode.newVerticalStack(container, true);

                int sprite = readDataInt();
                int labelId = TimerManager.applyOffset(readDataInt());
                if (sprite != -1) {
                    createSlot(column, 0, -2146828278,
                            sprite, -2146828281, 0, labelId, null);
                }

                sprite = readDataInt();
                labelId = TimerManager.applyOffset(readDataInt());
                if (sprite != -1) {
                    createSlot(column, 0, -2146828273, 0,
                            -2146828272, 0, labelId, null);
                }

                upArrow = LayoutNode.newSprite(column, -2146828274);
                upArrow.getSprite().setFrame(0);
                barNode = LayoutNode.newFilled(column);
                downArrow = LayoutNode.newSprite(column, -2146828274);
                downArrow.getSprite().setFrame(1);

                LayoutNode row = LayoutNode.newHorizontalStack(column, false);
                LayoutNode.newFilled(row);
                int volume = TimerManager.getVolume();
                int volumeText = FontRenderer.resolveAddress(-2080047085);
                FontRenderer.clearText(volumeText);
                FontRenderer.writeDecimal(volumeText, volume, 2, true);

                cursorNode = LayoutNode.newText(row, -2080047085, 0);
                cursorNode.setTextStyle(6);

                LayoutNode title = LayoutNode.newText(row, TimerManager.applyOffset(-2080047084), 0);
                title.setTextStyle(6);
                LayoutNode.newFilled(row);

                itemCount = readDataInt();

                for (int index = 0; index < itemCount; index++) {
                    currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                    targetX[index] = FontRenderer.percentWidth(12);
                    speed[index] = 600000;

                    labelId = TimerManager.applyOffset(readDataInt());
                    LayoutNode item = createSlot(column, currentX[index] >> 10,
                            -2146828273, 0, -2146828272, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                LayoutNode.newFixed(column, 1, 0x10);
                break;
            }
            case 9:
                buildDialog(true);
                break;

            case 10: {
                // Score table with event names in one column and each event's score in the other,
                // the scores written to four consecutive buffers.
                LayoutNode container = LayoutNode.newOverlay(rootNode, 3);
                LayoutNode.newSprite(container, -2146828270);

                LayoutNode column = LayoutNode.newVerticalStack(container, true);
                int id = readDataInt();
                int labelId = TimerManager.applyOffset(readDataInt());
                if (id != -1) {
                    createSlot(column, 0, -2146828278,
                            id, -2146828281, 0, labelId, null);
                }

                id = readDataInt();
                labelId = TimerManager.applyOffset(readDataInt());
                if (id != -1) {
                    createSlot(column, 0, -2146828273, 0,
                            -2146828272, 0, labelId, null);
                }

                LayoutNode.newFilled(column);

                LayoutNode bordered = LayoutNode.newNinePatch(column, -2146828265);
                LayoutNode content = LayoutNode.newVerticalStack(bordered, true);
                content.setMargins(0, 0, 14, 14);

                LayoutNode t = LayoutNode.newText(content, TimerManager.applyOffset(readDataInt()), 0x10);
                t.setTextStyle(6);

                LayoutNode table = LayoutNode.newHorizontalStack(content, false);
                LayoutNode.newFilled(table);
                LayoutNode namesColumn = LayoutNode.newVerticalStack(table, false);

                LayoutNode.newFilled(table);
                LayoutNode.newFilled(table);
                LayoutNode scoresColumn = LayoutNode.newVerticalStack(table, false);
                LayoutNode.newFilled(table);

                // Championship scores are used only in state 18; every other state shows
                // quick-mode scores.
                boolean championship = (currentState == 18);
                for (int index = 0; index < 4; index++) {
                    LayoutNode label = LayoutNode.newText(namesColumn,
                            TimerManager.applyOffset(-2013265903) + index, 0);
                    label.setAlignment(4);
                    label.setTextStyle(6);

                    SportEvent.selectEvent(index, championship);
                    SportEvent.commitScore(index - 2080047089);

                    label = LayoutNode.newText(scoresColumn,
                            index - 2080047089, 0);
                    label.setAlignment(8);
                    label.setTextStyle(6);
                }

                LayoutNode.newFilled(column);
                itemCount = readDataInt();

                for (int index = 0; index < itemCount; index++) {
                    if (index == selectedIndex) {
                        targetX[index] = FontRenderer.percentWidth(0);
                    } else {
                        targetX[index] = FontRenderer.percentWidth(12);
                    }

                    if (reinit) {
                        currentX[index] = targetX[index] << 10;
                    } else {
                        currentX[index] = FontRenderer.percentWidth(100 + (itemCount - index) * 10) << 10;
                        speed[index] = 600000;
                    }

                    labelId = TimerManager.applyOffset(readDataInt());
                    LayoutNode item = createSlot(column, currentX[index] >> 10,
                            -2146828273, 0, -2146828272, 0, labelId,
                            itemSlots[index]);
                    itemNodes[index] = item;
                }

                reinit = false;
                LayoutNode.newFixed(column, 1, 0x10);
                break;
            }
            default:
                break;
        }

        // Read only after the layout's own fields have been consumed.
        TimerManager.setSoftKeys(readDataInt(), readDataInt());
        resumed = readDataInt() == 1;
        // Applies the current selection to the new nodes before dataBase records the follow-on
        // table's address.
        refreshItems(selectedIndex);
        dataBase = dataPointer;
    }

    public final void seekData(int address) {
        // Resets the read cursor to the resolved start of a screen description.
        dataPointer = FontRenderer.resolveAddress(address);
    }

    public final int readDataInt() {
        // Reads one int and advances the cursor past its 4 bytes.
        int value = FontRenderer.readInt(dataPointer);
        dataPointer += 4;
        return value;
    }

    /**
     * Builds one row: a main sprite, then an overlay with a sub sprite beneath the text. When
     * slotArray is given, it receives the main and sub nodes so their sprites and frames can be
     * changed later.
     */
    private static LayoutNode createSlot(LayoutNode parent, int marginLeft, int mainSprite, int mainFrame, int subSprite,
                                         int subFrame, int textId, LayoutNode[] slotArray) {
        LayoutNode item = LayoutNode.newHorizontalStack(parent, false);
        item.setAlignment(4);
        item.setMarginLeft(marginLeft);

        LayoutNode main = LayoutNode.newSprite(item, mainSprite);
        main.getSprite().setFrame(mainFrame);
        if (slotArray != null) {
            slotArray[0] = main;
        }

        LayoutNode subStack = LayoutNode.newOverlay(item, 0);
        LayoutNode sub = LayoutNode.newSprite(subStack, subSprite);
        sub.getSprite().setFrame(subFrame);
        if (slotArray != null) {
            slotArray[1] = sub;
        }

        LayoutNode textNode = LayoutNode.newText(subStack, textId, 0x10);
        textNode.setTextStyle(6);
        return item;
    }

    /**
     * Centres a bordered box over the screen in overlayNode, using filler nodes on each side, and
     * returns the bordered node.
     */
    public final LayoutNode buildDialog(boolean hasHeader) {
        overlayNode = LayoutNode.newSized(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
        LayoutNode column = LayoutNode.newVerticalStack(overlayNode, true);
        LayoutNode.newFilled(column);

        LayoutNode row = LayoutNode.newHorizontalStack(column, false);
        LayoutNode.newFilled(row);
        LayoutNode bordered = LayoutNode.newNinePatch(row, -2146828265);
        LayoutNode content = LayoutNode.newVerticalStack(bordered, false);

        LayoutNode title;
        // State 12 sizes the box from bounds[0] of the measured title plus 28 and uses fixed
        // margins; other states use a plain title with 14-pixel side margins.
        if (currentState == 12) {
            int textId = TimerManager.applyOffset(readDataInt());
            int text = FontRenderer.resolveAddress(textId);
            int[] bounds = new int[2];
            FontRenderer.setFont(6);
            FontRenderer.measureBounds(text, bounds);
            LayoutNode.newFixed(content, bounds[0] + 28, 1);
            title = LayoutNode.newText(content, textId, LayoutNode.LINEMODE);
            title.setMargins(78, 46, 10, 0);
            title.setTextStyle(6);
        } else {
            title = LayoutNode.newText(content, TimerManager.applyOffset(readDataInt()), 0);
            title.setMargins(14, 14, 0, 0);
            title.setTextStyle(6);
        }

        itemCount = readDataInt();
        // With itemCount above 0, two choices are added, and the first is drawn in style 5 as the
        // highlighted one.
        if (itemCount > 0) {
            LayoutNode buttons = LayoutNode.newHorizontalStack(content, false);
            LayoutNode.newFilled(buttons);
            itemNodes[0] = LayoutNode.newText(buttons, TimerManager.applyOffset(readDataInt()), 0);
            itemNodes[0].setTextStyle(5);
            itemNodes[0].setMarginBottom(4);
            LayoutNode.newFilled(buttons);
            itemNodes[1] = LayoutNode.newText(buttons,
                    TimerManager.applyOffset(readDataInt()), 0);
            itemNodes[1].setTextStyle(6);
            itemNodes[1].setMarginBottom(4);
            LayoutNode.newFilled(buttons);
        }

        LayoutNode.newFilled(row);
        LayoutNode.newFilled(column);
        return bordered;
    }

    private void refreshItems(int index) {
        // Applies the selection to whichever kind of items the screen has, and returns at once
        // when it has none.
        if (itemNodes[0] == null && itemValues[0] == -1) {
            return;
        }

        if (itemValues[0] != -1) {
            // Picker: shows the text of the highlighted choice.
            cursorNode.setText(itemValues[selectedIndex]);
            rootNode.relayout();
        }

        // Dialog: style 5 marks the highlighted one of the two choices.
        if (layoutType == 9) {
            if (itemNodes[0] != null) {
                if (index == 0) {
                    itemNodes[0].setTextStyle(5);
                    itemNodes[1].setTextStyle(6);
                } else {
                    itemNodes[0].setTextStyle(6);
                    itemNodes[1].setTextStyle(5);
                }
            }
        } else if (targetX[0] != -1) {
            for (int item = 0; item < itemCount; item++) {
                if (item == index) {
                    targetX[item] = FontRenderer.percentWidth(0);
                } else {
                    targetX[item] = FontRenderer.percentWidth(12);
                }
            }
        }
    }

    private void animateItems() {
        boolean done = true;

        // Returns when no animated list exists, which clearNodes marks with -1.
        if (targetX[0] == -1) {
            return;
        }

        for (int index = 0; index < itemCount; index++) {
            if (targetX[index] != currentX[index] >> 10) {
                // Each frame adds 400 per frame-time unit to the speed, then moves by frameTime *
                // speed / 1024. With frameTime 50 and speed 600000, speed becomes 620000 and the
                // step is 30273 units, about 29.6 pixels.
                speed[index] += FontRenderer.getFrameTime() * 400;
                int delta = FontRenderer.getFrameTime() * speed[index] >> 10;
                int sign = 1;

                if (targetX[index] < currentX[index] >> 10) {
                    sign = -1;
                }

                int newPos = currentX[index] + sign * delta;
                // Reaching or passing the target snaps the item to it and zeroes its speed. A
                // later target change from refreshItems therefore starts from rest, while
                // slideItemsOut restarts the speed at 600000.
                if (currentX[index] >> 10 < targetX[index] && newPos >> 10 >= targetX[index] ||
                        currentX[index] >> 10 > targetX[index] && newPos >> 10 <= targetX[index]) {
                    newPos = targetX[index] << 10;
                    speed[index] = 0;
                } else {
                    done = false;
                }

                currentX[index] = newPos;
                // The position is applied as the node's left margin, and scrollNode is relaid out
                // for each moving item.
                itemNodes[index].setMarginLeft(currentX[index] >> 10);
                scrollNode.relayout();
            }
        }

        // Only ever sets animDone and never clears it, so items still moving do not undo an
        // earlier finish.
        if (!animDone) {
            animDone = done;
        }
    }

    private void updateItemColors(int offset, int selectedIdx) {
        if (itemSlots == null) {
            return;
        }

        // The highlighted item shows frame offset * 10 + animFrame, which timer 6 advances every
        // 50 ms; disabled items show frame 50 and the others offset * 10. Rows below itemCount
        // must hold nodes filled by a list layout.
        for (int index = 0; index < itemCount; index++) {
            if (index == selectedIdx) {
                if (TimerManager.isTimedOut(6)) {
                    TimerManager.setTimeout(6, 50L);
                    animFrame = (animFrame + 1) % 10;
                }
                itemSlots[index][0].getSprite().setFrame(offset * 10 + animFrame);
            } else if (isDisabled(index)) {
                itemSlots[index][0].getSprite().setFrame(50);
            } else {
                itemSlots[index][0].getSprite().setFrame(offset * 10);
            }
        }
    }

    /**
     * Sends every item to 100% of the width at the start speed and clears animDone, so the handler
     * waits until all items have left.
     */
    private void slideItemsOut() {
        animDone = false;
        for (int index = 0; index < itemCount; index++) {
            targetX[index] = FontRenderer.percentWidth(100);
            speed[index] = 600000;
        }
    }

    public final void paint(Graphics g) {
        // Paint order: the background (skipped in state 27, and nothing at all drawn in 28), then
        // rootNode, scrollNode, state-specific overlays such as the volume bar and grid cursor,
        // overlayNode, the loading bar, and finally the soft keys outside states 0 to 5, 27 and
        // 28.
        if (currentState == 28) {
            return;
        }

        if (currentState != 27) {
            g.setColor(bgColor);
            g.fillRect(0, 0, FontRenderer.getWidth(), FontRenderer.getHeight());
        }

        if (rootNode != null) {
            rootNode.paint(g);
        }

        if (scrollNode != null) {
            scrollNode.paint(g);
        }

        if (currentState == 14) {
            paintVolumeBar(g);
        }

        if (currentState == 26) {
            // Draws two nested rectangles around the highlighted grid cell, found at row * 3 + col
            // in itemNodes.
            int grid = rowIndex * 3 + colIndex;
            AnimatedSprite sprite = itemNodes[grid].getSprite();
            g.setColor(0x0A0A0A);
            g.drawRect(sprite.getX() - 2, sprite.getY() - 2, sprite.getWidth() + 3,
                    sprite.getHeight() + 3);
            g.drawRect(sprite.getX() - 3, sprite.getY() - 3, sprite.getWidth() + 5,
                    sprite.getHeight() + 5);
        }

        if (overlayNode != null) {
            overlayNode.paint(g);
        }

        if (currentState == 5) {
            // The bar is 90% of the width, centred, and 8 pixels tall at 80% of the height. Its
            // fill width is loadProgress / loadTotal of the bar.
            int barWidth = FontRenderer.percentWidth(90);
            int barY = FontRenderer.percentHeight(80);
            g.setColor(0xFFFFFF);
            g.fillRect(FontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);
            g.setColor(0xFF0404);
            g.fillRect(FontRenderer.getWidth() / 2 - barWidth / 2, barY,
                    loadProgress * barWidth / loadTotal, 8);
            g.setColor(0x040404);
            g.drawRect(FontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);

            FontRenderer.setFont(6);
            int addr = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265918)) - 5;
            int percent = loadProgress * 100 / loadTotal;
            // Three ASCII digits of the percentage are written into the string data five bytes
            // before the resolved address, with a leading zero in the hundreds place replaced by a
            // space. For example 9 of 27 gives 33, written as space, 3, 3.
            byte digit = (byte) (percent / 100 % 10 + 48);
            if (digit == 48) {
                digit = 32;
            }
            FontRenderer.writeByte(addr, digit);
            FontRenderer.writeByte(addr + 1, (byte) (percent / 10 % 10 + 48));
            FontRenderer.writeByte(addr + 2, (byte) (percent % 10 + 48));

            // The message is measured and drawn centred one line above the bar.
            addr = FontRenderer.resolveAddress(TimerManager.applyOffset(-2013265919));
            int width = FontRenderer.measureLine(addr, true);
            FontRenderer.drawText(g, addr, FontRenderer.getWidth() / 2 - width / 2, barY
                            - FontRenderer.getLineHeight(),
                    0, FontRenderer.lastFontIndex, width);
        }

        // Soft keys are drawn last so they stay on top of every layer.
        if (TimerManager.softKeyLayer != null && currentState != 1 && currentState != 28
                && currentState != 27 && currentState != 0 && currentState != 2
                && currentState != 3 && currentState != 4 && currentState != 5) {
            TimerManager.softKeyLayer.paint(g);
        }
    }

    /**
     * Draws the level as a vertical bar inside barNode, filling from the bottom. With an inner
     * height of 100 and volume 5, 50 pixels are filled starting at y + 50.
     */
    public final void paintVolumeBar(Graphics g) {
        int y = barNode.getPosY() + 1;
        int height = barNode.getOuterHeight() - 2 - 3;
        int barX = FontRenderer.getWidth() / 2 - 4 - 1;
        int fillHeight = (height * TimerManager.getVolume()) / 10;
        int filledY = y + height - fillHeight;

        g.setColor(0xFAFAFA);
        g.drawRect(barX, y - 1, 7, height + 1);
        g.setColor(0x0A0A0A);
        g.fillRect(barX + 1, y, 6, height);
        g.setColor(0xFF0404);
        g.fillRect(barX + 1, filledY, 6, fillHeight);
    }

    /**
     * Creates the settings store with three records: record 0 holds the marker 7, record 1 the
     * volume (5 when sound is on, otherwise 0, also applied at once), and record 2 holds 0. If the
     * store reports itself full after these writes, it is deleted and saveFile set to null, as it
     * is when opening fails; in both cases the loading state then exits.
     */
    private static void createSaveFile() {
        saveFile = RecordStoreHelper.open("menu.sav", true);
        if (saveFile.isOpen()) {
            saveFile.addRecord(0);
            saveFile.writeInt(0, 7);
            saveFile.addRecord(1);
            int volume = 0;

            if (TimerManager.enabled) {
                volume = 5;
            }

            TimerManager.setVolume(volume);
            saveFile.writeInt(1, volume);
            saveFile.addRecord(2);
            saveFile.writeInt(2, 0);

            if (!saveFile.isFull()) {
                saveFile.close();
            } else {
                saveFile.close();
                saveFile = null;
                RecordStoreHelper.deleteStore("menu.sav");
            }
        } else {
            saveFile = null;
        }
    }
}
