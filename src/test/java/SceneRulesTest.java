/*
 * Checks that sprite list 2 stays ordered by depth, then y, then x, with ties in insertion order,
 * through outside and self unlinking. It also checks that hitTestTiles counts a marked object only
 * when its first argument is true, while walls and cells past the area's edge always hit. Sprites
 * made by the helper share one static update counter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the jobs rest on: the sprite lists and the area grid (Walker rules: EntryJobsTest). */
public class SceneRulesTest extends JobBase {

    /**
     * Reset to 0 just before runUpdates, so the count covers that pass only.
     */
    private static int updates;

    private static Sprite2 sprite(int x, int y, int depth, final boolean quits) {
        Sprite2 s = new Sprite2() {
            void update() {
                updates++;
                if (quits)
                    unlink();
            }
        };
        s.init(1, new int[] { AnimalScene.toFixed(x), AnimalScene.toFixed(y), AnimalScene.toFixed(depth) });
        // Inserted at once, so creation order decides between equal keys: a and e both sit at (50,
        // 10, 0), and a comes first.
        Sprite2.insertIntoList(s, 2);
        return s;
    }

    private static void assertList(Sprite2... expected) {
        Sprite2 s = Sprite2.lists[2], prev = null;
        for (Sprite2 e : expected) {
            assertSame(e, s);
            assertSame(prev, s.prevInList);
            prev = s;
            s = s.nextInList;
        }
        assertNull(s);
    }

    @Test
    public void listsKeepKeyOrderAndSurviveUnlinking() {
        Sprite2.clearList(2);
        Sprite2 a = sprite(50, 10, 0, false), b = sprite(10, 20, 0, false), c = sprite(90, 10, 0, false),
                d = sprite(0, 5, 1, false), e = sprite(50, 10, 0, false);
        assertList(a, e, c, b, d); // depth, then y, then x; equal keys in insertion order
        a.unlink();
        c.unlink();
        assertList(e, b, d);
        // q sorts to the head at (0, 0, 0) and unlinks itself in its update; 4 updates show that
        // e, b and d still ran after it.
        Sprite2 q = sprite(0, 0, 0, true);
        updates = 0;
        Sprite2.runUpdates(2);
        assertEquals(4, updates);
        assertList(e, b, d);
        assertNull(q.nextInList);
    }

    @Test
    public void objectsBlockOnlyWhenAskedAndWallsAlways() {
        Sprite2 mimi = find(12, 0); // its cells: x 153..167, y 142..150
        assertFalse(AnimalScene.hitTestTiles(false, 155, 143, 160, 148));
        assertTrue(AnimalScene.hitTestTiles(true, 155, 143, 160, 148));
        AnimalScene.markGrid(mimi, 1, false);
        assertFalse(AnimalScene.hitTestTiles(true, 155, 143, 160, 148));
        AnimalScene.markGrid(mimi, 1, true);
        assertTrue(AnimalScene.hitTestTiles(true, 155, 143, 160, 148));
        assertTrue(AnimalScene.hitTestTiles(false, 236, 150, 240, 156)); // the wall at 232..248
        // A box whose right edge is 232 only touches the wall's start and does not hit.
        assertFalse(AnimalScene.hitTestTiles(true, 220, 150, 232, 156));
        assertTrue(AnimalScene.hitTestTiles(false, 470, 100, 481, 110)); // past the area's edge
    }
}
