import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Starts the shipped game as the MIDlet does and runs it frame by frame as GameCanvas.run() does:
 * AnimalScene.update(), then AnimalScene.paint() on the canvas's 240x320 image.
 */
abstract class JobBase {
    /**
     * press(k) sets bit 1 << k and also reports k as the touched area.
     */
    static final int UP = 1, DOWN = 2, RIGHT = 4, FIRE = 5, BACK = 16;
    static final Image screen;

    // MicroEmulator's default device, installed once, makes images and graphics in a plain JVM.
    static {
        // The device is installed before new GameCanvas() so the canvas can make its image; screen
        // is then read from the canvas.
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return JobBase.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, JobBase.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        new GameCanvas();
        screen = (Image) get(GameCanvas.class, "screen");
    }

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
        return AnimalScene.player;
    }

    @Before
    public void startGame() {
        // The game keeps its state in statics, so each test resets what an earlier one may have
        // changed; init runs last so that it sees the reset values.
        AnimalScene.messages.removeAllElements();
        GameState.reset();
        GameState.currentArea = 15;
        GameState.chapter = 0;
        GameState.bonusCount = 0;
        GameState.state = 0;
        GameState.isBusy = false;
        GameState.focusedSprite = null;
        set(GameState.class, "isSkipping", false);
        Arrays.fill((String[]) get(GameState.class, "groupNames"), null);
        Arrays.fill((boolean[]) get(AnimalScene.class, "sectionsShown"), false);
        AnimalScene.inShop = AnimalScene.inMenu = AnimalScene.confirmLock = AnimalScene.closingPageDone = false;
        AnimalScene.actionPressed = false;
        AnimalScene.chapterDone[0] = false;
        Arrays.fill(AnimalScene.bonusUnlocked, false);
        AnimalScene.setScreenState(0, 0, false);
        AnimalScene.levelEntry = 0;
        GameCanvas.keysHeld = GameCanvas.keysPressed = 0;
        GameCanvas.touched = -1;
        GameCanvas.inputDelay = 0;
        AnimalScene.init();
    }

    // One frame with the keys (bit per index) pressed in it.
    static void frame(int keys, int touched) {
        // A fixed 33 ms per frame makes timed behaviour the same on every run.
        GameCanvas.frameDelta = GameCanvas.frameTime = 33;
        GameCanvas.keysPressed = keys;
        GameCanvas.touched = touched;
        AnimalScene.update();
        AnimalScene.paint(GameCanvas.graphics);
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

    // Fire once the line is typed out (paint shows one more character a frame); no fire when the
    // game moves on by itself meanwhile.
    static void fire() {
        String state = progress(), line = "";
        // n counts frames since the dialog line last changed. The fire comes once n reaches the
        // line's length, or once the dialog ends or the phase leaves 0.
        for (int n = -1; n < line.length() && GameState.isActive() && phase() == 0; n++) {
            if (!line.equals(line())) {
                line = line();
                n = -1;
            }
            frames(1);
            // A change of dialog, phase, message count or screen means the game moved on, so no
            // fire is pressed.
            if (!progress().equals(state))
                return;
        }
        press(FIRE);
    }

    private static String progress() {
        return GameState.isActive() + " " + phase() + " " + AnimalScene.messages.size() + " " + screen();
    }

    // Whether the screen shows the text at x, y in a style: every pixel of the style's colour that
    // the text draws there has that colour on the screen.
    static boolean shows(String text, int x, int y, int style) {
        // Draws the text alone on black, then compares only pixels of the style's colour, so other
        // screen content may differ.
        Image expected = Image.createImage(240, 320);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        AnimalScene.font.setStyle(style);
        AnimalScene.font.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT, true);
        int[] want = new int[240 * 320], have = new int[240 * 320];
        expected.getRGB(want, 0, 240, 0, 0, 240, 320);
        screen.getRGB(have, 0, 240, 0, 0, 240, 320);
        // getRGB yields ARGB with full alpha for these images, so the style colour gets 0xff alpha
        // before comparing.
        int color = 0xff000000 | ((int[]) get(TextRenderer.class, "STYLE_COLORS"))[style], drawn = 0;
        for (int i = 0; i < want.length; i++) {
            if (want[i] != color)
                continue;
            if (have[i] != color)
                return false;
            drawn++;
        }
        // At least one pixel must match, so text that draws nothing here does not pass.
        return drawn > 0;
    }

    // Fire until no dialog runs and no message is left.
    static void fireThrough() {
        // The cap of 400 fires ends the loop instead of hanging on a dialog that never ends.
        for (int i = 0; i < 400 && (GameState.isActive() || !AnimalScene.messages.isEmpty()); i++)
            fire();
    }

    static void dismiss() {
        // The cap of 20 presses keeps a message that never goes away from hanging the test.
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
        // reset stops the dialog, and one frame lets the scene catch up.
        GameState.reset();
        frames(1);
    }

    // Page states of chapter 0, from P0 on.
    static void pages(int... states) {
        // Only the first slots are overwritten and the rest keep their values; passing more states
        // than there are slots throws.
        System.arraycopy(states, 0, GameState.activeSlots(), 0, states.length);
    }

    static Sprite2 find(int type, int subType) {
        // Only list 0 is searched, and null is returned if there is no match.
        for (Sprite2 s = Sprite2.lists[0]; s != null; s = s.nextInList)
            if (s.type == type && s.subType == subType)
                return s;
        return null;
    }

    // Puts the player just below a spot or character so that it is in reach.
    static void nextTo(int type, int subType) {
        Sprite2 s = find(type, subType);
        // Places the player 12 px below the sprite; this throws NullPointerException when find
        // returns null.
        put(s.getScreenX(), s.getScreenY() + 12);
    }
}
