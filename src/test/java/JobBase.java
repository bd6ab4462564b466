import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;

/** Starts the shipped game as the MIDlet does and drives AnimalScene.update() frame by frame. */
abstract class JobBase {
    static final int UP = 1, DOWN = 2, RIGHT = 4, FIRE = 5, BACK = 16;

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Player player() {
        return AnimalScene.activeScene;
    }

    @Before
    public void startGame() {
        AnimalScene.messages.removeAllElements();
        GameState.reset();
        GameState.currentGroup = 15;
        GameState.chapter = 0;
        GameState.bonusCount = 0;
        GameState.state = 0;
        GameState.isBusy = false;
        GameState.overlay = null;
        set(GameState.class, "isSkipping", false);
        set(GameState.class, "textDone", false);
        Arrays.fill((String[]) get(GameState.class, "groupNames"), null);
        Arrays.fill((boolean[]) get(AnimalScene.class, "sectionsShown"), false);
        AnimalScene.inShop = AnimalScene.inMenu = AnimalScene.confirmLock = AnimalScene.flagM = false;
        AnimalScene.actionPressed = false;
        AnimalScene.dirtyFlags[0] = false;
        Arrays.fill(AnimalScene.bonusUnlocked, false);
        AnimalScene.setScreenState(0, 0, false);
        AnimalScene.mode2 = 0;
        GameCanvas.keysHeld = GameCanvas.keysPressed = 0;
        GameCanvas.touched = -1;
        GameCanvas.inputDelay = 0;
        AnimalScene.init();
    }

    // One frame with the keys (bit per index) pressed in it.
    static void frame(int keys, int touched) {
        GameCanvas.frameDelta = GameCanvas.frameTime = 33;
        GameCanvas.keysPressed = keys;
        GameCanvas.touched = touched;
        AnimalScene.update();
    }

    static void press(int key) {
        frame(1 << key, key);
    }

    static void touch(int area) {
        frame(0, area);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame(0, -1);
    }

    // Fire once the line is typed out (what paint does when the whole line has been drawn).
    static void fire() {
        set(GameState.class, "textDone", true);
        press(FIRE);
    }

    // Fire until no dialog runs and no message is left.
    static void fireThrough() {
        for (int i = 0; i < 400 && (GameState.isActive() || !AnimalScene.messages.isEmpty()); i++)
            fire();
    }

    static void dismiss() {
        for (int i = 0; i < 20 && !AnimalScene.messages.isEmpty(); i++)
            press(FIRE);
    }

    static void put(int x, int y) {
        player().setPosition(x, y);
    }

    static String line() {
        return ((Animation) get(GameState.class, "currentDialog")).getLine();
    }

    static int phase() {
        return (Integer) get(GameState.class, "phase");
    }

    static int screen() {
        return (Integer) get(AnimalScene.class, "screenId");
    }

    static int sceneState() {
        return (Integer) get(AnimalScene.class, "state");
    }

    // Ends the auto-started dialog: the area is free to walk.
    static void idle() {
        GameState.reset();
        frames(1);
    }

    // Page states of chapter 0, from P0 on.
    static void pages(int... states) {
        System.arraycopy(states, 0, GameState.activeSlots(), 0, states.length);
    }

    static Sprite2 find(int type, int subType) {
        for (Sprite2 s = Sprite2.lists[0]; s != null; s = s.nextInList)
            if (s.type == type && s.subType == subType)
                return s;
        return null;
    }

    // Puts the player just below a spot or character so that it is in reach.
    static void nextTo(int type, int subType) {
        Sprite2 s = find(type, subType);
        put(s.getScreenX(), s.getScreenY() + 12);
    }
}
