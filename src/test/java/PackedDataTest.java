/*
 * Checks PackedData.read on pages written with the Bytes writer, then hasLargeGroup and
 * shuffleAndSplit on objects built by hand. The full page fills each list in the order read
 * expects, so the assertions pin that order, and the read position must end on the last byte. The
 * second page shows which counts leave arrays null, and the split test compares its result against
 * the source array as it stands after the call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PackedDataTest {

    // A page that fills every list once, in PackedData.read's order.
    private static byte[] fullPage() {
        Bytes w = new Bytes();
        // Eleven header bytes come before the title and a null label; the assertions fix which of
        // them become headerFlag, code, tag, level, pairIndex and the three flags.
        w.b(7, 99, 2, 15, 99, 99, 3, -1, 1, 0, 1).s("Title").s(null);
        // groups: one with two slots (1 label, 0 labels), one without slots
        w.b(2).b(1, 2, 99, 1, 2).b(1).b(1, 3).s("hi").b(0);
        w.b(0, 1, 99, 0, 0);
        w.b(1); // compact
        w.b(2).b(2, 0, 1).b(1, 5); // blocks
        w.b(9); // requiredMaxStat
        w.b(1).b(16, 2); // item requirements
        w.b(2).b(1, 30).b(2, 10); // stat requirements
        w.b(2); // sections
        // One dialog with two labels, the second with null text.
        w.b(0).b(1).b(99, 4, 1, 0, 2, 1, 3).b(2).b(0, 0).s("a").b(2, 5).s(null);
        // Two tables: id 4 with prompt Q and two choices, then id 5 on the next line with a null
        // prompt and no choices, which leaves all its choice lists null.
        w.b(2).b(4).s("Q").b(2).b(2, 0, 1, -3, 5).s("A").b(1, 1, 0, 2, 0).s("B");
        w.b(5).s(null).b(0);
        w.b(1).b(6, 7).b(1).b(8, 9).b(2).b(3, -4);
        w.b(1).b(0).b(0).b(0).b(0).b(0); // section 1: all lists empty
        w.b(2, -5); // minValue, maxValue
        w.b(2).b(1, 16, 4).b(2, 17, 5);
        w.b(1).b(10, 11, 12);
        w.b(0);
        // Non-ASCII footer text checks that the writer and read agree on the string encoding.
        w.s("F\u00fc\u00df");
        return w.get();
    }

    @Test
    public void readDecodesEveryListInOrder() {
        byte[] data = fullPage();
        PackedData p = new PackedData();
        p.read(data);
        // The read position equals the page length, so read consumed every byte and no more.
        assertEquals(data.length, AnimalScene.readPosition());
        assertEquals(7, p.headerFlag);
        assertEquals(2, p.code);
        assertEquals(15, p.tag);
        assertEquals(3, p.level);
        assertEquals(-1, p.pairIndex);
        assertTrue(p.autoStart && !p.hasBeta && p.isFinal);
        assertEquals("Title", p.title);
        assertNull(p.label);

        assertEquals(2, p.groups.length);
        assertEquals(1, p.groups[0].flags);
        assertEquals(2, p.groups[0].level);
        Label l = p.groups[0].slots[0].labels[0];
        assertEquals(1, l.kind);
        assertEquals(3, l.param);
        assertEquals("hi", l.text);
        assertEquals(0, p.groups[0].slots[1].labels.length);
        assertEquals(1, p.groups[1].level);
        assertNull(p.groups[1].slots);

        assertTrue(p.compact);
        assertArrayEquals(new byte[] { 0, 1 }, p.blocks[0]);
        assertArrayEquals(new byte[] { 5 }, p.blocks[1]);
        assertEquals(9, p.requiredMaxStat);
        assertArrayEquals(new byte[] { 16 }, p.requiredItems);
        assertArrayEquals(new byte[] { 2 }, p.requiredCounts);
        assertArrayEquals(new byte[] { 1, 2 }, p.requiredStats);
        assertArrayEquals(new byte[] { 30, 10 }, p.requiredStatValues);

        FontTables s = p.sections[0];
        assertEquals(0, s.flags);
        Animation d = s.dialogs[0];
        assertEquals(4, d.targetType);
        assertEquals(1, d.targetId);
        assertEquals(0, d.nextPhase);
        assertEquals(2, d.nextIndex);
        assertTrue(d.bindFocus);
        assertEquals(3, d.autoAdvance);
        assertEquals("a", d.labels[0].text);
        assertEquals(2, d.labels[1].kind);
        assertEquals(5, d.labels[1].param);
        assertNull(d.labels[1].text);
        Entry e = s.tables[0];
        assertEquals(4, e.id);
        assertEquals("Q", e.prompt);
        assertArrayEquals(new byte[] { 2, 1 }, e.nextPhases);
        assertArrayEquals(new byte[] { 0, 1 }, e.nextIndices);
        assertArrayEquals(new byte[] { 1, 0 }, e.kinds);
        assertArrayEquals(new byte[] { -3, 2 }, e.statDeltas);
        assertArrayEquals(new byte[] { 5, 0 }, e.scores);
        assertArrayEquals(new String[] { "A", "B" }, e.choices);
        assertEquals(5, s.tables[1].id);
        assertNull(s.tables[1].prompt);
        assertNull(s.tables[1].nextPhases);
        assertNull(s.tables[1].choices);
        assertArrayEquals(new byte[] { 6 }, s.widths);
        assertArrayEquals(new byte[] { 7 }, s.kernings);
        assertArrayEquals(new byte[] { 8 }, s.bitmaps);
        assertArrayEquals(new byte[] { 9 }, s.offsets);
        assertArrayEquals(new byte[] { 3, -4 }, s.triggers);

        FontTables empty = p.sections[1];
        assertEquals(1, empty.flags);
        assertNull(empty.dialogs);
        assertNull(empty.tables);
        assertNull(empty.widths);
        assertNull(empty.bitmaps);
        assertNull(empty.triggers);

        assertEquals(2, p.minValue);
        assertEquals(-5, p.maxValue);
        assertArrayEquals(new byte[] { 1, 2 }, p.firstKeys);
        assertArrayEquals(new byte[] { 16, 17 }, p.secondKeys);
        assertArrayEquals(new byte[] { 4, 5 }, p.thirdKeys);
        assertArrayEquals(new byte[] { 10 }, p.firstAxis);
        assertArrayEquals(new byte[] { 11 }, p.secondAxis);
        assertArrayEquals(new byte[] { 12 }, p.thirdAxis);
        assertNull(p.firstWeights);
        assertEquals("F\u00fc\u00df", p.footer);
    }

    @Test
    public void zeroOrNegativeCountsLeaveArraysNull() {
        Bytes w = new Bytes();
        w.b(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).s(null).s(null);
        // A compact byte of 2 reads as false, unlike the 1 in fullPage, and a section count of -1
        // leaves sections null as a count of 0 does for the other lists.
        w.b(0, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0).s(null); // compact 2, sections -1
        PackedData p = new PackedData();
        p.read(w.get());
        assertNull(p.groups);
        assertFalse(p.compact);
        assertNull(p.blocks);
        assertNull(p.requiredItems);
        assertNull(p.requiredCounts);
        assertNull(p.requiredStats);
        assertNull(p.requiredStatValues);
        assertNull(p.sections);
        assertNull(p.firstKeys);
        assertNull(p.firstAxis);
        assertNull(p.firstWeights);
        assertNull(p.footer);
    }

    /**
     * Table entries stay null; only their number matters to hasLargeGroup in these cases.
     */
    private static FontTables section(int flags, int tables) {
        FontTables s = new FontTables();
        s.flags = (byte) flags;
        s.tables = new Entry[tables];
        return s;
    }

    @Test
    public void hasLargeGroupNeedsTwentyEntriesInAFlagZeroSection() {
        PackedData p = new PackedData();
        // Neither 19 tables under flags 0 nor 20 under flags 1 counts, and the first section,
        // whose tables are null, is passed over; 20 tables under flags 0 make it true.
        p.sections = new FontTables[] { new FontTables(), section(0, 19), section(1, 20) };
        assertFalse(p.hasLargeGroup());
        p.sections[0] = section(0, 20);
        assertTrue(p.hasLargeGroup());
    }

    /**
     * Per-index fields differ between entries while next phases, indices and kinds are the same in
     * all, so copied values can be told from rewritten ones.
     */
    private static Entry[] source(int n) {
        Entry[] src = new Entry[n];
        for (int i = 0; i < n; i++) {
            Entry e = src[i] = new Entry();
            e.id = (byte) i;
            e.prompt = "p" + i;
            e.nextPhases = new byte[] { 2, 2 };
            e.nextIndices = new byte[] { 7, 7 };
            e.kinds = new byte[] { 3, 3 };
            e.scores = new byte[] { (byte) i, 1 };
            e.statDeltas = new byte[] { (byte) -i, 2 };
            e.choices = new String[] { "a" + i, "b" + i };
        }
        return src;
    }

    @Test
    public void shuffleAndSplitKeepsSmallSetsAndChainsTenOfALargeOne() {
        Entry[] small = source(19);
        // Below 20 entries the same array comes back with its order unchanged.
        assertSame(small, PackedData.shuffleAndSplit(small));
        assertEquals("p0", small[0].prompt);

        Entry[] src = source(20);
        // Twenty entries give ten, each matching the source entry at its index, with id set to its
        // position and kind 0; entry j leads to phase 1, index j + 1, so entry 3 leads to index 4,
        // and the last leads to phase 0, index 1.
        Entry[] out = PackedData.shuffleAndSplit(src);
        assertEquals(10, out.length);
        for (int j = 0; j < 10; j++) {
            Entry e = out[j];
            assertEquals(j, e.id);
            assertEquals(src[j].prompt, e.prompt);
            for (int k = 0; k < 2; k++) {
                assertEquals(j == 9 ? 0 : 1, e.nextPhases[k]);
                assertEquals(j == 9 ? 1 : j + 1, e.nextIndices[k]);
                assertEquals(0, e.kinds[k]);
                assertEquals(src[j].scores[k], e.scores[k]);
                assertEquals(src[j].statDeltas[k], e.statDeltas[k]);
                assertEquals(src[j].choices[k], e.choices[k]);
            }
        }
    }
}
