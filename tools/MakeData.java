// MakeData - data generator for the game's binary resources. Writes into src/main/resources/:
//   FMON0.png .. FMON11.png  chapter packs (not images: short count, then per page int length + page bytes)
//   items.bin                item table
//   font.bin                 2-bit bitmap font, printable ASCII 32..126
// Run by hand from the repo root:   java tools/MakeData.java
// Needs only JDK 17 (java.awt in headless mode for the font). The game never calls this.
// Each file follows its reader: PackedData.read for pages, ItemTable.load and BitmapFont.

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds each resource in memory as big-endian bytes through W, then writes it under OUT; Page,
 * Sec, Dlg, Ent and Row hold the content, and Page.bytes and pack fix the field order.
 */
public class MakeData {

    static final Path OUT = Path.of("src/main/resources");
    /**
     * Page total for each chapter, indexed by chapter number; the builders pad to it and main
     * rejects any list whose size differs.
     */
    static final int[] PAGE_COUNTS = { 15, 18, 15, 11, 13, 14, 11, 14, 13, 12, 11, 16 };

    // ---- byte writer (big-endian) ----
    static final class W {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * Writes each value's low 8 bits, so signed and unsigned byte ranges both pass: -1 and 255
         * both become 0xFF, as with the -1 entries in weights or the default pairIndex.
         */
        W b(int... v) {
            for (int x : v) {
                if (x < -128 || x > 255) throw new IllegalArgumentException("byte out of range: " + x);
                o.write(x);
            }
            return this;
        }
        W n(int count) { // a count byte; must stay a positive signed byte (or 0)
            if (count < 0 || count > 127) throw new IllegalArgumentException("count out of range: " + count);
            return b(count);
        }
        W bool(boolean v) { return b(v ? 1 : 0); }
        /**
         * High byte first: sh(500) writes 1 then 244; the masks mean a negative or wider value
         * never fails the range check, and only its low 16 bits are kept.
         */
        W sh(int v) { return b((v >> 8) & 255, v & 255); }
        /**
         * Two shorts, high half first: 0x00010203 writes 00 01 02 03; the unsigned shift leaves
         * the sign bit in the first byte.
         */
        W i32(int v) { return sh(v >>> 16).sh(v & 0xffff); }
        W s(String t) { // short length + UTF-8; 0 = null
            if (t == null) return sh(0);
            byte[] u = t.getBytes(StandardCharsets.UTF_8);
            // Keeps the length a positive signed short.
            if (u.length > 32767) throw new IllegalArgumentException("string too long");
            sh(u.length);
            o.write(u, 0, u.length);
            return this;
        }
        W raw(byte[] d) { o.write(d, 0, d.length); return this; }
        byte[] bytes() { return o.toByteArray(); }
    }

    // ---- content model ----
    record L(int kind, int param, String text) {}
    /**
     * targetType, targetId and bind are 0, 0 and false for every dialog made through dlg; only the
     * record constructor sets them.
     */
    record Dlg(int targetType, int targetId, int nextPhase, int nextIndex, boolean bind, L... labels) {}
    record Row(int nextPhase, int nextIndex, int kind, int delta, int score, String text) {}
    record Ent(int id, String prompt, Row... rows) {}

    /**
     * One page section: a flags byte, then its dialogs, entries and extra bytes, in that order.
     */
    static final class Sec {
        int flags;
        List<Dlg> dialogs = new ArrayList<>();
        List<Ent> entries = new ArrayList<>();
        int[] extras = {};
        Sec(int flags) { this.flags = flags; }
    }

    static final class Page {
        /**
         * pairIndex defaults to -1 and is written as the byte 255; min and max go out as plain
         * bytes before the triple lists.
         */
        int hf, code, tag, level, pairIndex = -1, requiredMaxStat, min, max;
        boolean alpha, beta, gamma, compact;
        String title, label, footer;
        Integer groupFlags; int groupLevel; String groupText; // one group with one slot holding one label (1,0,text)
        int[][] blocks = {};
        int[] items = {}, stats = {};               // flat (id, value) pairs
        int[] keys = {}, axis = {}, weights = {};   // flat triples
        List<Sec> secs = new ArrayList<>();

