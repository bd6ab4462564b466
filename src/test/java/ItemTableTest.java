/*
 * Loads an item table from bytes built here and checks ItemTable.useItem and consumeItems against
 * a player owning one or two of each item, with coins in params[4]. useItem answers -1 for an
 * unknown or unowned item, 0 when applied, and other codes when nothing changes or the item is
 * special.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ItemTableTest {

    private Player player;

    // id, type, base value, multiplier, consumable, then effect pairs (id, amount)
    private static void item(Bytes w, int id, int type, int value, int mult, boolean consumable, int... effects) {
        // Follows the layout ItemTable.load reads: id, name, type, short base value, multiplier,
        // consumable flag, description, then an effect count with a byte param index and a short
        // amount per effect.
        w.b(id).s("N" + id).b(type).sh(value).b(mult, consumable ? 1 : 0).s("D" + id).b(effects.length / 2);
        for (int i = 0; i < effects.length; i += 2)
            w.b(effects[i]).sh(effects[i + 1]);
    }

    @Before
    public void setUp() {
        // The leading 11 is the number of records that follow.
        Bytes w = new Bytes().b(11);
        item(w, 16, 2, 100, 10, true);
        item(w, 19, 0, 10, 10, false, 3, 4);
        item(w, 20, 2, 300, 10, true);
        item(w, 21, 1, 400, 10, false, 5, 1, 1, 5);
        item(w, 22, 1, 400, 10, false, 5, 2, 2, 5);
        item(w, 23, 0, 50, 8, true, 0, 10);
        item(w, 24, 2, 500, 10, true);
        item(w, 25, 2, 500, 10, true);
        item(w, 26, 2, 500, 10, true);
        item(w, 27, 3, 0, 10, false);
        item(w, 28, 0, 1000, 10, true, 4, -300);
        ItemTable.load(w.get());
        // Item counts come as id and count pairs; 30 is owned but has no table record.
        player = AnimalScene.player = new Player(new int[] { 50, 0, 0, 0, 1000, 0 },
                new int[] { 16, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 2, 24, 1, 25, 1, 26, 1, 27, 1, 30, 1 });
        GameState.state = 0;
        Arrays.fill(AnimalScene.bonusUnlocked, false);
    }

    @Test
    public void useItemRefusesUnknownOrUnownedItems() {
        assertEquals(-1, ItemTable.useItem(30));
        assertEquals(-1, ItemTable.useItem(28));
    }

    @Test
    public void useItemAppliesEffectsAndConsumesOnlyConsumables() {
        assertEquals(0, ItemTable.useItem(23));
        assertEquals(60, player.params[0]);
        assertEquals(1, player.itemCounts[23]);
        assertEquals(0, ItemTable.useItem(19));
        assertEquals(4, player.params[3]);
        assertEquals(1, player.itemCounts[19]);
        player.params[0] = 100;
        // 6 comes back when nothing happens: stat 0 is already 100 for item 23, and item 16 has no
        // effects; neither is used up.
        assertEquals(6, ItemTable.useItem(23));
        assertEquals(1, player.itemCounts[23]);
        assertEquals(6, ItemTable.useItem(16));
        assertEquals(1, player.itemCounts[16]);
    }

    @Test
    public void modeItemTwentySwitchesToTenOnce() {
        assertEquals(0, ItemTable.useItem(20));
        assertEquals(10, GameState.state);
        assertEquals(0, player.itemCounts[20]);
        player.itemCounts[20] = 1;
        // Once state is 10, item 20 answers 2 and is kept.
        assertEquals(2, ItemTable.useItem(20));
        assertEquals(1, player.itemCounts[20]);
    }

    @Test
    public void typeOneItemsSwapAndReverseEachOther() {
        assertEquals(0, ItemTable.useItem(21));
        assertEquals(1, player.params[5]);
        assertEquals(5, player.params[1]);
        // Item 21 set params[5] to 1 and params[1] to 5; a second use answers 5 and changes
        // nothing, and item 22 takes params[1] back to 0 while setting params[5] to 2 and
        // params[2] to 5.
        assertEquals(5, ItemTable.useItem(21));
        assertEquals(5, player.params[1]);
        assertEquals(0, ItemTable.useItem(22));
        assertEquals(2, player.params[5]);
        assertEquals(0, player.params[1]);
        assertEquals(5, player.params[2]);
        assertEquals(1, player.itemCounts[21]);
        assertEquals(1, player.itemCounts[22]);
    }

    @Test
    public void specialItemsSetFlagsOrAnswerSeven() {
        assertEquals(7, ItemTable.useItem(27));
        assertEquals(1, player.itemCounts[27]);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, ItemTable.useItem(24 + i));
            assertTrue(AnimalScene.bonusUnlocked[i]);
            assertEquals(0, player.itemCounts[24 + i]);
        }
        assertFalse(AnimalScene.bonusUnlocked[3]);
    }

    @Test
    public void consumeItemsBuysWhileCoinsLast() {
        player.params[4] = 100;
        // Each unit of item 23 costs 40 here: two take 80 of the 100 coins, leaving 20, the third
        // is refused, and false comes back after the partial buy.
        assertFalse(ItemTable.consumeItems(23, 3));
        assertEquals(4, player.itemCounts[23]);
        assertEquals(20, player.params[4]);
        player.params[4] = 200;
        assertTrue(ItemTable.consumeItems(16, 2));
        assertEquals(3, player.itemCounts[16]);
        assertEquals(0, player.params[4]);
        assertFalse(ItemTable.consumeItems(31, 1));
    }
}
