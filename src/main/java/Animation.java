/**
 * A dialog script: its lines, the line shown now, and what follows when the last line is done.
 */
final class Animation {
    Label[] labels;
    int frameIndex;
    boolean done;
    byte targetType;
    byte targetId;
    byte nextPhase;
    byte nextIndex;
    boolean bindFocus;
    // Seconds after which a line goes on by itself; 0 waits for a key.
    byte autoAdvance;

    private long lineStart;

    final void reset() {
        frameIndex = 0;
        done = false;
        lineStart = System.currentTimeMillis();
    }

    /**
     * Stays valid after done, since finish never moves past the last line.
     */
    final String getLine() {
        return labels[frameIndex].text;
    }

    final int getSide() {
        return labels[frameIndex].kind;
    }

    // Goes on to the next line; after the last one the script is done and stays on that line.
    final void finish() {
        if (frameIndex + 1 < labels.length) {
            frameIndex++;
            lineStart = System.currentTimeMillis();
        } else {
            done = true;
        }
    }

    /**
     * With autoAdvance 3 this is up 3000 ms after the line began; with 0 it is up at once.
     */
    final boolean isTimeUp() {
        return System.currentTimeMillis() - lineStart >= autoAdvance * 1000L;
    }
}