        Page(int hf, int code, int tag) { this.hf = hf; this.code = code; this.tag = tag; }
        Page group(int flags, int level, String text) { groupFlags = flags; groupLevel = level; groupText = text; return this; }
        Sec sec(int flags) { Sec s = new Sec(flags); secs.add(s); return s; }

        byte[] bytes() { // strictly in PackedData.read order
            // Every page needs a section; filler gives it one with flags 1 and nothing in it.
            if (secs.isEmpty()) throw new IllegalStateException("page needs a section");
            // Fixed header: hf, a 0, code, tag, two zeros, level and pairIndex, then the alpha,
            // beta and gamma flags and the title and label strings.
            W w = new W().b(hf, 0, code, tag, 0, 0, level, pairIndex).bool(alpha).bool(beta).bool(gamma).s(title).s(label);
            // Without a group, only a zero group count is written; with one, flags, level, a 0
            // byte and a false flag come before the slot and label counts.
            if (groupFlags == null) w.n(0);
            else w.n(1).b(groupFlags, groupLevel, 0).bool(false).n(1).n(1).b(1, 0).s(groupText);
            // compact goes out as a byte, then each block as its own length and values, so blocks
            // {{1}} adds 1, 1, 1.
            w.b(compact ? 1 : 0).n(blocks.length);
            for (int[] bl : blocks) w.n(bl.length).b(bl);
            // items and stats are flat pairs, so each count is half the length: items {23, 1}
            // writes 1, 23, 1.
            w.b(requiredMaxStat).n(items.length / 2).b(items).n(stats.length / 2).b(stats).n(secs.size());
            for (Sec s : secs) {
                w.b(s.flags).n(s.dialogs.size());
                for (Dlg d : s.dialogs) {
                    // Per dialog: a leading 0, target type and id, next phase and index, the bind
                    // flag, another 0 and the label count, then each label as kind, param and
                    // text.
                    w.b(0, d.targetType, d.targetId, d.nextPhase, d.nextIndex).bool(d.bind).b(0).n(d.labels.length);
                    for (L l : d.labels) w.b(l.kind, l.param).s(l.text);
                }
                w.n(s.entries.size());
                for (Ent e : s.entries) {
                    w.b(e.id).s(e.prompt).n(e.rows.length);
                    // Each answer row: next phase and index, kind, delta, score, then its text; a
                    // delta such as -3 goes out as its low byte.
                    for (Row r : e.rows) w.b(r.nextPhase, r.nextIndex, r.kind, r.delta, r.score).s(r.text);
                }
                w.n(0).n(0).n(s.extras.length).b(s.extras); // widths, bitmaps: none
            }
            // Triples, so each count is a third of the length: weights {0, 99, -1} writes 1, 0,
            // 99, 255.
            w.b(min, max).n(keys.length / 3).b(keys).n(axis.length / 3).b(axis).n(weights.length / 3).b(weights);
            return w.s(footer).bytes();
        }
    }

    static L l(int kind, int param, String text) { return new L(kind, param, text); }
    /**
     * Dialogs that need a target type, id or bind use the record constructor instead.
     */
    static Dlg dlg(int nextPhase, int nextIndex, L... labels) { return new Dlg(0, 0, nextPhase, nextIndex, false, labels); }
    /**
     * Every answer row built here leads to phase 2, index 0.
     */
    static Row row(int kind, int delta, int score, String text) { return new Row(2, 0, kind, delta, score, text); }

    /**
     * Padding page with tag 0 and one empty section with flags 1.
     */
    static Page filler(int hf, int code) { Page p = new Page(hf, code, 0); p.sec(1); return p; }

