// Packs the game's resources from the text sources in src/main/data into the classes folder:
// one /<name>.bin block per <name>.txt, the placeholder PNGs, the font sheets and the MIDI files.
// Run by Maven (pom.xml, phase generate-resources):  java Packer.java <data dir> <output dir>
// The text format is described at the top of src/main/data/me.txt.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import javax.imageio.ImageIO;

public class Packer {
    static final String[] LANGUAGES = {"en", "fr", "it", "ge", "sp"};
    // Characters of a font sheet beyond a-z, A-Z, 0-9 (Latin-1; 0xB0 is the degree sign GameScene writes).
    static final String EXTRA = ".,:;!?'\"-+/()%&*#=<>_@\u00b0\u00e0\u00e2\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef"
            + "\u00f4\u00f9\u00fb\u00fc\u00f6\u00e4\u00df\u00f1\u00e1\u00ed\u00f3\u00fa\u00ec\u00f2\u00c9\u00c4\u00d6\u00dc\u00bf\u00a1\u00c0\u00c1";

    static class Entry { int table, num, width = 4; List<Object> items = new ArrayList<>(); int size, offset; }
    static class Block {
        int index = -1; String name;
        List<Entry> entries = new ArrayList<>();   // table entries, in the order their data is laid out
        List<Entry> fixed = new ArrayList<>();     // "at N" regions: num = absolute offset
    }
    record Ref(String name) {}
    record Width(int bytes) {}

    static final Map<String, int[]> names = new HashMap<>();   // name -> block, table, entry
    static Path out;
    static String where;

