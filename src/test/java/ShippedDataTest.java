import static org.junit.Assert.*;

import org.junit.Test;

public class ShippedDataTest {

    private static final int[] PAGE_COUNTS = { 15, 18, 15, 11, 13, 14, 11, 14, 13, 12, 11, 16 };

    // Text ids the code asks for: speakers, status texts, stat and entry names, messages, chapter
    // names, screens, the shop and menu 66 (410 + each useItem result the shipped items can give).
    private static final int[][] TEXT_RANGES = { { 0, 3 }, { 13, 13 }, { 27, 29 }, { 47, 48 }, { 50, 55 },
            { 66, 66 }, { 85, 90 }, { 94, 103 }, { 136, 138 }, { 181, 181 }, { 266, 278 }, { 282, 283 },
            { 289, 294 }, { 318, 323 }, { 328, 328 }, { 356, 356 }, { 400, 406 }, { 409, 410 }, { 412, 412 },
            { 415, 417 } };

    @Test
    public void everyChapterPackDecodesItsPages() {
        for (int n = 0; n < PAGE_COUNTS.length; n++) {
            GameState.loadStage(n);
            int[] states = GameState.activeSlots();
            assertEquals("chapter " + n, PAGE_COUNTS[n], states.length);
            boolean open = false;
            for (int s : states)
                open |= s == 0;
            assertTrue("chapter " + n + " has an unlocked page", open);
        }
    }

    @Test
    public void itemsLoadWithNames() {
        ItemTable.load(GameCanvas.readResource("/items.bin"));
        assertEquals(12, ItemTable.items.length);
        for (int id = 16; id <= 27; id++)
            assertNotNull("item " + id, ItemTable.getName(id));
    }

    @Test
    public void settingsHoldEveryTextTheCodeAsksFor() {
        String text = IniConfig.readStream(GameCanvas.openResource("/settings.ini"));
        IniConfig config = new IniConfig();
        for (String line : text.split("\r?\n"))
            config.parseLine(line, 0, line.length());
        GameCanvas.config = config;
        for (int[] range : TEXT_RANGES)
            for (int id = range[0]; id <= range[1]; id++)
                assertNotNull("text " + id, GameCanvas.getText(id));
        assertTrue(config.getInt("game", "entries") >= 10);
    }

    @Test
    public void fontLoads() {
        BitmapFont font = new BitmapFont("/font.bin");
        assertTrue(font.getGlyphHeight() > 0);
        assertTrue(font.charWidth('A') > 0);
    }
}