    // ---- chapter content ----
    static final String[][] QUIZ = { // prompt, right answer, two wrong answers
        { "How many legs does a spider have?", "8", "6", "10" },
        { "What is the capital of France?", "Paris", "Rome", "Madrid" },
        { "How many days are in a week?", "7", "5", "10" },
        { "What colour is a clear sky?", "Blue", "Green", "Red" },
        { "Which planet do we live on?", "Earth", "Mars", "Venus" },
        { "What is 5 + 7?", "12", "11", "13" },
        { "How many hours are in a day?", "24", "12", "36" },
        { "Which animal says moo?", "Cow", "Dog", "Cat" },
        { "What is frozen water called?", "Ice", "Steam", "Sand" },
        { "Which is the largest ocean?", "Pacific", "Atlantic", "Indian" },
        { "How many continents are there?", "7", "5", "9" },
        { "What do bees make?", "Honey", "Milk", "Silk" },
        { "Which gas do plants take in?", "Carbon dioxide", "Helium", "Neon" },
        { "What is the capital of Japan?", "Tokyo", "Osaka", "Kyoto" },
        { "How many minutes are in an hour?", "60", "100", "30" },
        { "Which is the tallest animal?", "Giraffe", "Elephant", "Horse" },
        { "Water boils at how many degrees C?", "100", "50", "200" },
        { "How many sides does a triangle have?", "3", "4", "5" },
        { "Which star is closest to Earth?", "The Sun", "Sirius", "Polaris" },
        { "Blue and yellow make which colour?", "Green", "Purple", "Orange" },
        { "Who wrote Romeo and Juliet?", "Shakespeare", "Dickens", "Tolkien" },
        { "What is the largest planet?", "Jupiter", "Saturn", "Neptune" },
    };

