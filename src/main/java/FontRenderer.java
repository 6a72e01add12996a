/*
 * Keeps game data as byte arrays in dataBlocks and reads and writes it through packed int
 * addresses, with the block number above bit 20 and the byte offset in the low 20 bits.
 * resolveAddress turns symbolic references into such addresses, and init must run first because it
 * loads block 0 and sizes the image cache. Images are decoded from PNG resources into that cache,
 * optionally with a swapped palette. Text is stored as zero-terminated byte strings and is
 * measured, wrapped and drawn with either a system Font or a bitmap glyph sheet chosen by setFont.
 * Every text call reads the static state that setFont leaves behind. Six-int clip arrays hold x,
 * y, width, height and the translation, and the other methods are thin wrappers over GameCanvas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    /**
     * Copy of clipState taken while bitmap text is drawn; restoreClip uses it at the end to put
     * back the caller's translation and clip.
     */
    private static int[] savedClipState = new int[6];
    /**
     * Layout shared by every clip array: [0..3] is the clip box in translated coordinates and [4],
     * [5] is the Graphics translation; drawTextBlock reads its visible band from this array.
     */
    static int[] clipState = new int[6];
    static int[] viewClipState = new int[6];
    public static int lastFontIndex = -1;
    private static int currentFontIndex = -1;
    private static boolean bitmapFont = false;
    private static Font font = null;
    private static int fontColor = 0;
    private static int letterSpacing = 0;
    private static int spaceWidth = 0;
    /**
     * Indexed by font number; each slot is filled once by loadFontSlot and read by setFont and
     * getFontHeight.
     */
    private static SlotArray[] fontSlots = null;
    private static byte[] glyphData = null;
    private static int glyphBase = 0;
    private static Image glyphImage = null;
    private static int glyphImageId = 0;
    private static int glyphIndex = 0;
    /**
     * Glyph-set flags decoded by setFont from the font header's flag byte (bits 1, 2, 32, 16, 4, 8
     * in declaration order).
     */
    private static boolean mapLowercase = false;
    private static boolean lowercase = false;
    private static boolean uppercase = false;
    private static boolean mapUppercase = false;
    private static boolean digits = false;
    private static boolean extended = false;
    /**
     * Byte offsets into the two-byte glyph table, rebased by setFont so that (ch << 1) plus the
     * offset gives a character's entry directly.
     */
    private static int lowercaseOffset = 0;
    private static int uppercaseOffset = 0;
    private static int digitOffset = 0;
    /**
     * Batch of system-font characters drawn with one drawChars call; it holds 64 chars, and
     * charCount is reset after each flush.
     */
    private static char[] charBuffer = new char[64];
    private static int charCount = 0;
    /**
     * Loaded data indexed by block number; a slot stays null until loadResource or loadBlock fills
     * it.
     */
    public static byte[][] dataBlocks = null;
    private static int stringCount = 0;
    private static int stringTableBase = -1;
    /**
     * When trackLoads is on, loadAndTrack records image references here so that reloadTracked can
     * load them again; slots holding -1 are skipped.
     */
    public static int[] loadedIds = null;
    public static boolean trackLoads = false;
    public static int loadedCount = 0;
    /**
     * Indexed by the id from readId; each slot is null or an Image[] holding one image per frame.
     */
    private static Object[] imageCache;
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Falls back when the application descriptor has no such property.
     */
    public static String getAppPropertyOr(String key, String fallback) {
        String value = GameMidlet.instance.getAppProperty(key);
        return value != null ? value : fallback;
    }

    /**
     * Result lies in [0, b) for positive b, e.g. -7 and 3 give -7 % 3 = -1 and then 2.
     */
    public static int positiveMod(int a, int b) {
        int r = a % b;
        return r < 0 ? r + b : r;
    }

    /**
     * Integer square root, rounded down, found by recursing on i / 4 and then deciding one bit of
     * the result.
     */
    public static int approxSqrt(int i) {
        if (i == 0) {
            return 0;
        }
        int root = approxSqrt(i / 4);
        // 4 * root * (root + 1) + 1 equals (2 * root + 1) squared; for i = 10 the recursion gives
        // root 1, and 10 is not below 9, so the result is 3.
        return i < 4 * root * (root + 1) + 1 ? root * 2 : (root * 2) + 1;
    }

    private static void fail(String message) {
        throw new Error(message);
    }

    public static void requestExit() {
        GameCanvas.requestExit();
    }

    public static long getElapsedTime() {
        return GameCanvas.lastFrameTime;
    }

    public static int getFrameTime() {
        return GameCanvas.frameTime;
    }

    public static void setScreen(Screen screen) {
        GameCanvas.getInstance();
        GameCanvas.setScreen(screen);
    }

    public static int getWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getHeight() {
        return GameCanvas.screenHeight;
    }

    /**
     * Integer percentage of the screen size, truncated; 50 percent of a 240-pixel width gives 120.
     */
    public static int percentWidth(int percent) {
        return (GameCanvas.screenWidth * percent) / 100;
    }

    public static int percentHeight(int percent) {
        return (GameCanvas.screenHeight * percent) / 100;
    }

    public static int getHeldKeys() {
        return GameCanvas.heldKeys;
    }

    public static int getPressedKeys() {
        return GameCanvas.pressedEdges;
    }

    public static void resetInput() {
        GameCanvas.resetInput();
    }

    /**
     * Maps each power of two from 16 to 8192 to log2(size) - 4, so 16 gives 0 and 8192 gives 9;
     * any other value gives -1.
     */
    public static int toShift(int size) {
        switch (size) {
            case 8192:
                return 9;
            case 4096:
                return 8;
            case 2048:
                return 7;
            case 1024:
                return 6;
            case 512:
                return 5;
            case 256:
                return 4;
            case 128:
                return 3;
            case 64:
                return 2;
            case 32:
                return 1;
            case 16:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Passes on a true result from the MIDlet's platformRequest; any Throwable gives false.
     */
    public static boolean platformRequest(String str) {
        try {
            boolean openUrl = GameMidlet.instance.platformRequest(str);
            if (openUrl) {
                return true;
            }
            try {
                // After a false result the thread pauses one second before returning; an exception
                // during the pause still returns false, because openUrl is false at that point.
                Thread.sleep(1000);
                return false;
            } catch (Exception e) {
                return openUrl;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    public static int[] getClipState() {
        return clipState;
    }

    /**
     * Copies all six clip fields, including the translation.
     */
    public static void copyState(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        dest[3] = src[3];
        dest[4] = src[4];
        dest[5] = src[5];
    }

    /**
     * Resets Graphics to zero translation and a full-screen clip and records that in state.
     */
    public static void initClip(Graphics graphics, int[] state) {
        int tx = -graphics.getTranslateX();
        int ty = -graphics.getTranslateY();
        state[0] = 0;
        state[1] = 0;
        state[2] = GameCanvas.screenWidth;
        state[3] = GameCanvas.screenHeight;
        state[4] = 0;
        state[5] = 0;
        // Translating by the negated current translation brings Graphics back to the origin.
        graphics.translate(tx, ty);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Moves the Graphics translation to the one saved in src and updates state's translation to
     * match, then sets src's clip box clamped to the screen.
     */
    public static void restoreClip(Graphics graphics, int[] state, int[] src) {
        int tx = src[4] - graphics.getTranslateX();
        int ty = src[5] - graphics.getTranslateY();
        state[0] -= tx;
        state[1] -= ty;
        state[4] += tx;
        state[5] += ty;
        graphics.translate(tx, ty);
        intersectClip(graphics, state, src[0], src[1], src[2], src[3]);
    }

    /**
     * Pushes a stored state onto Graphics: the translation first, because setClip is interpreted
     * in translated coordinates.
     */
    static void applyClip(Graphics graphics, int[] state) {
        graphics.translate(state[4] - graphics.getTranslateX(), state[5] - graphics.getTranslateY());
        graphics.setClip(state[0], state[1], state[2], state[3]);
    }

    /**
     * Clamps the given rectangle to the visible screen and stores the result in state and on
     * Graphics.
     */
    public static void intersectClip(Graphics graphics, int[] state, int x, int y, int width, int height) {
        // The screen edges in translated coordinates; with state[4] = 10 and a width of 240, x0 is
        // -10 and x1 is 230, so x = 200 with width 50 becomes x 200 with width 30.
        int x0 = -state[4];
        int y0 = -state[5];
        int x1 = x0 + GameCanvas.screenWidth;
        int y1 = y0 + GameCanvas.screenHeight;
        int x2 = x > x0 ? x : x0;
        int y2 = y > y0 ? y : y0;
        int w = Math.min(x + width, x1) - x2;
        int h = Math.min(y + height, y1) - y2;
        // An empty intersection becomes a zero-size clip at the screen's top-left corner, so
        // nothing is drawn.
        if (w <= 0 || h <= 0) {
            x2 = x0;
            y2 = y0;
            w = 0;
            h = 0;
        }
        state[0] = x2;
        state[1] = y2;
        state[2] = w;
        state[3] = h;
        graphics.setClip(x2, y2, w, h);
    }

    /**
     * Intersects the rectangle with state's current clip box first, then with the screen through
     * intersectClip.
     */
    public static void clipRect(Graphics graphics, int[] state, int x, int y, int width, int height) {
        int x0 = x > state[0] ? x : state[0];
        int y0 = y > state[1] ? y : state[1];
        intersectClip(graphics, state, x0, y0, Math.min(x + width, state[0] + state[2]) - x0, Math.min(y + height, state[1] + state[3]) - y0);
    }

    /**
     * The clip box is shifted against the translation, so it stays at the same place on screen
     * while later drawing moves by dx, dy.
     */
    public static void translateClip(Graphics graphics, int[] state, int dx, int dy) {
        state[0] -= dx;
        state[1] -= dy;
        state[4] += dx;
        state[5] += dy;
        graphics.translate(dx, dy);
    }

    /**
     * Records a bitmap font (int 0 is 0), its image id, a second resolved reference read from the
     * header at +4, and its glyph data address.
     */
    public static void loadFontSlot(int headerAddr, int dataAddr, int index) {
        // Grows the slot array to index + 1 and keeps the existing slots.
        if (fontSlots == null || fontSlots.length <= index) {
            SlotArray[] old = fontSlots;
            fontSlots = new SlotArray[(index + 1)];
            if (old != null) {
                System.arraycopy(old, 0, fontSlots, 0, old.length);
            }
        }
        // A slot already filled is kept, so a repeated call with the same index has no effect.
        if (fontSlots[index] == null) {
            SlotArray slots = new SlotArray(4, 0);
            fontSlots[index] = slots;
            int s = resolveAddress(headerAddr);
            slots.setInt(0, 0);
            slots.setInt(1, readId(headerAddr));
            slots.setInt(2, resolveAddress(readInt(s + 4)));
            slots.setInt(3, resolveAddress(dataAddr));
        }
    }

    public static int getCurrentFont() {
        return currentFontIndex;
    }

    /**
     * Calls with the index already current return at once, so font state is rebuilt only on a
     * change.
     */
    public static void setFont(int index) {
        if (currentFontIndex != index) {
            currentFontIndex = index;
            SlotArray slots = fontSlots[index];
            bitmapFont = slots.getInt(0) == 0;
            if (bitmapFont) {
                // Bitmap font header: +2 line height, +3 letter spacing, +4 space width, +5 flags,
                // +6 row count n, then n row lengths, then the glyph table.
                int packed = slots.getInt(3);
                int block = (packed & -1048576) >> 20;
                int local = packed & 1048575;
                glyphData = dataBlocks[block];
                glyphBase = local;
                glyphImageId = slots.getInt(1);
                glyphIndex = slots.getInt(2);
                // The glyph image must already be in the cache through loadImage; getImages
                // returns null for an uncached id, and indexing that result throws.
                glyphImage = getImages(glyphImageId)[0];
                letterSpacing = glyphData[glyphBase + 3];
                spaceWidth = glyphData[glyphBase + 4];
                byte flags = glyphData[glyphBase + 5];
                mapLowercase = (flags & 1) != 0;
                lowercase = (flags & 2) != 0;
                uppercase = (flags & 32) != 0;
                mapUppercase = (flags & 16) != 0;
                digits = (flags & 4) != 0;
                extended = (flags & 8) != 0;
                // Glyphs are laid out as mapped lowercase (26 entries), then uppercase letters
                // (26), then digits (10), then the extended table, with two bytes per entry.
                lowercaseOffset = mapLowercase ? 52 : 0;
                uppercaseOffset = lowercaseOffset + (lowercase ? 52 : 0);
                digitOffset = uppercaseOffset + (digits ? 20 : 0);
                // With the first three flags set, the offsets become -78 for letters and 8 for
                // digits, so 'A' (65) gives entry 52 and '0' (48) gives entry 104.
                lowercaseOffset -= 65 << 1;
                uppercaseOffset -= 48 << 1;
                // Each pair checked below throws an Error, after the font state above has already
                // been replaced.
                if (uppercase && mapUppercase) {
                    fail("A font can't have both UPPERCASE and MAP_UPPERCASE flags set.");
                }
                if (lowercase && uppercase) {
                    fail("A font can't have both LOWERCASE and MAP_LOWERCASE flags set.");
                }
                if (mapLowercase && mapUppercase) {
                    fail("A font can't have both MAP_UPPERCASE and MAP_LOWERCASE flags set.");
                    return;
                }
                return;
            }
            // For a system font the slot holds the Font as object 0 and the colour as int 1, and
            // the glyph fields are cleared.
            font = (Font) slots.getObject(0);
            fontColor = slots.getInt(1);
            glyphData = null;
            glyphBase = 0;
            glyphImage = null;
            letterSpacing = 0;
            glyphImageId = -1;
            mapLowercase = false;
            lowercase = false;
            digits = false;
            extended = false;
            lowercaseOffset = 0;
            uppercaseOffset = 0;
            digitOffset = 0;
        }
    }

    /**
     * Reads the height of any loaded font without changing the current font.
     */
    public static int getFontHeight(int fontIndex) {
        SlotArray slots = fontSlots[fontIndex];
        if (slots.getInt(0) == 0) {
            int packed = slots.getInt(3);
            byte[] data = dataBlocks[(packed & -1048576) >> 20];
            return data[(packed & 1048575) + 2];
        }
        return ((Font) slots.getObject(0)).getHeight();
    }

    /**
     * Height of the current font: header byte +2 for bitmap fonts, otherwise the Font's height.
     */
    public static int getLineHeight() {
        return bitmapFont ? glyphData[glyphBase + 2] : font.getHeight();
    }

    /**
     * Width of one byte in the current font; byte 31 marks an invisible character.
     */
    private static int charWidth(byte ch) {
        if (!bitmapFont) {
            // The byte is masked to 0..255 before being passed to the Font as a char.
            return ch == 31 ? 0 : font.charWidth((char) (ch & 255));
        }
        // The glyph table begins after the seven header bytes and the n row-length bytes.
        int table = glyphData[glyphBase + 6] + 7;
        if (ch == 0) {
            return 0;
        }
        int entry = -1;
        // Entries store the glyph's x position and then its width, which is why the width is read
        // at entry + 1.
        if ((mapUppercase || mapLowercase) && ch >= 97 && ch < 123) {
            entry = (ch << 1) - 194;
        } else if ((uppercase || lowercase) && ch >= 65 && ch < 91) {
            if (uppercase) {
                entry = (ch << 1) - (65 << 1);
            } else {
                entry = (ch << 1) + lowercaseOffset;
            }
        } else if (!digits || ch < 48 || ch >= 58) {
            // Extended characters are three-byte records, so the width sits at index + 2 past the
            // extended table's start.
            int index = indexOfChar(ch, table + digitOffset);
            if (extended && index != -1) {
                entry = digitOffset + index + 1;
            }
        } else {
            entry = (ch << 1) + uppercaseOffset;
        }
        if (entry != -1) {
            return glyphData[glyphBase + table + entry + 1];
        }
        // A character with no glyph is as wide as a space, except CR, LF and 31, which take no
        // width.
        if (ch == 32 || (ch != 13 && ch != 10 && ch != 31)) {
            return spaceWidth;
        }
        return 0;
    }

    /**
     * Width of the text from offset up to the terminator, or up to the first CR or LF when
     * stopAtNewline is set.
     */
    private static int measureWidth(byte[] data, int offset, boolean stopAtNewline) {
        if (!bitmapFont) {
            int n = measureRun(data, offset, stopAtNewline, false);
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += charWidth(data[offset + i]);
            }
            return sum;
        }
        // Letter spacing follows each glyph with a positive width; one trailing spacing is
        // removed, so widths 5, 0, 4 with spacing 1 give 11 - 1 = 10.
        int pos = offset;
        byte ch = data[pos];
        int sum = 0;
        while (ch != 0 && (!stopAtNewline || (ch != 10 && ch != 13))) {
            int width = charWidth(ch);
            sum += width;
            if (width > 0) {
                sum += letterSpacing;
            }
            pos++;
            ch = data[pos];
        }
        return sum - (sum > 0 ? letterSpacing : 0);
    }

    /**
     * Counts bytes up to the zero terminator, optionally stopping at CR/LF or at 31; the text must
     * be terminated, or reading runs past the array.
     */
    private static int measureRun(byte[] data, int offset, boolean stopAtNewline, boolean stopAtSpecial) {
        int count = 0;
        int pos = offset;
        byte ch = data[pos];
        while (ch != 0) {
            if (stopAtNewline && (ch == 10 || ch == 13)) {
                break;
            } else if (stopAtSpecial && ch == 31) {
                break;
            } else {
                count++;
                pos++;
                ch = data[pos];
            }
        }
        return count;
    }

    /**
     * Counts every byte up to the terminator, CR, LF and 31 included.
     */
    public static int measureTextLength(int addr, boolean stopAtSpecial, boolean unused) {
        int block = (addr & -1048576) >> 20;
        return measureRun(dataBlocks[block], addr & 1048575, false, false);
    }

    /**
     * Pixel width of the text at a packed address, using the current font.
     */
    public static int measureLine(int addr, boolean stopAtNewline) {
        int block = (addr & -1048576) >> 20;
        return measureWidth(dataBlocks[block], addr & 1048575, stopAtNewline);
    }


    /**
     * Fills out[0] with the widest line and out[1] with the total height, one line height per CR
     * or LF and one for unfinished trailing text.
     */
    public static void measureBounds(int addr, int[] out) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int pos = addr & 1048575;
        out[0] = 0;
        out[1] = 0;
        int line = 0;
        int spacing = 0;
        if (bitmapFont) {
            spacing = letterSpacing;
        }
        byte ch = data[pos];
        while (true) {
            if (ch == 0) {
                break;
            } else if (ch == 10 || ch == 13) {
                if (line > 0) {
                    out[0] = Math.max(out[0], line - spacing);
                    line = 0;
                }
                out[1] = out[1] + getLineHeight();
            } else {
                line += charWidth(ch) + spacing;
            }
            pos++;
            ch = data[pos];
        }
        // Text that ends without a newline still counts as one more line; "ab\n" therefore gives
        // one line height, not two.
        if (line > 0) {
            out[0] = Math.max(out[0], line - spacing);
            out[1] = out[1] + getLineHeight();
        }
    }

    /**
     * Draws at a packed address; flag 16 centres each line within clipW.
     */
    public static int drawText(Graphics graphics, int addr, int x, int y, int unused, int flags, int clipW) {
        int block = (addr & -1048576) >> 20;
        return drawTextBlock(graphics, dataBlocks[block], addr & 1048575, x, y, flags, clipW);
    }

    /**
     * Same as drawText with no centring.
     */
    public static int drawTextAt(Graphics graphics, int addr, int x, int y, int unused) {
        int block = (addr & -1048576) >> 20;
        return drawTextBlock(graphics, dataBlocks[block], addr & 1048575, x, y, 0, 0);
    }

    // Returns the number of lines drawn; flag 16 centers each line within clipW.
    private static int drawTextBlock(Graphics graphics, byte[] data, int offset, int x, int y, int flags, int clipW) {
        int lines = 1;
        // When centring, x is moved to the middle of clipW and then back by half of the first
        // line's width; each later line is recentred from its own width.
        if ((flags & 16) != 0) {
            x += clipW >> 1;
        }
        // Lines below the current clip's bottom end the drawing, and lines above its top advance y
        // without being drawn.
        int[] state = clipState;
        int clipTop = state[1];
        int clipBottom = clipTop + state[3];
        int baseX = x;
        if ((flags & 16) != 0) {
            x -= measureWidth(data, offset, true) >> 1;
        }
        if (!bitmapFont) {
            int lineH = getLineHeight();
            int count = measureRun(data, offset, false, false);
            graphics.setFont(font);
            graphics.setColor(fontColor);
            for (int k = 0; k < count; k++) {
                byte ch = data[offset + k];
                // Once 64 characters are buffered, the current byte is handled as a line break, so
                // the buffer never overflows.
                if (charCount >= 64) {
                    ch = 10;
                }
                if (ch == 10 || ch == 13) {
                    if (charCount > 0) {
                        // Anchor 20 is TOP | LEFT, so y is the top of the line.
                        graphics.drawChars(charBuffer, 0, charCount, x, y, 20);
                    }
                    charCount = 0;
                    y += lineH;
                    x = baseX;
                    if ((flags & 16) != 0) {
                        x -= measureWidth(data, offset + k + 1, true) >> 1;
                    }
                    lines++;
                    if (y > clipBottom) {
                        break;
                    }
                } else if (ch != 31 && y + lineH >= clipTop) {
                    charBuffer[charCount] = (char) (ch & 255);
                    charCount++;
                }
            }
            if (charCount > 0) {
                graphics.drawChars(charBuffer, 0, charCount, x, y, 20);
                charCount = 0;
            }
        } else {
            // The clip box is copied into locals, because intersectClip and clipRect overwrite
            // clipState for every glyph.
            copyState(savedClipState, clipState);
            int clipLeft = state[0];
            int clipRight = state[2];
            Image glyphs = glyphImage;
            int spacing = glyphData[glyphBase + 3];
            int height = glyphData[glyphBase + 2];
            // n is the number of rows in the glyph sheet; each row is one line height tall.
            int n = glyphData[glyphBase + 6];
            int tableOffset = n + 7;
            // Number of glyphs ahead of the extended table in sheet order, counted from the
            // mapped-lowercase, lowercase and digit flags.
            int pool = (mapLowercase ? 26 : 0) + (lowercase ? 26 : 0) + (digits ? 10 : 0);
            boolean hasLower = mapLowercase || mapUppercase;
            boolean hasUpper = lowercase || uppercase;
            int pos = offset;
            byte ch = data[pos];
            while (ch != 0) {
                boolean mappedToLower = hasLower && ch >= 97 && ch < 123;
                boolean mappedToUpper = hasUpper && ch >= 65 && ch < 91;
                boolean isDigit = digits && ch >= 48 && ch < 58;
                int entry = -1;
                int charIndex = -1;
                if (mappedToLower) {
                    charIndex = ch - 97;
                    entry = charIndex << 1;
                } else if (mappedToUpper) {
                    if (uppercase) {
                        charIndex = ch - 65;
                    } else {
                        charIndex = (mapLowercase ? 26 : 0) + (ch - 65);
                    }
                    entry = charIndex << 1;
                } else if (isDigit) {
                    charIndex = (mapLowercase ? 26 : 0) + (lowercase ? 26 : 0) + (ch - 48);
                    entry = charIndex << 1;
                } else {
                    // indexOfChar returns a byte offset in steps of 3, so extra / 3 is the
                    // extended glyph's position after the pool.
                    int extra = indexOfChar(ch, tableOffset + (pool << 1));
                    if (extended && extra != -1) {
                        charIndex = pool + (extra / 3);
                        entry = (pool << 1) + extra + 1;
                    }
                }
                // Find the row of the glyph sheet that holds this glyph.
                int rest = charIndex;
                // The row lengths are subtracted in order; with rows of 20 and charIndex 31 the
                // glyph lies in row 1 at position 11.
                int glyphRow = 0;
                for (int row = 0; row < n; row++) {
                    byte rowLength = glyphData[glyphBase + 7 + row];
                    if (rest < rowLength) {
                        break;
                    }
                    glyphRow++;
                    rest -= rowLength;
                }
                if (y > clipBottom) {
                    break;
                }
                if (entry != -1) {
                    int w = glyphData[glyphBase + tableOffset + entry + 1];
                    // Before each glyph the saved clip box is put back, then narrowed to the glyph
                    // cell, and the whole sheet is drawn shifted so that only that glyph shows
                    // through.
                    if (y + height >= clipTop) {
                        int glyphX = glyphData[glyphBase + tableOffset + entry] & 255;
                        int glyphY = glyphRow * height;
                        intersectClip(graphics, clipState, clipLeft, clipTop, clipRight, clipBottom - clipTop);
                        clipRect(graphics, clipState, x, y, w, height);
                        graphics.drawImage(glyphs, x - glyphX, y - glyphY, 20);
                    }
                    x += w + spacing;
                } else if (ch != 31) {
                    if (ch == 32) {
                        x += spaceWidth + spacing;
                    } else if (ch == 13 || ch == 10) {
                        y += height;
                        x = baseX;
                        if ((flags & 16) != 0) {
                            x -= measureWidth(data, pos + 1, true) >> 1;
                        }
                        lines++;
                    }
                }
                pos++;
                ch = data[pos];
            }
            // Restores the caller's translation and clip from the copy taken before the loop.
            restoreClip(graphics, clipState, savedClipState);
            return lines;
        }
        return lines;
    }

    /**
     * Scans three-byte records from base until a byte of -1 and returns the matching record's byte
     * offset from base (0, 3, 6, ...), or -1.
     */
    private static int indexOfChar(int ch, int base) {
        int offset = base;
        byte entry;
        while ((entry = glyphData[glyphBase + offset]) != -1) {
            if (ch == entry) {
                return offset - base;
            }
            offset += 3;
        }
        return -1;
    }

    // Inserts line breaks (13) in place so the text fits maxWidth; returns the line count.
    public static int countWrappedLines(int textAddr, int maxWidth) {
        // Greedy wrap: the most recent space, CR or LF on the current line is remembered as the
        // place where the line can break.
        int block = (textAddr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = textAddr & 1048575;
        int lines = 1;
        int lineWidth = 0;
        int lastBreak = -1;
        int end = offset;
        byte ch = data[end];
        while (ch != 0) {
            if (ch == 32) {
                lastBreak = end;
            } else if (ch == 13) {
                lastBreak = end;
                ch = 32;
                data[end] = 32;
            } else if (ch == 10) {
                lastBreak = end;
            }
            // LF always starts a new line; if a line has no break point, wrapping stops and the
            // rest of the text is left as it is.
            if (ch == 10 || lineWidth + charWidth(ch) > maxWidth) {
                if (lastBreak == -1) {
                    break;
                }
                // The break character becomes CR, except an LF, which is kept, and scanning
                // restarts just after it; with maxWidth 30 and 10-pixel glyphs, "aa bb cc" becomes
                // three lines.
                end = lastBreak;
                if (ch != 10) {
                    data[end] = 13;
                }
                end++;
                lines++;
                lineWidth = 0;
                lastBreak = -1;
            } else {
                lineWidth = bitmapFont ? (lineWidth + charWidth(ch)) + letterSpacing : lineWidth + charWidth(ch);
                end++;
            }
            ch = data[end];
        }
        return lines;
    }

    /**
     * Writes value as ASCII digits with a terminator, but only when it fits in digits characters
     * or digits is -1.
     */
    public static int writeDecimal(int addr, int value, int digits, boolean unsigned) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        // Zero counts one character for its digit and a negative number one for the minus sign;
        // the loop adds the remaining digits.
        int length = value > 0 ? 0 : 1;
        for (int v = Math.abs(value); v > 0; v /= 10) {
            length++;
        }
        // For -42 the '-' is written first and the length drops to 2, so the digits go after the
        // sign and 2 is returned; a value that does not fit writes nothing.
        if (length <= digits || digits == -1) {
            if (value < 0) {
                data[offset] = 45;
                offset++;
                length--;
                value = -value;
            }
            for (int i = length - 1; i >= 0; i--) {
                data[offset + i] = (byte) (48 + (value % 10));
                value /= 10;
            }
            data[offset + length] = 0;
        }
        return length;
    }

    /**
     * Copies exactly length bytes and writes no terminator.
     */
    public static void writeBytes(int addr, byte[] bytes, int length, boolean unused) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        for (int i = 0; i < length; i++) {
            data[offset + i] = bytes[i];
        }
    }

    /**
     * Overwrites each character with 31, which is drawn as nothing, and keeps the terminator so
     * the length stays the same.
     */
    public static void clearText(int textAddr) {
        int length = measureTextLength(textAddr, false, false);
        int block = (textAddr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = textAddr & 1048575;
        for (int i = 0; i < length; i++) {
            data[offset + i] = 31;
        }
    }

    public static void writeChar(int addr, char ch) {
        writeByte(addr, (byte) ch);
    }

    public static void writeByte(int addr, byte value) {
        int block = (addr & -1048576) >> 20;
        dataBlocks[block][addr & 1048575] = value;
    }

    /**
     * Big-endian, high byte first, matching readUnsignedShort.
     */
    public static void writeShort(int addr, short value) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        data[offset] = (byte) ((value >> 8) & 255);
        data[offset + 1] = (byte) value;
    }

    /**
     * Big-endian, matching readInt.
     */
    public static void writeInt(int addr, int value) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) ((value >> 16) & 255);
        data[offset + 2] = (byte) ((value >> 8) & 255);
        data[offset + 3] = (byte) value;
    }

    // Addresses keep the block index above bit 20 and the byte offset in the low 20 bits.
    public static final byte readByteAt(int addr) {
        return dataBlocks[(addr & -1048576) >> 20][addr & 1048575];
    }

    public static final short readUnsignedByteAt(int addr) {
        return (short) (dataBlocks[(addr & -1048576) >> 20][addr & 1048575] & 255);
    }

    /**
     * Sign-extends the big-endian 16-bit value.
     */
    public static final short readShortAt(int addr) {
        int value = readUnsignedShort(addr);
        return (short) value;
    }

    public static final int readUnsignedShort(int addr) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    public static final int readInt(int addr) {
        int block = (addr & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = addr & 1048575;
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    // Turns a symbolic reference (block, table, entry) into a packed data address via the block's lookup tables.
    public static final int resolveAddress(int addr) {
        // Bits 26-30 select the block, bits 16-25 a table whose four-byte record at table * 4
        // holds an index offset and a data base, and the low 16 bits select a two-byte index
        // entry.
        int blockBits = addr & 0x7c000000;
        int tableBits = addr & 0x3ff0000;
        int entry = addr & 0xffff;
        int block = blockBits >> 26;
        int tableEntry = (tableBits >> 16) << 2;
        byte[] data = dataBlocks[block];
        int indexOffset = ((data[tableEntry] & 255) << 8) | (data[tableEntry + 1] & 255);
        int dataBase = ((data[tableEntry + 2] & 255) << 8) | (data[tableEntry + 3] & 255);
        int index = indexOffset + (entry << 1);
        return (block << 20) + dataBase + (((data[index] & 255) << 8) | (data[index + 1] & 255));
    }

    /**
     * Copies at most maxLength bytes, stopping at the source terminator; a terminator is added
     * only when fewer than maxLength bytes were copied, and the copied count is returned.
     */
    public static int copyString(int srcAddr, int dstAddr, int maxLength, boolean unused) {
        int srcBlock = (srcAddr & -1048576) >> 20;
        byte[] src = dataBlocks[srcBlock];
        int srcOffset = srcAddr & 1048575;
        int dstBlock = (dstAddr & -1048576) >> 20;
        byte[] dst = dataBlocks[dstBlock];
        int dstOffset = dstAddr & 1048575;
        int length = 0;
        while (src[srcOffset + length] != 0 && length < maxLength) {
            dst[dstOffset + length] = src[srcOffset + length];
            length++;
        }
        if (length < maxLength) {
            dst[dstOffset + length] = 0;
        }
        return length;
    }

    /**
     * At the end of a stream it moves once to the next part of a split resource; if there is none
     * it throws with the resource name.
     */
    private static int readByte(SlotArray state) throws IOException {
        InputStream input = (InputStream) state.getObject(0);
        int b = input.read();
        if (b == -1) {
            if (reloadStream(state)) {
                input = (InputStream) state.getObject(0);
                b = input.read();
            } else {
                throw new IOException((String) state.getObject(1));
            }
        }
        return b;
    }

    /**
     * Reads a big-endian 16-bit value byte by byte, moving to the next part at a part boundary.
     */
    private static int readShort(SlotArray state) throws IOException {
        InputStream input = (InputStream) state.getObject(0);
        int value = 0;
        for (int i = 0; i < 2; i++) {
            int b = input.read();
            if (b == -1) {
                if (reloadStream(state)) {
                    input = (InputStream) state.getObject(0);
                    b = input.read();
                } else {
                    throw new IOException((String) state.getObject(1));
                }
            }
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Reads until length bytes are stored or every part is used up; returns the number stored.
     */
    private static int readBytes(SlotArray state, byte[] dest, int offset, int length) throws IOException {
        int i = 0;
        int lastByte = 0;
        while (lastByte != -1 && i < length) {
            InputStream input = (InputStream) state.getObject(0);
            lastByte = input.read();
            if (lastByte == -1 && reloadStream(state)) {
                input = (InputStream) state.getObject(0);
                lastByte = input.read();
            }
            if (lastByte != -1) {
                dest[0 + i] = (byte) lastByte;
                i++;
            }
        }
        return i;
    }

    /**
     * Slot int 0 serves as both the split flag and the next part number, so a split resource moves
     * on from ".0" to ".1".
     */
    public static void loadResource(int index, String resourcePrefix) {
        ensureBlock(index);
        // An index that is already loaded returns at once.
        if (dataBlocks[index] != null) {
            return;
        }
        try {
            InputStream input = ResourceLoader.getResourceStream(resourcePrefix);
            boolean multiPart = false;
            if (input == null) {
                // The resource is split into numbered parts: name.0, name.1, ...
                multiPart = true;
                StringBuffer firstPart = new StringBuffer().append(resourcePrefix).append(".0");
                input = ResourceLoader.getResourceStream(firstPart.toString());
            }
            SlotArray slots = new SlotArray(1, 2);
            slots.setInt(0, multiPart ? 1 : 0);
            slots.setObject(0, input);
            slots.setObject(1, resourcePrefix);
            // loadBlock stores the data under the block index read from the stream header; an
            // IOException here is swallowed.
            loadBlock(slots, false);
        } catch (IOException e) {
        }
    }

    // Switches to the next numbered part of a split resource.
    private static boolean reloadStream(SlotArray state) {
        // Only split resources (int 0 above zero) can move on; a missing next part returns false
        // and leaves the current stream as it was.
        boolean reloaded = false;
        try {
            int suffix;
            if ((suffix = state.getInt(0)) > 0) {
                StringBuffer buf = new StringBuffer().append((String) state.getObject(1)).append(".").append(suffix);
                String resource = buf.toString();
                InputStream stream = ResourceLoader.getResourceStream(resource);
                if (stream != null) {
                    InputStream old = (InputStream) state.getObject(0);
                    old.close();
                    state.addToInt(0, 1);
                    state.setObject(0, stream);
                    reloaded = true;
                }
            }
        } catch (IOException e) {
            reloaded = false;
        }
        return reloaded;
    }

    /**
     * The slot is cleared only when close succeeds.
     */
    private static void closeStream(SlotArray state) {
        InputStream input = (InputStream) state.getObject(0);
        try {
            input.close();
            state.setObject(0, null);
        } catch (IOException e) {
        }
    }

    /**
     * Header: a four-byte big-endian size, one skipped byte, the block index, three skipped bytes
     * and two skipped shorts, 13 bytes in all, followed by size data bytes.
     */
    private static void loadBlock(SlotArray state, boolean reuse) throws IOException {
        try {
            InputStream input = (InputStream) state.getObject(0);
            int size = 0;
            for (int i = 0; i < 4; i++) {
                int b = input.read();
                if (b == -1) {
                    if (reloadStream(state)) {
                        input = (InputStream) state.getObject(0);
                        b = input.read();
                    } else {
                        throw new IOException((String) state.getObject(1));
                    }
                }
                size = (size << 8) | b;
            }
            readByte(state);
            int blockIndex = readByte(state) & 255;
            readByte(state);
            readByte(state);
            readByte(state);
            readShort(state);
            readShort(state);
            // With reuse, an existing array that is large enough is kept and the bytes past size
            // are zeroed; otherwise a new array of exactly size bytes is allocated.
            if (reuse && dataBlocks.length >= blockIndex && dataBlocks[blockIndex] != null && dataBlocks[blockIndex].length >= size) {
                int oldLen = dataBlocks[blockIndex].length;
                for (int pad = size; pad < oldLen; pad++) {
                    dataBlocks[blockIndex][pad] = 0;
                }
            } else {
                ensureBlock(blockIndex);
                dataBlocks[blockIndex] = new byte[size];
            }
            readBytes(state, dataBlocks[blockIndex], 0, size);
        } finally {
            closeStream(state);
        }
    }

    /**
     * Grows dataBlocks to at least index + 1 slots and keeps the existing blocks.
     */
    private static void ensureBlock(int index) {
        if (dataBlocks == null || dataBlocks.length <= index) {
            byte[][] old = dataBlocks;
            dataBlocks = new byte[(index + 1)][];
            if (old != null) {
                System.arraycopy(old, 0, dataBlocks, 0, old.length);
            }
        }
    }

    /**
     * Must run before any string, image or font lookup, since it loads block 0 and sets
     * stringTableBase and imageCache.
     */
    static void init() {
        loadResource(0, "/me.bin");
        // Integer.MIN_VALUE has only bit 31 set, so it resolves block 0, table 0, entry 0; the
        // first int there is used as the count and the int at +8 as the string table reference.
        int header = resolveAddress(Integer.MIN_VALUE);
        stringCount = readInt(header);
        stringTableBase = readInt(header + 8);
        imageCache = new Object[stringCount + 1];
    }

    /**
     * The id read here is the imageCache index used by loadImage, unload and setFont.
     */
    public static final int readId(int addr) {
        return readUnsignedShort(resolveAddress(addr) + 2);
    }

    /**
     * Returns 1 when bit 0 of the byte is clear, otherwise 0.
     */
    public static int getFlagInverted(int addr) {
        return (readUnsignedByteAt(addr) & 1) == 0 ? 1 : 0;
    }

    /**
     * Returns null for a negative id or an image that is not loaded.
     */
    public static Image[] getImages(int imageId) {
        Image[] images = null;
        if (imageId >= 0) {
            images = (Image[]) imageCache[imageId];
        }
        return images;
    }

    /**
     * Rewinds the list, then clears the cache for each image it references; the first nextEntry
     * result is 0 and is skipped.
     */
    public static void unloadAll(int list) {
        resetCursor(list);
        int entry;
        do {
            entry = nextEntry(list);
            if (entry > 0) {
                int image = readInt(entry);
                int imageId = readId(image);
                imageCache[imageId] = null;
            }
        } while (entry != -1);
        // Asks the VM to reclaim the dropped images.
        System.gc();
    }

    public static void unload(int image) {
        int imageId = readId(image);
        imageCache[imageId] = null;
        System.gc();
    }

    /**
     * A zero cursor makes the next nextEntry call restart from the beginning.
     */
    public static void resetCursor(int list) {
        int cursor = resolveAddress(list);
        int block = (cursor & -1048576) >> 20;
        dataBlocks[block][cursor & 1048575] = 0;
    }

    /**
     * Each call takes one step through the list and loads that entry's image; it returns true once
     * the list is exhausted, so callers can loop until done.
     */
    public static boolean loadAndTrack(int addr) {
        int entry = nextEntry(addr);
        if (entry > 0) {
            int image = readInt(entry);
            // An entry holding this constant reference is stepped over without loading.
            if (image != -2146828288) {
                loadImage(image);
            }
            // Only this one list is recorded, and only while trackLoads is on; loadedIds must have
            // room for every entry recorded.
            if (addr == -2080178157 && trackLoads && loadedIds != null) {
                loadedIds[loadedCount] = image;
                loadedCount++;
            }
        }
        return entry == -1;
    }

    public static void reloadTracked() {
        if (loadedIds != null) {
            for (int i = 0; i < loadedIds.length; i++) {
                if (loadedIds[i] != -1) {
                    loadImage(loadedIds[i]);
                }
            }
        }
    }

    // Steps a list cursor stored in the first byte: 0 on first call, the next entry's address, or -1 at the end.
    private static int nextEntry(int addr) {
        // The cursor byte lives at the list's own resolved address; entries are the symbolic
        // references that follow, addr + 1, addr + 2 and so on.
        int resolved = resolveAddress(addr);
        int block = (resolved & -1048576) >> 20;
        byte[] data = dataBlocks[block];
        int offset = resolved & 1048575;
        int cursor = data[offset] & 255;
        if (cursor == 0) {
            data[offset] = 1;
            return 0;
        }
        // The low 16 bits hold the entry number, so adding the cursor moves to the entry that many
        // places on.
        int next = resolveAddress(addr + cursor);
        if (readInt(next) != 0) {
            data[offset] = (byte) (data[offset] + 1);
            return next;
        }
        // At the end the cursor is not advanced, so later calls keep returning -1 until
        // resetCursor.
        return -1;
    }

    /**
     * Counts consecutive references, starting at addr itself, whose resolved address holds a
     * nonzero int.
     */
    public static int countEntries(int addr) {
        int count = 0;
        while (readInt(resolveAddress(addr + count)) != 0) {
            count++;
        }
        return count;
    }

    public static String readString(int stringId) {
        // String ids are entry offsets from the table reference read by init.
        int resolved = resolveAddress(stringTableBase + stringId);
        byte[] data = dataBlocks[(resolved & -1048576) >> 20];
        int offset = resolved & 1048575;
        // The bytes up to the terminator are decoded with the platform's default encoding.
        return new String(data, offset, measureRun(data, offset, false, false));
    }

    /**
     * Only records with this type tag are loaded; an image that is already cached is left as it
     * is.
     */
    public static void loadImage(int image) {
        int entry = resolveAddress(image);
        switch (readUnsignedShort(entry)) {
            default:
                return;
            case 29440:
                int id = readId(image);
                if (imageCache[id] == null) {
                    // The record holds a frame-info reference at +4 and a palette reference at +8,
                    // where zero means no palette swap.
                    int frameInfo = readInt(entry + 4);
                    int palette = readInt(entry + 8);
                    int info = resolveAddress(frameInfo);
                    int flags = readUnsignedByteAt(info);
                    // Frame info: byte 0 is flags, the int at +1 is the first frame's reference
                    // (frame i is that reference + i), the short at +5 is the frame count, and
                    // shorts at +9 and +11 follow.
                    int frameCount = readUnsignedShort(info + 5);
                    imageCache[id] = new Image[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        if (((Image[]) imageCache[id])[i] == null) {
                            // The array was just created, so every frame is decoded here.
                            decodeImage((Image[]) imageCache[id], i, resolveAddress(readInt(info + 1) + i), palette);
                        }
                    }
                    // Convert the stored frame counts into frame sizes once.
                    if ((flags & 2 ) == 0) {
                        Image firstFrame = ((Image[])imageCache[id])[0];
                        // Bit 1 is written back into the data block, so loading again after unload
                        // does not divide a second time; a 64-pixel-wide sheet with a stored 4
                        // becomes 16.
                        writeShort(info + 9, (short) (firstFrame.getWidth() / readUnsignedShort(info + 9)));
                        writeShort(info + 11, (short) (firstFrame.getHeight() / readUnsignedShort(info + 11)));
                        writeByte(info, (byte) (readUnsignedByteAt(info) | 2 ));
                        return;
                    }
                    return;
                }
                return;
        }
    }

    // Loads a PNG, optionally replacing its PLTE chunk with an external palette.
    private static void decodeImage(Image[] arr, int index, int addr, int pltAddr) {
        // Frames already decoded are kept.
        if (arr[index] != null) {
            return;
        }
        try {
            if (pltAddr == 0) {
                arr[index] = Image.createImage(resourcePath(addr));
                return;
            }
            // The palette is copied straight into the PNG bytes before the image is created.
            byte[] png = readResource(addr);
            int palette = resolveAddress(pltAddr);
            InputStream input = openResource(palette);
            int pltSize = readInt(palette + 6);
            // Position 37 is the type field of the chunk after the 8-byte signature and the
            // 25-byte IHDR chunk.
            int pos = 37;
            while (true) {
                if (png[pos] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
                    break;
                }
                // From a type field, the next chunk's type lies length + 12 bytes ahead: the
                // length field, type, data, CRC and the next length field.
                pos -= 4;
                pos += (((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255)) + 16;
            }
            // Replacement bytes start at the chunk's length field; the array is not resized, so
            // the palette data replaces exactly pltSize bytes.
            int dst = pos - 4;
            int read = 0;
            try {
                while (true) {
                    read += input.read(png, dst + read, pltSize - read);
                    if (read >= pltSize) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
            // A read error is swallowed, and the image is still created from the bytes read so
            // far.
            input.close();
            arr[index] = Image.createImage(png, 0, png.length);
        } catch (IOException e2) {
        }
    }

    private static InputStream openResource(int addr) {
        return ResourceLoader.getResourceStream(resourcePath(addr));
    }

    /**
     * The resource size is stored as an int at +6 of the resolved record.
     */
    private static byte[] readResource(int addr) {
        InputStream input = openResource(addr);
        int size = readInt(addr + 6);
        byte[] data = new byte[size];
        int read = 0;
        try {
            while (true) {
                read += input.read(data, read, size - read);
                if (read >= size) {
                    break;
                }
            }
            input.close();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Builds "/" plus the low 16 bits of the reference at +2, with a suffix chosen by the record's
     * type tag.
     */
    private static String resourcePath(int addr) {
        int type = readUnsignedShort(addr);
        int ref = readInt(addr + 2);
        int id = ref & 65535;
        StringBuffer buf = new StringBuffer().append("/").append(Integer.toString(id));
        String suffix;
        switch (type) {
            case 29184:
                suffix = ".png";
                break;
            case 30208:
                suffix = ".plte";
                break;
            default:
                suffix = null;
                break;
        }
        return buf.append(suffix).toString();
    }
}