    public static void main(String[] args) throws Exception {
        Path in = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        List<Block> blocks = new ArrayList<>();
        try (var files = Files.list(in)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".txt")).sorted().toList()) blocks.add(parse(p));
        }
        // Packing starts only after every file is parsed, because references are resolved while
        // packing and a name may be defined in any file.
        for (Block b : blocks) Files.write(out.resolve(b.name + ".bin"), pack(b));
        // Every language holds the entries of the English strings, in the same order.
        Map<String, List<Integer>> numbers = new HashMap<>();
        for (Block b : blocks) numbers.put(b.name, b.entries.stream().map(e -> e.num).toList());
        for (String lang : LANGUAGES) {
            // A missing language file counts as no entries and fails here. Only entry numbers and
            // their order are compared, not tables.
            if (!numbers.getOrDefault("strings_" + lang, List.of()).equals(numbers.get("strings_en")))
                throw new IllegalArgumentException("strings_" + lang + ".txt: not the entries of strings_en.txt in the same order");
        }
    }

    static RuntimeException error(String msg) { return new IllegalArgumentException(where + ": " + msg); }

    static Block parse(Path file) throws Exception {
        Block b = new Block();
        b.name = file.getFileName().toString().replaceFirst("\\.txt$", "");
        int table = -1;
        Entry cur = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            where = file.getFileName() + ":" + ++lineNo;
            List<String> t = tokens(line);
            if (t.isEmpty()) continue;
            String w = t.get(0);
            if (w.equals("block")) { b.index = num(t.get(1)); continue; }
            if (w.equals("table")) { table = num(t.get(1)); cur = null; continue; }
            // An "at" region belongs to no table and gets no index slot; its number is the
            // absolute offset, and lines that follow add to it.
            if (w.equals("at")) { cur = new Entry(); cur.num = num(t.get(1)); b.fixed.add(cur); data(cur, t, 2); continue; }
            if (w.equals("image")) { image(b, table, t); cur = null; continue; }
            if (w.equals("music")) { cur = entry(b, table, t.get(1), t.get(2)); music(cur, t.get(3), num(t.get(4))); continue; }
            if (w.matches("e\\d+")) {
                int first = 1;
                String name = null;
                // A token ending in ':' names the entry, so references can use that name instead
                // of bN:tN:eN.
                if (t.size() > 1 && t.get(1).endsWith(":")) { name = t.get(1).substring(0, t.get(1).length() - 1); first = 2; }
                cur = entry(b, table, w.substring(1), name);
                data(cur, t, first);
                continue;
            }
            if (cur == null) throw error("data outside an entry: " + line);
            data(cur, t, 0);
        }
        if (b.index < 0) throw error("no 'block' line");
        return b;
    }

    static Entry entry(Block b, int table, String number, String name) {
        if (table < 0) throw error("entry before any 'table' line");
        Entry e = new Entry();
        e.table = table;
        e.num = num(number);
        for (Entry o : b.entries) if (o.table == table && o.num == e.num) throw error("entry " + e.num + " defined twice");
        b.entries.add(e);
        if (name != null) {
            // The block index is read when the entry is defined, so the 'block' line must come
            // before any named entry. Defining a name again is allowed only for the same address.
            int[] addr = {b.index, table, e.num}, old = names.put(name, addr);
            if (old != null && !Arrays.equals(old, addr)) throw error("name " + name + " already means another entry");
        }
        return e;
    }

    // Data items: numbers (width int, short or byte as last switched), "strings" (NUL-terminated),
    // zero N, pad N "text" (padded with byte 31, no NUL), font ..., and references (a name, or b0:t10:e6).
    static void data(Entry e, List<String> t, int i) throws Exception {
        for (; i < t.size(); i++) {
            String s = t.get(i);
            switch (s) {
                case "int" -> e.width = 4;
                case "short" -> e.width = 2;
                case "byte" -> e.width = 1;
                case "zero" -> e.items.add(new byte[num(t.get(++i))]);
                case "pad" -> {
                    // The text is copied without its NUL and the rest is filled with 31. Example:
                    // pad 6 "ab" gives 'a' 'b' 31 31 31 31. The text must fit in N bytes.
                    byte[] p = new byte[num(t.get(++i))], str = text(t.get(++i));
                    Arrays.fill(p, (byte) 31);
                    System.arraycopy(str, 0, p, 0, str.length - 1);
                    e.items.add(p);
                }
                case "font" -> {
                    // Takes the next five tokens: sheet id, "family", size, bold or any other
                    // word, and colour in hex.
                    e.items.add(font(num(t.get(i + 1)), text(t.get(i + 2)), num(t.get(i + 3)), t.get(i + 4).equals("bold"), hex(t.get(i + 5))));
                    i += 5;
                }
                default -> {
                    if (s.startsWith("\"")) e.items.add(text(s));
                    else if (s.matches("-?\\d+|0x[0-9a-fA-F]+")) { e.items.add(new Width(e.width)); e.items.add(num(s)); }
                    else e.items.add(new Ref(s));
                }
            }
        }
    }

    // image ENTRY NAME ID WxH COLOUR COLS ROWS SPAN ["frame|texts"]  or  image ENTRY NAME ID font COLS ROWS SPAN
    // Writes the image entry (this table), its frame-info record (table 2) and its PNG resource entry (table 3),
    // both under entry number ID, and the PNG /ID.png (a font sheet's PNG is drawn by its "font" item).
    static void image(Block b, int table, List<String> t) throws Exception {
        // In the font form, token 4 is "font" and there is no size or colour, so the grid starts
        // one token earlier.
        int id = num(t.get(3)), k = t.get(4).equals("font") ? 5 : 6;
        int cols = num(t.get(k)), rows = num(t.get(k + 1)), span = num(t.get(k + 2));
        Entry img = entry(b, table, t.get(1), t.get(2));
        // 12 bytes: short 0x7300, short ID, a reference to the frame record, then int 0.
        data(img, List.of("short", "0x7300", String.valueOf(id), "int", "b" + b.index + ":t2:e" + id, "0"), 0);
        // Tables 2 and 3 are numbered by ID, so two images with the same ID in one block fail as
        // "defined twice".
        data(entry(b, 2, "" + id, null), List.of("byte", "0", "int", "b" + b.index + ":t3:e" + id, "short", "1", "" + span, "" + cols, "" + rows), 0);
        data(entry(b, 3, "" + id, null), List.of("short", "0x7200", "int", "" + id, "0"), 0);
        if (k == 5) return;
        String[] size = t.get(4).split("x");
        int w = num(size[0]), h = num(size[1]);
        if (cols < 1 || rows < 1 || cols > w || rows > h || span < 1) throw error("bad frame grid");
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(hex(t.get(5))));
        g.fillRect(0, 0, w, h);
        if (t.size() > k + 3) {   // one text per frame, drawn in the middle of its cell
            String[] labels = new String(text(t.get(k + 3)), StandardCharsets.ISO_8859_1).replace("\0", "").split("\\|");
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 10));
            FontMetrics fm = g.getFontMetrics();
            int cw = w / cols, ch = h / rows;
            for (int f = 0; f < labels.length; f++) {
                // Centres each label in its cell. Example: cell width 32 and text width 20 give x
                // = cell start + 6. The baseline is centred on ascent minus descent.
                int x = f % cols * cw + (cw - fm.stringWidth(labels[f])) / 2, y = f / cols * ch + (ch + fm.getAscent() - fm.getDescent()) / 2;
                outlined(g, labels[f], x, y, Color.WHITE);
            }
        }
        ImageIO.write(im, "png", out.resolve(id + ".png").toFile());
    }

    static void outlined(Graphics2D g, String s, int x, int y, Color c) {
        g.setColor(Color.BLACK);
        // Nine black copies at offsets -1..1, then the colour on top, give a 1-pixel outline.
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) g.drawString(s, x + dx, y + dy);
        g.setColor(c);
        g.drawString(s, x, y);
    }

    // A bitmap font: draws the sheet /ID.png and returns the glyph table FontRenderer.setFont reads
    // (flags 15: a-z, A-Z, 0-9 as ranges, the EXTRA characters as extended records, 0xFF at the end).
    static byte[] font(int id, byte[] family, int size, boolean bold, int colour) throws Exception {
        Font f = new Font(new String(family, 0, family.length - 1, StandardCharsets.ISO_8859_1), bold ? Font.BOLD : Font.PLAIN, size);
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g0.getFontMetrics(f);
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + EXTRA;
        // The +2 here and in each glyph width leaves room for the outline on both sides.
        int h = fm.getAscent() + fm.getDescent() + 2;
        List<Integer> counts = new ArrayList<>();
        int[] xs = new int[chars.length()], rowOf = new int[chars.length()];
        int x = 0, row = 0, n = 0;
        for (int i = 0; i < chars.length(); i++) {
            int w = fm.charWidth(chars.charAt(i)) + 2;
            // The sheet is 256 pixels wide, so a glyph that would pass the edge starts a new row.
            // Every x offset stays below 256 and fits a byte.
            if (x + w > 256) { counts.add(n); row++; x = 0; n = 0; }
            xs[i] = x; rowOf[i] = row; x += w; n++;
        }
        counts.add(n);
        BufferedImage im = new BufferedImage(256, h * counts.size(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setFont(f);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Header: 0, 0, line height, 0xFF, space width, flags 15, row count, then one glyph count
        // per row.
        t.write(new byte[]{0, 0, (byte) h, -1, (byte) fm.charWidth(' '), 15, (byte) counts.size()});
        for (int c : counts) t.write(c);
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            outlined(g, String.valueOf(c), xs[i] + 1, rowOf[i] * h + 1 + fm.getAscent(), new Color(colour));
            // The first 62 characters (a-z, A-Z, 0-9) are known from the ranges. Only the EXTRA
            // characters store their own code.
            if (i >= 62) t.write((byte) c);
            t.write(xs[i]);
            t.write(fm.charWidth(c) + 2);
        }
        t.write(0xFF);
        ImageIO.write(im, "png", out.resolve(id + ".png").toFile());
        return t.toByteArray();
    }

    // music ENTRY NAME "/path.mid" NOTE: the path string, and a minimal MIDI file playing that one note.
    static void music(Entry e, String path, int note) throws Exception {
        byte[] p = text(path);
        e.items.add(p);
        // Delta 0, note on at velocity 100, 96 ticks, note off, then end of track.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Format 0, one track, 96 ticks per quarter note, so the note lasts one quarter. The
        // 12-byte track length fits the last length byte.
        m.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        m.write(track);
        // Drops the first character and the NUL. "/a.mid" is stored as 7 bytes and written as
        // a.mid in the output folder.
        Files.write(out.resolve(new String(p, 1, p.length - 2, StandardCharsets.ISO_8859_1)), m.toByteArray());
    }

    // Block layout: table directory at 0 (u16 index-array offset, u16 data base = 0), the index arrays,
    // then the entries' data in the order they were written; "at" regions are kept where they are.
    static byte[] pack(Block b) {
        where = b.name + ".txt";
        int tables = 0;
        // Tables are numbered 0 to the highest used. A table without entries still gets a
        // directory slot and an empty index array.
        for (Entry e : b.entries) tables = Math.max(tables, e.table + 1);
        int[] maxEntry = new int[tables], indexAt = new int[tables];
        Arrays.fill(maxEntry, -1);
        for (Entry e : b.entries) maxEntry[e.table] = Math.max(maxEntry[e.table], e.num);
        for (Entry e : b.fixed) e.size = size(e);
        // alloc checks the fixed regions in one pass. Sorting by address means that skipping one
        // region can only run into a later one, which the same pass still checks.
        b.fixed.sort(Comparator.comparingInt(f -> f.num)); // alloc skips them in address order
        // The directory holds 4 bytes per table. Its data-base halves stay 0.
        int[] cursor = {4 * tables};
        // Two bytes per entry number from 0 to the highest. Unused numbers stay 0.
        for (int t = 0; t < tables; t++) indexAt[t] = alloc(b, cursor, 2 * (maxEntry[t] + 1));
        for (Entry e : b.entries) { e.size = size(e); e.offset = alloc(b, cursor, e.size); }
        int end = cursor[0];
        for (Entry e : b.fixed) end = Math.max(end, e.num + e.size);
        // Offsets are u16, so the data must end at or below 65535.
        if (end > 65535) throw error("block larger than 64 KB: use a data base per table");
        byte[] d = new byte[end];
        for (int t = 0; t < tables; t++) put(d, 4 * t, indexAt[t], 2);
        for (Entry e : b.entries) { put(d, indexAt[e.table] + 2 * e.num, e.offset, 2); write(d, e.offset, e); }
        for (Entry e : b.fixed) write(d, e.num, e);
        // 13-byte header: big-endian data length in bytes 0-3, block index in byte 5, the rest 0.
        byte[] file = new byte[13 + end];
        put(file, 0, end, 4);
        file[5] = (byte) b.index;
        System.arraycopy(d, 0, file, 13, end);
        return file;
    }

    static int alloc(Block b, int[] cursor, int n) {
        // Half-open overlap test: when the span cursor..cursor+n meets a fixed region, the cursor
        // moves past it.
        for (Entry f : b.fixed) if (cursor[0] < f.num + f.size && f.num < cursor[0] + n) cursor[0] = f.num + f.size;
        cursor[0] += n;
        return cursor[0] - n;
    }

    /**
     * Must count exactly what write() stores. The width starts at 4 for each entry, as it does in
     * write().
     */
    static int size(Entry e) {
        int n = 0, width = 4;
        for (Object o : e.items) {
            if (o instanceof Width w) width = w.bytes();
            else if (o instanceof Integer) n += width;
            else if (o instanceof Ref) n += 4;
            else n += ((byte[]) o).length;
        }
        return n;
    }

    static void write(byte[] d, int at, Entry e) {
        int width = 4;
        for (Object o : e.items) {
            if (o instanceof Width w) width = w.bytes();
            else if (o instanceof Integer v) { put(d, at, v, width); at += width; }
            else if (o instanceof Ref r) { put(d, at, ref(r.name()), 4); at += 4; }
            else { byte[] a = (byte[]) o; System.arraycopy(a, 0, d, at, a.length); at += a.length; }
        }
    }

    static int ref(String s) {
        int[] a = names.get(s);
        // "b0:t10:e6" becomes "0:t10:e6" and splits into 0, 10, 6.
        if (a == null && s.matches("b\\d+:t\\d+:e\\d+")) a = Arrays.stream(s.substring(1).split(":[te]")).mapToInt(Integer::parseInt).toArray();
        if (a == null) throw error("unknown name " + s);
        // Bit 31 set, block in bits 26-30, table in bits 16-25, entry in bits 0-15. b0:t10:e6
        // gives 0x800A0006. Larger fields would run into each other.
        return 0x80000000 | a[0] << 26 | a[1] << 16 | a[2];
    }

    static void put(byte[] d, int at, int v, int width) {
        // Big-endian, low bytes only. put(d, 0, 0x1234, 2) gives 0x12 0x34, and wider values are
        // cut off.
        for (int i = width - 1; i >= 0; i--, v >>= 8) d[at + i] = (byte) v;
    }

    static int num(String s) { return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s); }

    static int hex(String s) { return Integer.parseInt(s, 16); }

    // A quoted token as Latin-1 bytes with a closing NUL; \n is byte 10, \xNN any byte.
    static byte[] text(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Skips both quotes. After a backslash, any character other than n or x stands for itself,
        // so \" and \\ give " and \.
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 'x') { c = (char) hex(s.substring(i + 1, i + 3)); i += 2; }
            }
            if (c > 255) throw error("not a Latin-1 character: " + c);
            o.write(c);
        }
        o.write(0);
        return o.toByteArray();
    }

    // Splits a line into words and "quoted strings"; # starts a comment outside quotes.
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') break;
            if (Character.isWhitespace(c)) { i++; continue; }
            int j = i + 1;
            if (c == '"') {
                while (j < line.length() && line.charAt(j) != '"') j += line.charAt(j) == '\\' ? 2 : 1;
                j++;
            } else {
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) j++;
            }
            t.add(line.substring(i, j));
            i = j;
        }
        return t;
    }
}