    /**
     * Seven authored pages (code 0 with hf 0..3, code 1 with hf 0 and 1, code 2 with hf 0), then
     * hf 9, code 3 fillers pad the list to 15.
     */
    static List<Page> chapter0() {
        List<Page> ps = new ArrayList<>();
        Page p = new Page(0, 0, 15).group(0, 1, "Nice weather today.");
        p.level = 1; p.pairIndex = 0; p.alpha = true; p.compact = true;
        p.title = "Welcome"; p.label = "A new home"; p.footer = "Mimi";
        Sec s = p.sec(0);
        s.dialogs.add(dlg(0, 1, l(0, 0, "@room"), l(0, 0, "You arrive at your new home."),
                l(1, 0, "[100,140,40,40]Hi! I'm Mimi. Look here!")));
        // The only dialog in this chapter with a target (type 4, id 1) and bind set.
        s.dialogs.add(new Dlg(4, 1, 0, 2, true, l(0, 0, "@"), l(1, 1, "That path leads to the park.")));
        s.dialogs.add(dlg(1, 0, l(1, 0, "Now tell me about you.")));
        s.entries.add(new Ent(0, "What do you like?", row(0, 5, 3, "Flowers"), row(1, 2, 2, "Books"), row(0, -3, 0, "Nothing")));
        p.min = 1; p.max = 5; p.keys = new int[] { 4, 16, 1 }; p.axis = new int[] { 0, 100, 0 }; p.weights = new int[] { 0, 99, -1 };
        ps.add(p);

        p = new Page(1, 0, 15).group(0, 2, "The {2} is open.");
        p.level = 2; p.pairIndex = 0; p.blocks = new int[][] { { 0 } };
        p.title = "First trial"; p.label = "Mimi's request"; p.footer = "Mimi";
        p.sec(0).dialogs.add(dlg(2, 0, l(1, 1, "The {2} is open now. Go and try it!"), l(0, 0, "Press fire on the spot.")));
        // A second section with flags 1 carries only the extra byte 2, written after its zero
        // width and bitmap counts.
        p.sec(1).extras = new int[] { 2 };
        p.min = 3; p.max = 3; p.keys = new int[] { 1, 23, 3 }; p.axis = new int[] { 0, 2, 0 }; p.weights = new int[] { 3, 99, -1 };
        ps.add(p);

        p = new Page(2, 0, 1).group(0, 3, "Ready for a quiz?");
        p.level = 3; p.pairIndex = 0; p.blocks = new int[][] { { 1 } };
        p.title = "Quiz"; p.label = "Mimi's quiz"; p.footer = "Mimi";
        s = p.sec(0);
        s.dialogs.add(dlg(1, 0, l(1, 0, "Quiz time! Ten questions, five seconds each.")));
        s.dialogs.add(dlg(2, 0, l(1, 2, "That's all!")));
        // Each QUIZ row becomes one entry whose id is its row index.
        for (int i = 0; i < QUIZ.length; i++) {
            Row[] rows = new Row[3];
            for (int a = 0; a < 3; a++) { // right answer lands at position i % 3
                int ok = a == 0 ? 1 : 0;
                // For i = 4 the right answer (a = 0) fills slot 1 and the wrong ones fill slots 2
                // and 0; only the right answer gets delta 1 and score 1.
                rows[(a + i) % 3] = row(0, ok, ok, QUIZ[i][1 + a]);
            }
            s.entries.add(new Ent(i, QUIZ[i][0], rows));
        }
        p.min = 5; p.max = 2; p.keys = new int[] { 3, 19, 5 }; p.axis = new int[] { 0, 1, 0 }; p.weights = new int[] { 5, 99, -1 };
        ps.add(p);

        p = new Page(3, 0, 15).group(0, 4, "See you soon.");
        p.level = 4; p.pairIndex = 0; p.blocks = new int[][] { { 2 } }; p.requiredMaxStat = 3;
        p.items = new int[] { 23, 1 }; p.stats = new int[] { 1, 2 }; p.gamma = true;
        p.title = "Moving day"; p.label = "Mimi's farewell"; p.footer = "Mimi";
        p.sec(0).dialogs.add(dlg(2, 0, l(1, 3, "You did it! Chapter one is over."), l(2, 5, "One week later...")));
        ps.add(p);

        p = new Page(0, 1, 1).group(1, 1, "Yo.");
        p.level = 1; p.pairIndex = 1; p.compact = true;
        p.title = "Kai"; p.label = "Meet Kai"; p.footer = "Kai";
        s = p.sec(0);
        s.dialogs.add(dlg(1, 0, l(1, 0, "Hey, I'm Kai. I run the club.")));
        s.entries.add(new Ent(0, "Join the club?", row(1, 3, 2, "Yes"), row(2, -1, 0, "No")));
        p.weights = new int[] { 0, 1, 1, 3, 1, 2 }; // state rules: kind 1 opens hf 1 of group 1, kind 2 closes it
        ps.add(p);

        p = new Page(1, 1, 1).group(1, 2, "Welcome, member.");
        p.level = 2; p.pairIndex = 1;
        p.title = "Club"; p.label = "Kai's club"; p.footer = "Kai";
        p.sec(0).dialogs.add(dlg(2, 0, l(1, 1, "Welcome to the club! The {7} is open for you.")));
        p.sec(1).extras = new int[] { 7 };
        ps.add(p);

        p = new Page(0, 2, 1).group(2, 1, "La la la.");
        p.level = 1; p.pairIndex = 2; p.compact = true;
        p.title = "Lulu"; p.label = "Meet Lulu"; p.footer = "Lulu";
        p.sec(0).dialogs.add(dlg(2, 0, l(1, 0, "I'm Lulu. Nice to meet you!")));
        p.keys = new int[] { 2, 26, 0 }; p.axis = new int[] { 0, 3, 0 }; p.weights = new int[] { 0, 99, -1 };
        ps.add(p);

        while (ps.size() < PAGE_COUNTS[0]) ps.add(filler(9, 3));
        return ps;
    }

