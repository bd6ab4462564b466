/**
 * A drawing of one sheet: a fixed frame, or a sequence of frames played a number of times.
 */
final class Sprite {
    TextRenderer renderer;
    int transform;
    private int x, y;
    private int frame = -1;
    private int sequence = -1;
    private int position;
    private int loops;
    private int time;
    private int anchor;
    private boolean finished = true;

    Sprite() {
    }

    Sprite(TextRenderer renderer, int x, int y) {
        this.renderer = renderer;
        setPosition(x, y);
    }

    // The camera in pixels.
    static int offsetX(int layer) {
        return AnimalScene.toTile(AnimalScene.cameraX);
    }

    static int offsetY(int layer) {
        return AnimalScene.toTile(AnimalScene.cameraY);
    }

    void setRenderer(TextRenderer renderer) {
        this.renderer = renderer;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setFrame(int frame) {
        this.frame = frame;
        // A fixed frame ends any sequence, so update and tick do nothing until a new animation
        // starts.
        sequence = -1;
        finished = true;
    }

    // loops -1 plays forever; without restart a running sequence goes on.
    void setAnimation(int sequence, int loops, boolean restart) {
        // Asking again for the running sequence keeps its place, so calling this every frame does
        // not hold it on frame 0.
        if (!restart && sequence == this.sequence && !finished)
            return;
        this.sequence = sequence;
        this.loops = loops;
        position = 0;
        time = 0;
        finished = false;
        // The first frame shows at once, before any time passes.
        frame = renderer.getSequence(sequence)[0];
    }

    void startAnimation(int sequence, int loops) {
        setAnimation(sequence, loops, true);
    }

    void update(int ms) {
        time += ms;
        // Catches up several frames when ms spans more than one frame time, and the rest carries
        // over: frameTime 100 and ms 250 give two ticks with 50 left.
        while (!finished && sequence >= 0 && time >= renderer.frameTime) {
            time -= renderer.frameTime;
            tick();
        }
    }

    // One frame on; at the end of the sequence it starts over until its loops are used up.
    void tick() {
        if (finished || sequence < 0)
            return;
        int[] frames = renderer.getSequence(sequence);
        if (++position >= frames.length) {
            // With loops 0 or -1 this never counts down, so the sequence plays forever; loops 2
            // plays it twice.
            if (loops > 0 && --loops == 0) {
                finished = true;
                // A finished sequence stays on its last frame.
                position = frames.length - 1;
            } else {
                position = 0;
            }
        }
        frame = frames[position];
    }

    boolean isFinished() {
        return finished;
    }

    int getFrame() {
        return frame;
    }

    int getSequence() {
        return sequence;
    }

    // 0 puts the left edge at x, 2 the right edge.
    void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    void draw() {
        if (renderer == null || frame < 0)
            return;
        int drawX = x;
        // The right bound measured at x 0 is width minus anchorX, so the frame's right edge lands
        // on x.
        if (anchor == 2) {
            int[] bounds = new int[4];
            renderer.getBounds(bounds, frame, sequence, 0, 0, transform);
            drawX = x - bounds[2];
        }
        renderer.drawFrame(GameCanvas.graphics, frame, sequence, drawX, y, transform);
    }
}
