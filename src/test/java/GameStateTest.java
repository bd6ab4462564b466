/*
 * Unit-tests GameState.applyHit on small hand-built pages. install writes fresh page, hit, state,
 * score and kind arrays into GameState's private fields by reflection and keeps references to
 * them, so each test reads back what a hit changed. Pages group by their code, and requirements,
 * rewards and state rules are set directly on PackedData fields.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GameStateTest {

    private Player player;
    private int[] states, scores, kinds;
    private boolean[][] hits;

    /**
     * The null target works only because every field set through here is static.
     */
    private static void field(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // A page of group code with one section per trigger list (null = a section without triggers).
    private static PackedData page(int hf, int code, boolean compact, byte[]... triggers) {
        PackedData p = new PackedData();
        p.headerFlag = (byte) hf;
        p.code = (byte) code;
        p.compact = compact;
        p.label = "L" + hf;
        p.sections = new FontTables[triggers.length];
        for (int i = 0; i < triggers.length; i++) {
            p.sections[i] = new FontTables();
            p.sections[i].triggers = triggers[i];
        }
        return p;
    }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            r[i] = (byte) v[i];
        return r;
    }

    /**
     * Must run after the pages are built, since hit arrays take their lengths from each page's
     * sections; it replaces all five arrays, so no state carries over between tests.
     */
    private void install(PackedData... pages) throws Exception {
        int n = pages.length;
        hits = new boolean[n][];
        states = new int[n];
        for (int i = 0; i < n; i++) {
            hits[i] = new boolean[pages[i].sections.length];
            // Compact pages start in state 0 and the others in 1, which the tests treat as open
            // and locked; a finished page ends in 2.
            states[i] = pages[i].compact ? 0 : 1;
        }
        field(GameState.class, "pages", pages);
        field(GameState.class, "pageHits", hits);
        field(GameState.class, "pageStates", states);
        field(GameState.class, "pageScores", scores = new int[n]);
        field(GameState.class, "pageKinds", kinds = new int[n]);
    }

    @Before
    public void setUp() throws Exception {
        // Messages are built from this text section: 85 to 88 name stats, 266 to 268 make the done
        // message, 292 to 294 the group value heading and 328 the next-page prefix.
        IniConfig c = new IniConfig();
        for (String line : new String[] { ":text", "85=Energy", "86=Charm", "87=Wits", "88=Luck", "181=Tired",
                "266=Done:", "267=Ch1", "268=Ch2", "292=Bond ", "293=up", "294=down", "328=Next: " })
            c.parseLine(line, 0, line.length());
        GameCanvas.config = c;
        player = AnimalScene.player = new Player(new int[] { 50, 0, 0, 0, 100, 0 }, null);
        AnimalScene.seqMode = new boolean[] { true, true, true };
        AnimalScene.chapterDone[0] = false;
        GameState.tileFlags = new boolean[10];
        GameState.chapter = 0;
        GameState.currentArea = 15;
        Arrays.fill(GameState.groupShown, false);
        Sprite2.clearAll();
        AnimalScene.messages.removeAllElements();
        ItemTable.items = new ItemTable[4];
        for (int i = 0; i < 4; i++) {
            ItemTable.items[i] = new ItemTable();
            ItemTable.items[i].id = 16 + i;
            ItemTable.items[i].name = "I" + (16 + i);
        }
    }

    @Test
    public void applyHitMarksFirstListingSectionOfUnlockedPagesAndStoresScore() throws Exception {
        install(page(0, 0, true, b(5), b(5), b(6)), page(1, 0, false, b(5)), page(0, 1, false, b(9)),
                page(0, 2, false, b(9)));
        // A hit with false stores 0 over the 9, a true hit with score 0 stores 1, a true hit with
        // 7 stores 7, and id 4, which no section lists, leaves the score alone.
        scores[0] = 9;
        GameState.applyHit(5, 7, false);
        // Only the first section listing id 5 is marked, and page 1 is skipped because it starts
        // locked; page 0 stays in state 0 since its section for id 6 is never hit.
        assertArrayEquals(new boolean[] { true, false, false }, hits[0]);
        assertFalse(hits[1][0]);
        assertEquals(0, scores[0]);
        assertEquals(0, scores[1]);
        GameState.applyHit(5, 0, true);
        assertEquals(1, scores[0]);
        GameState.applyHit(4, 8, true);
        assertEquals(1, scores[0]);
        GameState.applyHit(5, 7, true);
        assertEquals(7, scores[0]);
        assertEquals(0, states[0]);
        assertTrue(AnimalScene.messages.isEmpty());
    }

    @Test
    public void requirementRowsAreAlternativesOfIdsThatMustAllBeDone() throws Exception {
        PackedData both = page(2, 0, false, b(8)), either = page(3, 0, false, b(3)), none = page(4, 0, false, b(9)),
                other = page(5, 1, false, b(9)), foreign = page(6, 0, false, b(9));
        both.blocks = new byte[][] { b(0, 1) };
        either.blocks = new byte[][] { b(7), b(0) };
        other.blocks = new byte[][] { b(0) };
        foreign.blocks = new byte[][] { b(7) };
        install(page(0, 0, true, b(1)), page(1, 0, true, b(2)), both, either, none, other, foreign, page(7, 1, false));
        states[7] = 2; // hf 7 is done, but in group 1
        // Finishing hf 0 opens only pages whose block row is met in group 0: either through its
        // second row, while both still needs hf 1, none has no rows, other is in group 1 and
        // foreign needs hf 7, done only in group 1.
        GameState.applyHit(1, 1, true);
        assertArrayEquals(new int[] { 2, 0, 1, 0, 1, 1, 1, 2 }, states);
        // An opened page sets the tile flags of its trigger ids, 3 here and 8 below, not of its
        // header flag.
        assertTrue(GameState.tileFlags[3]);
        GameState.applyHit(2, 1, true);
        assertArrayEquals(new int[] { 2, 2, 0, 0, 1, 1, 1, 2 }, states);
        assertTrue(GameState.tileFlags[8]);
    }

    @Test
    public void itemStatAndGroupValueRequirementsMustBeReached() throws Exception {
        PackedData items = page(1, 0, false, b(9)), stats = page(2, 0, false, b(9)),
                value = page(3, 0, false, b(9)), all = page(4, 0, false, b(9));
        items.requiredItems = b(16);
        items.requiredCounts = b(2);
        stats.requiredStats = b(1);
        stats.requiredStatValues = b(30);
        value.requiredMaxStat = 20;
        all.requiredItems = b(16, 17);
        all.requiredCounts = b(1, 1);
        all.requiredStats = b(2);
        all.requiredStatValues = b(10);
        all.requiredMaxStat = 5;
        for (PackedData p : new PackedData[] { items, stats, value, all })
            p.blocks = new byte[][] { b(0) };
        install(page(0, 0, true, b(1)), items, stats, value, all);
        // Each single requirement misses by one step: 1 of 2 items, stat 1 at 29 of 30, group
        // value 5 of 20; all opens because equal values, stat 2 at 10 and value 5, are enough.
        player.itemCounts[16] = 1;
        player.itemCounts[17] = 1;
        player.params[1] = 29;
        player.params[2] = 10;
        player.changeMaxStat(0, 5);
        GameState.applyHit(1, 1, true);
        assertArrayEquals(new int[] { 2, 1, 1, 1, 0 }, states);
    }

    @Test
    public void rewardsAreGrantedAndListedInTheFooterMessage() throws Exception {
        PackedData p = page(0, 0, true, b(1));
        p.minValue = 3;
        p.maxValue = 5;
        p.firstKeys = b(1, 2, 2, 3, 3, 0);
        p.secondKeys = b(16, 17, 18, 19, 17, 18);
        p.thirdKeys = b(4, 5, 9, 0, 9, 9);
        p.firstAxis = new byte[6];
        p.secondAxis = b(2, 3, -1, 2, -2, 7);
        p.firstWeights = b(0, 4, 0, 0, 0, 5);
        p.secondWeights = b(99, 99, 99, 99, 99, 99);
        p.thirdWeights = b(-1, -1, -1, -1, -1, -1);
        install(p, page(0, 1, false, b(9)), page(0, 2, false, b(9)));
        // Score 4 reaches minValue 3, so group value 0 rises by maxValue 5 to 5 and one message
        // lists the grants under the up heading; item 17 staying at 0 shows that some reward rows
        // grant nothing.
        GameState.applyHit(1, 4, true);
        assertEquals("Bond up\nI16+1\nI19+1\nCharm+2\nWits+2", AnimalScene.messages.elementAt(0));
        assertEquals(5, player.getMaxStat(0));
        assertEquals(1, player.itemCounts[16]);
        assertEquals(0, player.itemCounts[17]);
        assertEquals(1, player.itemCounts[19]);
        assertArrayEquals(new int[] { 50, 2, 2, 0, 100, 0 }, player.params);
    }

    @Test
    public void groupValueRewardNeedsMinValueAndShowsItsSign() throws Exception {
        PackedData low = page(0, 1, true, b(1)), down = page(1, 1, true, b(2));
        low.minValue = down.minValue = 3;
        low.maxValue = down.maxValue = -2;
        down.firstKeys = b(2);
        down.secondKeys = b(16);
        down.thirdKeys = b(9);
        down.secondAxis = b(-1);
        down.firstWeights = b(0);
        down.secondWeights = b(99);
        down.thirdWeights = b(-1);
        install(low, down, page(0, 0, false, b(9)), page(0, 2, false, b(9)));
        player.changeMaxStat(1, 10);
        player.params[2] = 5;
        // Score 2 is below minValue 3, so group value 1 stays at 10 and only the next-page message
        // is posted; score 3 then adds maxValue -2, 10 - 2 = 8, under the down heading.
        GameState.applyHit(1, 2, true);
        assertEquals(10, player.getMaxStat(1));
        assertEquals("Next: L1", AnimalScene.messages.elementAt(0));
        GameState.applyHit(2, 3, true);
        assertEquals(8, player.getMaxStat(1));
        assertEquals("Bond down\nWits-1", AnimalScene.messages.elementAt(1));
    }

    @Test
    public void stateRulesMatchingTheLastKindRunBeforeTheNextPageMessage() throws Exception {
        PackedData p = page(0, 0, true, b(1));
        p.firstWeights = b(0, 3, 0);
        p.secondWeights = b(1, 2, 3);
        p.thirdWeights = b(2, -1, 1);
        install(p, page(1, 0, false, b(9)), page(2, 0, true, b(9)), page(3, 0, false, b(9)),
                page(1, 1, false, b(9)), page(0, 2, false, b(9)));
        // With kinds[0] = 2, rules whose third weight is 2 or -1 apply: the page whose header flag
        // is the second weight takes the first weight as state, so hf 1 goes to 0 and hf 2 to 3,
        // while the rule with third weight 1 leaves hf 3 at 1 and group 1 is untouched.
        kinds[0] = 2;
        GameState.applyHit(1, 1, true);
        assertArrayEquals(new int[] { 2, 0, 3, 1, 1, 1 }, states);
        assertEquals("Next: L1", AnimalScene.messages.elementAt(0));
        assertEquals(1, AnimalScene.messages.size());
    }

    @Test
    public void nextPageMessageOnlyInSequenceMode() throws Exception {
        // With seqMode[0] cleared, page 0 still finishes but no next-page message is posted.
        AnimalScene.seqMode[0] = false;
        install(page(0, 0, true, b(1)), page(1, 0, true, b(9)), page(0, 1, false, b(9)), page(0, 2, false, b(9)));
        GameState.applyHit(1, 1, true);
        assertEquals(2, states[0]);
        assertTrue(AnimalScene.messages.isEmpty());
    }

    @Test
    public void groupDoneIsAnnouncedOnce() throws Exception {
        GameState.chapter = 1;
        install(page(0, 0, true, b(1)), page(1, 0, true, b(2)), page(0, 1, true, b(3), b(4)), page(0, 2, false, b(9)));
        GameState.applyHit(1, 1, true);
        assertEquals(Arrays.asList("Next: L1"), AnimalScene.messages);
        AnimalScene.messages.removeAllElements();
        // Finishing hf 1 completes group 0; with chapter 1 the expected messages join key 266 with
        // key 268, once in one line and once as two messages.
        GameState.applyHit(2, 1, true);
        assertEquals(Arrays.asList("Done: Ch2", "Done:", "Ch2"), AnimalScene.messages);
        assertTrue(GameState.groupShown[0]);
        assertTrue(GameState.anyGroupShown());
        AnimalScene.messages.removeAllElements();
        // This hit covers one of the two sections of the group 1 page, so that page stays open and
        // nothing is posted.
        GameState.applyHit(3, 1, true);
        assertTrue(AnimalScene.messages.isEmpty());
    }
}