    static List<Page> chapter(int n) { // chapters 1..10
        List<Page> ps = new ArrayList<>();
        Page p = new Page(0, 0, 15).group(0, 1, "Hello again.");
        p.compact = true; p.alpha = true; p.gamma = true;
        // Text is numbered from 1, so chapter index 3 shows "Chapter 4" and "Day 4".
        p.title = "Chapter " + (n + 1); p.label = "Day " + (n + 1); p.footer = "Mimi";
        p.sec(0).dialogs.add(dlg(2, 0, l(0, 0, "Chapter " + (n + 1) + "."), l(1, 0, "A new day with Mimi.")));
        ps.add(p);
        // Pads to PAGE_COUNTS[n] pages with hf 9 fillers, code 1 at odd positions and code 2 at
        // even ones: chapter 3's 11 pages get five of each.
        for (int i = 1; i < PAGE_COUNTS[n]; i++) ps.add(filler(9, i % 2 == 1 ? 1 : 2));
        return ps;
    }

    static List<Page> chapter11() {
        List<Page> ps = new ArrayList<>();
        // Four fillers take hf 0 to 3 with code 0, ahead of the authored page with hf 4.
        for (int i = 0; i < 4; i++) ps.add(filler(i, 0));
        Page p = new Page(4, 0, 15).group(0, 1, "Hello again.");
        p.compact = true; p.alpha = true;
        p.title = "Last day"; p.label = "Goodbye"; p.footer = "Mimi";
        p.sec(0).dialogs.add(dlg(2, 0, l(1, 0, "This is our last day together."), l(0, 0, "The end.")));
        p.weights = new int[] { 3, 0, -1, 3, 1, -1, 3, 2, -1, 3, 3, -1 }; // close P0..P3, so group 0 ends
        ps.add(p);
        // Eleven more fillers bring the total to 16: positions 5..9 get code 1, 10..14 get code 2
        // and 15 gets code 3.
        for (int i = 5; i < 16; i++) ps.add(filler(9, i < 10 ? 1 : i < 15 ? 2 : 3));
        return ps;
    }

    /**
     * Framing costs a 2-byte page count plus 4 bytes per page, so three pages add 14 bytes around
     * their content.
     */
    static byte[] pack(List<Page> pages) {
        W w = new W().sh(pages.size());
        // bytes() runs once per page, so the length prefix matches exactly the bytes that follow
        // it.
        for (Page p : pages) { byte[] b = p.bytes(); w.i32(b.length).raw(b); }
        return w.bytes();
    }

    // ---- items ----
    static byte[] items() {
        Object[][] it = { // id, name, type, price, multiplier, consumable, description, effects (id, amount)...
            { 16, "Cut", 2, 100, 10, true, "Removes the weakest answer from a choice.", new int[] {} },
            { 17, "Pause", 2, 100, 10, true, "Stops the timer on a choice screen.", new int[] {} },
            { 18, "Swap", 2, 150, 10, true, "Gives you a new question in a quiz.", new int[] {} },
            { 19, "Hint", 2, 200, 10, true, "Moves the cursor to the best answer.", new int[] {} },
            { 20, "Lamp", 2, 300, 10, true, "Lights a lamp that starts a special mode.", new int[] {} },
            { 21, "Red ribbon", 1, 400, 10, false, "A red ribbon that makes you more charming.", new int[] { 5, 1, 1, 5 } },
            { 22, "Blue ribbon", 1, 400, 10, false, "A blue ribbon that makes you look clever.", new int[] { 5, 2, 2, 5 } },
            { 23, "Snack", 0, 50, 8, true, "A tasty snack that gives you energy.", new int[] { 0, 10 } },
            { 24, "Map", 2, 500, 10, true, "A map that shows the way to a hidden place.", new int[] {} },
            { 25, "Charm", 2, 500, 10, true, "A lucky charm that opens a special gate.", new int[] {} },
            { 26, "Bell", 2, 500, 10, true, "A little bell that rings up a surprise.", new int[] {} },
            { 27, "Letter", 3, 0, 10, false, "A letter from an old friend.", new int[] {} },
        };
        // The item count is a single count byte, so the table can hold at most 127 items.
        W w = new W().n(it.length);
        for (Object[] r : it) {
            int[] fx = (int[]) r[7];
            // Per item: id byte, name, type byte, price as a short because prices reach 500,
            // multiplier byte, consumable flag, description and the number of effect pairs.
            w.b((int) r[0]).s((String) r[1]).b((int) r[2]).sh((int) r[3]).b((int) r[4]).bool((boolean) r[5]).s((String) r[6]).n(fx.length / 2);
            // Each effect is an id byte and an amount short: Snack's {0, 10} writes 0, 0, 10.
            for (int k = 0; k < fx.length; k += 2) w.b(fx[k]).sh(fx[k + 1]);
        }
        return w.bytes();
    }

