import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameCanvas, makes it current and starts its loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp, so the null check keeps a second
        // canvas and loop from being built.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        // The loop keeps its state; nothing to release.
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
