/**
 * The entry level's ghost (AnimalScene.ghost): drifts sideways, sends its own Walker down from
 * time to time, and once hit (state 3) ends the level when its animation is over.
 */
final class Ghost extends Sprite2 {
    private static final int SEND_TIME = 1500;

    // The Walker it sent last.
    Walker lastWalker;
    // 0 moving, 3 hit, 4 done
    int state;
    private int step = 2;
    private int timer;

    final void update() {
        processListeners();
        // Runs once: moving to state 4 stops both this block and the movement below from running
        // again.
        if (state == 3 && bodySprite.isFinished()) {
            state = 4;
            // Fewer Walkers sent score higher.
            int score = Math.max(1, 11 - AnimalScene.player.shots);
            GameState.applyHit(AnimalScene.levelEntry, score, true);
            AnimalScene.nextState = AnimalScene.STATE_AREA;
            AnimalScene.frameDelay = 12;
            AnimalScene.setStepIndex(10);
        }
        if (state != 0)
            return;
        int x = getScreenX() + step, y = getScreenY();
        // Tests the 14-pixel box one step ahead; if it touches a tile the ghost turns round
        // instead of moving that frame.
        if (AnimalScene.hitTestTiles(false, x, y, x + 14, y + 14))
            step = -step;
        else
            posX += AnimalScene.toFixed(step);
        // One Walker per 1500 ms of frame time; resetting to 0 drops any time past 1500.
        if ((timer += GameCanvas.frameDelta) >= SEND_TIME) {
            timer = 0;
            Walker walker = (Walker) Walker.createAt(13, 1,
                    new int[] { posX + AnimalScene.toFixed(5), posY + AnimalScene.toFixed(15), 0 });
            walker.direction = 2;
            walker.owner = this;
            walker.setBodySheet(AnimalScene.sheets[4]);
            walker.bodySprite.setFrame(0);
            lastWalker = walker;
        }
    }
}