    // ---- font: ASCII 32..126, height 13, 2 bits per pixel (1 = text, 2 = shadow right/below) ----
    static byte[] font() {
        final int h = 13, first = 32, last = 126;
        // One scratch canvas, 52 by 13, is reused for every glyph; the width check below keeps
        // each glyph at 26 columns or fewer, so it fits.
        BufferedImage img = new BufferedImage(4 * h, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        FontMetrics fm = g.getFontMetrics();
        int baseline = h - 1 - fm.getDescent(); // keeps the bottom row free for the shadow
        int count = last - first + 1;
        // This header is written low byte first, unlike the rest of W: 95 glyphs give 95, 0, then
        // height 13 and 2 bits per pixel.
        W w = new W().b(count & 255, count >> 8, h, 2);
        for (char c = first; c <= last; c++) {
            // A zero-width glyph is widened to one column so that its bitmap is never empty.
            int width = Math.max(1, fm.charWidth(c));
            if (width > 2 * h) throw new IllegalStateException("glyph too wide: " + c);
            g.setColor(Color.BLACK);
            // Clearing to black before each draw keeps the previous glyph out of the sample.
            g.fillRect(0, 0, img.getWidth(), h);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, baseline);
            boolean[][] ink = new boolean[h][width];
            // A pixel counts as ink when its blue channel is above 127; with white text on black,
            // that picks out the drawn strokes.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < width; x++) ink[y][x] = (img.getRGB(x, y) & 0xff) > 127;
            // Four 2-bit pixels per byte plus one spare byte: width 6 gives 78 pixels, which is 19
            // full bytes, so 20 in all.
            byte[] px = new byte[1 + ((width * h) >> 2)];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < width; x++) {
                    // Ink wins; a blank pixel becomes shadow when the pixel to its left or above
                    // has ink, which puts the shadow right of and below the strokes.
                    int v = ink[y][x] ? 1 : (x > 0 && ink[y][x - 1]) || (y > 0 && ink[y - 1][x]) ? 2 : 0;
                    int i = y * width + x;
                    // Pixel i lands in byte i / 4 at bit 2 × (i % 4), lowest bits first: i = 9
                    // goes to byte 2 at bits 2 and 3.
                    px[i >> 2] |= v << ((i & 3) << 1);
                }
            // Each glyph: character code low byte first, then its width, then its bitmap.
            w.b(c & 255, c >> 8, width).raw(px);
        }
        return w.bytes();
    }

    public static void main(String[] args) throws Exception {
        // Set before font() creates any image, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        // Chapters 0 and 11 have their own builders; chapters 1 to 10 share chapter(n).
        for (int n = 0; n < PAGE_COUNTS.length; n++) {
            List<Page> pages = n == 0 ? chapter0() : n == 11 ? chapter11() : chapter(n);
            if (pages.size() != PAGE_COUNTS[n]) throw new IllegalStateException("chapter " + n + " page count");
            write("FMON" + n + ".png", pack(pages));
        }
        write("items.bin", items());
        write("font.bin", font());
    }

    /**
     * Replaces any existing file of that name and prints its size.
     */
    static void write(String name, byte[] data) throws Exception {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + " " + data.length + " bytes");
    }
}
