/*
 * Plays the pages of chapter 0 frame by frame and checks dialog typing, the choice screen with its
 * cursor, timer and option items, the quiz page with its retry menu, the chapter end and the page
 * queries. Private GameState and AnimalScene fields are read by name through get, so renaming them
 * breaks these tests. toChoice and toQuiz bring the game to a page's first question before a test
 * acts.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** The pages of chapter 0 as the shipped game plays them. */
public class DialogJobsTest extends JobBase {

    // P0 up to its choice screen (the view waits 3 s on the park warp on the way).
    private static void toChoice() {
        // Fires at most 200 times, so a change that never reaches phase 1 fails the test instead
        // of hanging it.
        for (int i = 0; i < 200 && phase() != 1; i++)
            fire();
    }

    private static Entry question() {
        // The current question is the entry of the private levels array at the private phaseIndex.
        return ((Entry[]) get(GameState.class, "levels"))[(Integer) get(GameState.class, "phaseIndex")];
    }

    private static int choiceCount() {
        return question().choices.length;
    }

    @Test
    public void fireGoesThroughTheTypedLinesAndATargetHoldsTheText() {
        assertEquals("@room", line());
        frames(5); // the picture line goes on by itself
        assertEquals("You arrive at your new home.", line());
        assertTrue(shows("Narrator", 3, 238, 2));
        assertTrue(shows("You", 3, 255, 0));
        assertFalse(shows("You a", 3, 255, 0)); // one character a frame
        press(FIRE); // the first press only shows the whole line
        assertTrue(shows("You arrive at your new home.", 3, 255, 0));
        press(FIRE);
        frames(40);
        assertTrue(shows("Mimi", 3, 238, 2));
        assertTrue(shows("Hi! I'm Mimi. Look here!", 3, 255, 0));
        press(FIRE);
        frames(2);
        assertEquals("That path leads to the park.", line());
        fire(); // dialog 1 done: the view goes to the park warp for 3 s
        frames(1);
        assertSame(find(60, 1), AnimalScene.currentActor);
        // While the view rests on the park warp, 88 fire presses do not move the text on; the warp
        // stays current actor until 4 frames later.
        for (int i = 0; i < 88; i++)
            press(FIRE); // the text waits
        assertEquals("Now tell me about you.", line());
        assertTrue(AnimalScene.currentActor.isAnimating());
        frames(4);
        assertNull(AnimalScene.currentActor);
        assertEquals(0, phase());
    }

    // A line may end in a backslash or be empty; typing it out must not run past its ends.
    @Test
    public void aLineEndingInABackslashOrEmptyIsTypedOut() {
        frames(5);
        Animation dialog = (Animation) get(GameState.class, "currentDialog");
        // Swaps the current label's text so that typing reaches a trailing backslash, which
        // TextRenderer reads as the start of a style code with no digit after it.
        dialog.labels[dialog.frameIndex].text = "Home\\";
        frames(8);
        assertTrue(shows("Home", 3, 255, 0));
        dialog.labels[dialog.frameIndex].text = "";
        frames(2);
        press(FIRE);
        // line() returns the label text raw, so the next label's bracketed four numbers come
        // before its words.
        assertEquals("[100,140,40,40]Hi! I'm Mimi. Look here!", line());
    }

