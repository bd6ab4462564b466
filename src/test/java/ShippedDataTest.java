import static org.junit.Assert.*;

import org.junit.Test;

public class ShippedDataTest {

    // Text ids the code asks for: speakers, status texts, stat and entry names, messages, chapter
    // names, screens, the shop and menu 66 (410 + each useItem result the shipped items can give).
    private static final int[][] TEXT_RANGES = { { 0, 3 }, { 13, 13 }, { 27, 29 }, { 47, 48 }, { 50, 55 },
            { 66, 66 }, { 85, 90 }, { 94, 103 }, { 136, 138 }, { 181, 181 }, { 266, 278 }, { 282, 283 },
            { 289, 294 }, { 318, 323 }, { 328, 328 }, { 356, 356 }, { 400, 406 }, { 409, 410 }, { 412, 412 },
            { 415, 417 } };

    // loadStage reads as many pages as the game counts for a chapter; the last one ends the pack.
    @Test
    public void everyChapterPackHoldsTheGamesPageCount() {
        // Twelve chapters, one per FMON pack written by MakeData.
        for (int n = 0; n < 12; n++) {
            GameState.loadStage(n);
            int[] states = GameState.activeSlots();
            String path = "/FMON" + n + ".png";
            GameCanvas.openPack(path);
            // After reading the last page, the read position must equal the file length. So the
            // pack holds exactly as many pages as the game counts, with no trailing bytes.
            GameCanvas.readPackEntry(states.length - 1);
            assertEquals("chapter " + n, GameCanvas.readResource(path).length, AnimalScene.readPosition());
            boolean open = false;
            // A state of 0 marks a page as unlocked.
            for (int s : states)
                open |= s == 0;
            assertTrue("chapter " + n + " has an unlocked page", open);
        }
    }

    @Test
    public void settingsHoldEveryTextTheCodeAsksFor() {
        String text = IniConfig.readStream(GameCanvas.openResource("/settings.ini"));
        IniConfig config = new IniConfig();
        // Splitting on an optional \r accepts both line-ending styles.
        for (String line : text.split("\r?\n"))
            config.parseLine(line, 0, line.length());
        // getText reads from GameCanvas.config, so it must be set before the lookups.
        GameCanvas.config = config;
        for (int[] range : TEXT_RANGES)
            for (int id = range[0]; id <= range[1]; id++)
                assertNotNull("text " + id, GameCanvas.getText(id));
        assertTrue(config.getInt("game", "entries") >= 10);
    }

}
