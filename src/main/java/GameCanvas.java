import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: runs the loop (update, then paint into an off-screen image), keeps the key
 * state, the settings and texts, and the resource and pack readers.
 */
final class GameCanvas extends Canvas implements Runnable {

    // Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + d for digit key d, 16 back.
    static final int KEY_BACK = 16;

    static Graphics graphics;
    static int frameDelta;
    static int frameTime;
    static int inputDelay;
    static IniConfig config;
    // Keys held down, and keys pressed since the last frame, as bits by index.
    static int keysHeld, keysPressed;
    static int touched = -1;
    private static int keysIncoming, touchedIncoming = -1;
    private static int fillColor;
    private static byte[] pack;
    private static final Random random = new Random();

    private static Image screen;
    private volatile boolean running;

    GameCanvas() {
        setFullScreenMode(true);
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        AnimalScene.init();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Capped at 100 ms so a stall does not jump timers forward.
            frameTime = frameDelta = (int) Math.min(100, now - last);
            last = now;
            // Matches the synchronized key handlers. Presses gather between frames, so a press and
            // release within one frame still count once.
            synchronized (this) {
                keysPressed = keysIncoming;
                keysIncoming = 0;
                touched = touchedIncoming;
                touchedIncoming = -1;
            }
            // While the input delay runs, presses are dropped.
            if (inputDelay > 0) {
                // Counts down in milliseconds and may go below 0.
                inputDelay -= frameTime;
                keysPressed = 0;
                touched = -1;
            }
            AnimalScene.update();
            AnimalScene.paint(graphics);
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at about 33 ms per frame, but sleeps at least 5 ms so the event thread gets
                // to run.
                Thread.sleep(Math.max(5, 33 - spent));
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int keyIndex(int keyCode) {
        // Digit 0 maps to index 6 and digit 9 to index 15.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 6 + keyCode - KEY_NUM0;
        // Soft keys and the clear key go back.
        if (keyCode == -6 || keyCode == -7 || keyCode == -8)
            return KEY_BACK;
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return -1;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0)
            return;
        // Several presses in one frame all set their bits.
        keysIncoming |= 1 << index;
        keysHeld |= 1 << index;
        // The last press of the frame wins.
        touchedIncoming = index;
    }

    protected synchronized void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0)
            keysHeld &= ~(1 << index);
    }

    // A touch inside a hit area presses the key bound to it.
    protected void pointerPressed(int x, int y) {
        int[][] areas = AnimalScene.hitAreas;
        for (int i = 0; areas != null && i < areas.length; i++) {
            int[] a = areas[i];
            // The far edges are exclusive.
            if (x >= a[0] && y >= a[1] && x < a[0] + a[2] && y < a[1] + a[3]) {
                // Press then release: the key counts as pressed this frame but never as held.
                keyPressed(AnimalScene.hitCodes[i]);
                keyReleased(AnimalScene.hitCodes[i]);
                return;
            }
        }
    }

    static boolean isKeyPressed(int index) {
        return (keysPressed & (1 << index)) != 0;
    }

    static boolean isKeyDown(int index) {
        return (keysHeld & (1 << index)) != 0;
    }

    static void clearKeyState() {
        keysPressed = 0;
        touched = -1;
    }

    // The key index pressed, or touched through a hit area, this frame; -1 for none.
    static int getTouchedArea() {
        return touched;
    }

    static String getText(int id) {
        return config.getValue("text", String.valueOf(id));
    }

    static InputStream openResource(String path) {
        return GameCanvas.class.getResourceAsStream(path);
    }

    static byte[] readResource(String path) {
        InputStream is = openResource(path);
        if (is == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns 0 or -1.
            for (int n; (n = is.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // A pack is a short entry count, then for each entry an int length and that many bytes.
    static void openPack(String path) {
        pack = readResource(path);
    }

    static byte[] readPackEntry(int index) {
        // Position 2 skips the short count. Each earlier entry is skipped by its length.
        AnimalScene.setReadBuffer(pack, 2);
        for (int i = 0; i < index; i++) {
            int length = readInt();
            AnimalScene.setReadBuffer(pack, AnimalScene.readPosition() + length);
        }
        byte[] entry = new byte[readInt()];
        AnimalScene.readBytes(entry, 0, entry.length);
        return entry;
    }

    private static int readInt() {
        // The low short is masked so its sign does not spill: 0x0001 and 0xFFFF give 131071.
        return (AnimalScene.readShort() << 16) | (AnimalScene.readShort() & 0xffff);
    }

    static void closePack() {
        pack = null;
    }

    // min inclusive, max exclusive
    static int randomRange(int min, int max) {
        // max must exceed min; nextInt(0) throws.
        return min + random.nextInt(max - min);
    }

    // Two boxes given by their corners.
    static boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Strict comparisons, so boxes that only share an edge do not intersect.
        return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
    }

    // The emulator's drawRGB writes pixels as they are, unclipped and unblended, so the pixels are
    // clipped to the screen and blended with what it shows here.
    static void drawPixels(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height,
            boolean alpha, int transform) {
        int left = Math.max(x, 0), top = Math.max(y, 0);
        // Clips to the screen: x -10 with width 50 gives left 0 and w 40.
        int w = Math.min(x + width, 240) - left, h = Math.min(y + height, 320) - top;
        if (w <= 0 || h <= 0)
            return;
        int[] out = new int[w * h];
        screen.getRGB(out, 0, w, left, top, w, h);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // top - y and left - x skip the source rows and columns that were clipped off.
                int src = rgb[offset + (top - y + j) * scanLength + left - x + i];
                // Each channel is mixed as (src * a + dst * (255 - a)) / 255. With a 128, src 255
                // and dst 0 it gives 128. The result is always opaque.
                int a = alpha ? src >>> 24 : 255, dst = out[j * w + i], mixed = 0xff000000;
                for (int shift = 0; shift < 24; shift += 8)
                    mixed |= ((((src >> shift) & 0xff) * a + ((dst >> shift) & 0xff) * (255 - a)) / 255) << shift;
                out[j * w + i] = mixed;
            }
        }
        g.drawRGB(out, 0, w, left, top, w, h, false);
    }

    static void setFillColor(int argb) {
        fillColor = argb;
    }

    // Every row reads the same line of the fill colour.
    static void fillAlphaRect(Graphics g, int x, int y, int width, int height) {
        int[] line = new int[width];
        for (int i = 0; i < width; i++)
            line[i] = fillColor;
        // The fill colour's own alpha drives the blend.
        drawPixels(g, line, 0, 0, x, y, width, height, true, 0);
    }
}