    // The font reads the same from a stream that hands out a few bytes a call, as streams may.
    @Test
    public void theFontReadsTheSameFromAStreamGivingShortReads() throws Exception {
        final ClassLoader parent = getClass().getClassLoader();
        // Classes without a dot in their name are defined by this loader from their class files,
        // so the BitmapFont it loads asks this loader for /font.bin; dotted names, such as the
        // library ones, go to the parent.
        ClassLoader shortReads = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0)
                    return super.loadClass(name, resolve);
                // A class already defined here is returned, since defining it a second time would
                // throw LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null)
                    return c;
                byte[] b = GameCanvas.readResource("/" + name + ".class");
                return defineClass(name, b, 0, b.length);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read hands out at most 3 bytes, so a reader that expects one call
                        // to fill its buffer would leave bitmapData short or different.
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        };
        Object font = shortReads.loadClass("BitmapFont").getConstructor(String.class).newInstance("/font.bin");
        Field read = font.getClass().getDeclaredField("bitmapData"), whole = BitmapFont.class.getDeclaredField("bitmapData");
        read.setAccessible(true);
        whole.setAccessible(true);
        assertArrayEquals((byte[]) whole.get(new BitmapFont("/font.bin")), (byte[]) read.get(font));
    }

    @Test
    public void upDownMoveTheCursorWithWrapAndFireTakesTheChoice() {
        toChoice();
        frames(1);
        assertEquals(Arrays.asList("Choose with up/down or 2/8.", "Fire or 5 takes the choice.",
                "The bar fills in 5 seconds; then the choice is taken.", "Keys 1/3/7/9 or a touch use the items:",
                "1 Cut drops a choice, 3 Swap asks anew,", "7 Pause stops the bar, 9 Hint finds the best."),
                AnimalScene.messages);
        dismiss();
        // Key codes 8 and 14 are digits 2 and 8, which act as up and down as in Player.held.
        press(UP); // 0 -> 2
        press(14); // key 8: down, 2 -> 0
        press(DOWN); // 0 -> 1
        press(8); // key 2: up, 1 -> 0
        press(DOWN);
        assertTrue(AnimalScene.messages.isEmpty());
        press(FIRE); // "Books": kind 1, group value +2, score 2
        // pageKinds[0] keeps the kind of the chosen answer, and the choice adds 2 to group value
        // 0.
        assertEquals(2, GameState.getScore());
        assertEquals(1, ((int[]) get(GameState.class, "pageKinds"))[0]);
        assertEquals(2, player().getMaxStat(0));
    }

    @Test
    public void theTimeOutTakesTheHighlightedChoice() {
        toChoice();
        frames(1);
        dismiss();
        press(DOWN);
        // 140 frames fall short of the bar's 5 seconds; the loop then waits up to 10 frames for
        // the timeout to take "Books".
        frames(140); // 4.7 s
        assertEquals(1, phase());
        for (int i = 0; i < 10 && phase() == 1; i++)
            frames(1);
        assertEquals(2, GameState.getScore()); // "Books"
        assertEquals(2, player().getMaxStat(0));
    }

    @Test
    public void optionItemsOnTheirKeys() {
        toChoice();
        frames(1);
        dismiss();
        // touch takes a key code; digits 1, 3, 7 and 9 are codes 7, 9, 13 and 15, 6 above the
        // digit as with 2 at 8. Each use takes one item: Cut 16 from 2 to 1, Pause 17 and Hint 19
        // to 1, while Swap 18 stays at 2 on this page.
        touch(7); // Cut drops "Nothing"
        assertEquals(2, choiceCount());
        assertEquals(1, player().itemCounts[16]);
        touch(9); // Swap only on a quiz page
        assertEquals(2, player().itemCounts[18]);
        touch(13); // Pause
        assertEquals(1, player().itemCounts[17]);
        // With the bar paused, 200 frames pass and the question stays up.
        frames(200);
        assertEquals(1, phase());
        press(DOWN);
        touch(15); // Hint: back to "Flowers"
        assertEquals(1, player().itemCounts[19]);
        press(FIRE);
        assertEquals(3, GameState.getScore());
    }

    // Area 1 with the quiz page P2 open and Mimi talked to: the first question is up.
    private static void toQuiz() {
        // Enters area 1 through beginGame(6), waits 21 frames and talks to Mimi; the messages are
        // cleared so later checks see only new ones.
        pages(2, 2, 0);
        idle();
        GameState.currentArea = 1;
        AnimalScene.beginGame(6);
        frames(21);
        nextTo(12, 0);
        press(FIRE);
        fire();
        frames(1);
        AnimalScene.messages.removeAllElements();
    }

    // Answers the questions until the retry question is up.
    private static void answerAll() {
        // Screen 0 holds while questions run; any other screen, such as the retry question 282,
        // ends the loop, with 40 fires as its bound.
        for (int i = 0; i < 40 && screen() == 0; i++)
            fire();
    }

    @Test
    public void swapAsksAnewOnAQuizPage() {
        toQuiz();
        assertEquals(1, phase());
        String prompt = question().prompt;
        touch(9);
        // Swap uses one of the two items 18 and puts up a different prompt.
        assertEquals(1, player().itemCounts[18]);
        assertNotEquals(prompt, question().prompt);
    }

    @Test
    public void finishingP0RewardsAndOpensP1AndP1ShowsTheEntryIcon() {
        toChoice();
        AnimalScene.messages.removeAllElements();
        press(FIRE); // "Flowers": score 3
        frames(1);
        // Answer "Flowers" scores 3; the reward raises Cut from 2 to 3 and coins from 2000 to
        // 2100.
        assertEquals(Arrays.asList("Bond up\nCut+1\nCoins+100", "Next: Mimi's request"), AnimalScene.messages);
        assertEquals(3, player().itemCounts[16]);
        assertEquals(2100, player().params[4]);
        assertEquals(0, GameState.activeSlots()[1]);
        fireThrough();
        // Tile flag 2 is set only once Mimi's request, page 1, has been played; then gate 61/2
        // shows icon frame 8.
        assertFalse(GameState.tileFlags[2]);
        nextTo(12, 0);
        press(FIRE);
        fireThrough();
        assertTrue(GameState.tileFlags[2]);
        Sprite2 gate = find(61, 2);
        assertEquals(1, gate.params[1]);
        assertEquals(8, gate.iconSprite.getFrame());
    }

    @Test
    public void retryMenuOfTheQuizPage() {
        toQuiz();
        answerAll();
        assertEquals(282, screen());
        int score = GameState.getScore();
        assertTrue(score >= 0 && score <= 10);
        assertEquals(score, (int) (Integer) get(AnimalScene.class, "screenValue"));
        press(FIRE); // yes: 1500 coins, played again
        // Retrying costs 1500 of the 2000 coins and restarts the page with score 0; with 500 left
        // the next yes leads to screen 283 and its shop, and BACK returns to 282 with slot 2 still
        // 0.
        assertEquals(500, player().params[4]);
        assertEquals(0, GameState.getScore());
        assertTrue(GameState.isActive());
        assertEquals(0, screen());
        fire();
        answerAll();
        press(FIRE); // yes without the coins
        assertEquals(283, screen());
        press(FIRE); // yes: the shop
        assertTrue(AnimalScene.inShop);
        press(BACK);
        assertFalse(AnimalScene.inShop);
        assertEquals(282, screen());
        assertEquals(0, GameState.activeSlots()[2]);
    }

    @Test
    public void noEndsTheQuizPageAndUnlocksTheFinalPage() {
        toQuiz();
        // Charm 2 and group value 3 are set before answering; saying no leaves coins at 2000 and
        // sets slot 2 to 2 and slot 3 to 0.
        player().params[1] = 2;
        player().changeMaxStat(0, 3);
        answerAll();
        press(DOWN);
        press(FIRE); // no
        assertEquals(2, GameState.activeSlots()[2]);
        assertEquals(0, GameState.activeSlots()[3]);
        assertEquals(2000, player().params[4]);
    }

    @Test
    public void theFinalPageEndsTheChapterAndFireLoadsTheNext() {
        pages(2, 2, 2, 0);
        idle();
        nextTo(12, 0);
        press(FIRE);
        for (int i = 0; i < 10 && GameState.isActive(); i++)
            fire();
        assertTrue(AnimalScene.chapterDone[0]);
        frames(20);
        assertEquals(5, sceneState());
        dismiss();
        // The chapter changes only on fire after the chapter screen; chapter 1 is shown as
        // "Chapter 2.".
        assertEquals(0, GameState.chapter);
        press(FIRE);
        assertEquals(1, GameState.chapter);
        assertEquals(15, GameState.currentArea);
        assertTrue(GameState.isActive());
        assertEquals("Chapter 2.", line());
    }

    @Test
    public void chapter11EndsWithGroup0() {
        GameState.chapter = 11;
        GameState.loadStage(11);
        idle();
        AnimalScene.beginGame(6);
        frames(21);
        for (int i = 0; i < 10 && GameState.isActive(); i++)
            fire();
        // Chapter 11's closing page sets slot 0 to 3 and closingPageDone, not chapterDone[0], and
        // still reaches the chapter screen.
        assertEquals(3, GameState.activeSlots()[0]);
        assertTrue(AnimalScene.closingPageDone);
        assertFalse(AnimalScene.chapterDone[0]);
        frames(20);
        assertEquals(5, sceneState());
    }

    @Test
    public void pageQueriesOnChapter0() {
        assertEquals(0, GameState.getScore());
        // canExit is false while the opening dialog runs and true after idle().
        assertFalse(GameState.canExit());
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, GameState.pagesInGroup(0));
        assertArrayEquals(new int[] { 6 }, GameState.pagesInGroup(2));
        // A group without pages gives null rather than an empty array; page 0 is described as
        // "?????".
        assertNull(GameState.pagesInGroup(4));
        assertEquals("Quiz", GameState.getPageTitle(2));
        assertEquals("Mimi's request", GameState.getPageLabel(1));
        assertEquals("Needs: Bond 3 items Snack1 pcs Charm2 ", GameState.describePage(3));
        assertEquals("?????", GameState.describePage(0));
        assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 1, 0 }, Arrays.copyOf(GameState.activeSlots(), 7));
        assertArrayEquals(new byte[] { 0, 1, 2 }, GameState.collectOptions(1));
        assertNull(GameState.collectOptions(2));
        assertEquals("Yo.", GameState.pickDialog(1).getLine());
        assertNull(GameState.pickDialog(5));
        assertNull(GameState.collectFlagged(15));
        assertArrayEquals(new boolean[] { false, true, true }, GameState.activeFlags(1));
        assertArrayEquals(new boolean[] { true, false, false }, GameState.activeFlags(15));
        assertFalse(GameState.anyGroupShown());
        idle();
        assertTrue(GameState.canExit());
    }
}
