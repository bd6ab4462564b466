/*
 * Plays the level through JobBase's frame loop: setup walks to two spots, fires at each, and waits
 * until scene state 7. The tests follow Walkers through sprite list 1 and check that a hit on the
 * ghost moves page slot 1 and leaves the level.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The entry level of entry 2, reached as the game reaches it (P1 talked through, fire on the gate). */
public class EntryJobsTest extends JobBase {

    @Before
    public void enterLevel() {
        pages(2, 0);
        idle();
        nextTo(12, 0);
        press(FIRE);
        fireThrough();
        player().params[0] = 40;
        nextTo(61, 2);
        press(FIRE);
        frames(12);
        assertEquals(7, sceneState());
    }

    /**
     * Compares by identity along the nextInList chain from the head of list 1; a Walker dropped
     * from that chain counts as removed.
     */
    private static boolean inList1(Sprite2 sprite) {
        for (Sprite2 s = Sprite2.lists[1]; s != null; s = s.nextInList)
            if (s == sprite)
                return true;
        return false;
    }

    @Test
    public void fireSendsAWalkerThatAWallStopsAndRemoves() {
        player().direction = 1;
        press(FIRE);
        Walker w = (Walker) Sprite2.lists[1];
        assertEquals(1, w.direction);
        // Starts at 120 - 2 + 6 = 124 and moves 6 a frame: 130 after one frame, then 130 + 16 * 6
        // = 226, one step short of the wall.
        assertEquals(120 - 2 + 6, w.getScreenX());
        assertEquals(290 - 12, w.getScreenY());
        frames(1);
        assertEquals(130, w.getScreenX());
        frames(16);
        assertEquals(226, w.getScreenX()); // the right wall starts at 232
        assertTrue(inList1(w));
        frames(8);
        assertFalse(inList1(w));
        assertEquals(226, w.getScreenX());
    }

    @Test
    public void theGhostSendsItsOwnWalkerWhichNeverHitsIt() {
        Ghost ghost = AnimalScene.ghost;
        frames(46);
        Walker own = ghost.lastWalker;
        assertTrue(inList1(own));
        assertSame(ghost, own.owner);
        assertEquals(2, own.direction);
        // Moves the ghost's own Walker 4 pixels into it; state 0 and the Walker staying listed
        // show that its owner is not hit.
        own.setPosition(ghost.getScreenX() + 4, ghost.getScreenY() + 4);
        frames(1);
        assertEquals(0, ghost.state);
        assertTrue(inList1(own));
    }

    @Test
    public void aHitOnTheGhostHitsThePagesSectionAndLeavesTheLevel() {
        Ghost ghost = AnimalScene.ghost;
        put(ghost.getScreenX() + 9, 60);
        press(FIRE);
        frames(1);
        // One frame after the hit the ghost is in state 3 but slot 1 is still 0; the slot reads 2
        // only 20 frames later.
        assertEquals(3, ghost.state);
        assertEquals(0, GameState.activeSlots()[1]);
        frames(20);
        assertEquals(2, GameState.activeSlots()[1]);
        assertEquals(3, player().getMaxStat(0)); // score 10 from one Walker reaches the reward
        frames(12);
        assertEquals(6, sceneState());
        assertNull(AnimalScene.ghost);
        assertEquals(15, GameState.currentArea);
        assertNotNull(find(61, 2));
    }
}
