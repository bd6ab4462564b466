/*
 * Plays the home area 15 and the park area 1 frame by frame through the JobBase helpers and checks
 * walking, warps, talking, level entries, the shop, the rest spot and the item menu. The first
 * test runs with the opening dialog still active; every other test calls idle() first and then
 * places the player with put or nextTo before pressing keys.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The home area (15) and the park (1) as the shipped game builds them. */
public class AreaJobsTest extends JobBase {

    @Test
    public void startShowsHomeWithPlayerHotspotsAndTheAutoStartDialog() {
        // The player and at least one sprite of each hotspot type 12 and 60 to 63 must be in list
        // 0.
        assertEquals(15, GameState.currentArea);
        Set<Integer> types = new HashSet<Integer>();
        boolean player = false;
        for (Sprite2 s = Sprite2.lists[0]; s != null; s = s.nextInList) {
            player |= s == player();
            types.add(s.type);
        }
        assertTrue(player);
        assertTrue(types.containsAll(Arrays.asList(12, 60, 61, 62, 63)));
        assertEquals(120, player().getScreenX());
        assertTrue(GameState.isActive());
        assertEquals("@room", line());
    }

    @Test
    public void walkingStopsAtAWall() {
        idle();
        put(200, 200);
        // Player.update moves 2 pixels a frame, so 5 frames take x from 200 to 210; 20 more would
        // reach 250, but the tile test stops it at 226.
        GameCanvas.keysHeld = 1 << RIGHT;
        frames(5);
        assertEquals(210, player().getScreenX());
        frames(20);
        assertEquals(226, player().getScreenX()); // the wall starts at 232
        assertEquals(1, player().direction);
    }

    @Test
    public void fireOnTheParkWarpLeadsToItsSpawn() {
        idle();
        nextTo(60, 1);
        press(FIRE);
        // The warp counts down 15 frames; after 14 the area is already 1, and after 11 more the
        // player is at the park spawn 30, 200.
        assertEquals(15, AnimalScene.warpCountdown);
        frames(14);
        assertEquals(1, GameState.currentArea);
        assertNotNull(find(60, 1));
        frames(11);
        assertEquals(30, player().getScreenX());
        assertEquals(200, player().getScreenY());
        assertNull(find(60, 1));
        assertNotNull(find(12, 2));
    }

    @Test
    public void aSameAreaWarpOnlyMovesThePlayer() {
        // A warp to the current area only moves the player, to 400, 130 facing down.
        idle();
        nextTo(60, 15);
        press(FIRE);
        frames(14);
        assertEquals(400, player().getScreenX());
        assertEquals(130, player().getScreenY());
        assertEquals(2, player().direction);
        assertEquals(15, GameState.currentArea);
        assertNotNull(find(60, 15));
    }

    @Test
    public void theWarpToArea100LeadsToTheChapterScreen() {
        idle();
        nextTo(60, 100);
        press(FIRE);
        frames(14 + 7);
        assertEquals(100, GameState.currentArea);
        assertEquals(5, sceneState());
    }

    @Test
    public void talkStartsTheCharactersPageThenItsMarkerGoesAndItsGroupNameShows() {
        // Param 0 of a character is 1 while it has a page to play; after Lulu's page it is 0, Kai
        // keeps 1, and the next fire shows her name.
        idle();
        nextTo(60, 1);
        press(FIRE);
        frames(25);
        Sprite2 lulu = find(12, 2);
        assertEquals(1, lulu.params[0]);
        nextTo(12, 2);
        press(FIRE);
        assertEquals("I'm Lulu. Nice to meet you!", line());
        fireThrough();
        assertEquals(0, lulu.params[0]); // her only page is over
        assertEquals(1, find(12, 1).params[0]); // Kai still has one
        press(FIRE);
        assertFalse(GameState.isActive());
        assertEquals("Lulu", GameState.message);
    }

    @Test
    public void entryNeedsItsIdAndEnergy() {
        idle();
        // Without tile flag 2 fire does nothing; with it, energy below 40 is refused; with 40 the
        // level starts within 12 frames.
        nextTo(61, 2);
        press(FIRE);
        assertFalse(AnimalScene.hasOverlay());
        GameState.tileFlags[2] = true;
        press(FIRE);
        assertEquals("You need energy 40 to enter.", AnimalScene.messages.elementAt(0));
        dismiss();
        player().params[0] = 40;
        press(FIRE);
        frames(12);
        assertNotNull(AnimalScene.ghost);
        assertEquals(2, AnimalScene.levelEntry);
    }

    @Test
    public void entry7OpensOnceTheCharmIsUsed() {
        idle();
        GameState.tileFlags[7] = true;
        player().params[0] = 40;
        nextTo(61, 7);
        press(FIRE);
        // Without the Charm, entry 7 shows screen 356 instead of starting the level.
        assertEquals(356, screen());
        assertNull(AnimalScene.ghost);
        press(FIRE);
        nextTo(63, 1);
        press(FIRE);
        press(UP); // owned 16..23, 25, 27: wraps to 27
        press(UP); // 25 Charm
        press(FIRE);
        dismiss();
        press(BACK);
        nextTo(61, 7);
        press(FIRE);
        frames(12);
        assertNotNull(AnimalScene.ghost);
        assertEquals(7, AnimalScene.levelEntry);
    }

    @Test
    public void theShopSellsItsItemForTheDiscountedPrice() {
        idle();
        nextTo(62, 23);
        press(FIRE);
        assertTrue(AnimalScene.inShop);
        assertEquals(23, AnimalScene.shopItem);
        // From 2000 coins and one item 23, a sale takes the scaled price, below the base value;
        // one coin short changes nothing.
        int price = ItemTable.getScaledValue(23);
        assertTrue(price < ItemTable.getValue(23, false));
        press(FIRE);
        assertEquals(2000 - price, player().params[4]);
        assertEquals(2, player().itemCounts[23]);
        dismiss();
        player().params[4] = price - 1;
        press(FIRE);
        assertEquals("Not enough coins.", AnimalScene.messages.lastElement());
        assertEquals(2, player().itemCounts[23]);
        assertEquals(price - 1, player().params[4]);
    }

    @Test
    public void theRestSpotRaisesEnergyThreeTimes() {
        idle();
        nextTo(63, 0);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
            dismiss();
        }
        assertEquals(3, GameState.bonusCount);
        int energy = player().params[0];
        assertTrue(energy >= 38 + 3 && energy <= 38 + 12);
        press(FIRE);
        assertEquals("You have rested enough today.", AnimalScene.messages.elementAt(0));
        assertEquals(energy, player().params[0]);
    }

    @Test
    public void theMenuSpotUsesAnOwnedItem() {
        idle();
        nextTo(63, 1);
        press(FIRE);
        assertTrue(AnimalScene.inMenu);
        assertEquals(66, screen());
        press(UP); // owned 16..23, 25, 27: wraps to 27
        press(UP);
        press(UP); // 23 Snack
        // The one owned Snack raises energy from 38 to 48 and leaves none; screen 66 is the menu.
        press(FIRE);
        assertEquals("Snack: Used.", AnimalScene.messages.elementAt(0));
        assertEquals(48, player().params[0]);
        assertEquals(0, player().itemCounts[23]);
        dismiss();
        press(BACK);
        assertFalse(AnimalScene.inMenu);
    }
}
