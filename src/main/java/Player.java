/**
 * The player's avatar (sprite type 10). Its stats live in params (0 energy, 1 charm, 2 wits, 3 luck,
 * 4 coins, 5 style); it also holds the item counts and one value per group 0-2.
 */
final class Player extends Sprite2 {
    /**
     * Upper limits by stat index: coins reach 99999 and style 9. The lower limit of every stat is
     * 0.
     */
    private static final int[] STAT_MAX = { 100, 100, 100, 100, 99999, 9 };

    int[] itemCounts = new int[32];
    // 0 up, 1 right, 2 down, 3 left
    int direction;
    // Walkers sent in the entry level.
    int shots;
    private final int[] groupValues = new int[3];

    // stats: the six starting stats; items: pairs of item id and count.
    Player(int[] stats, int[] items) {
        init(10, new int[] { 0, 0, 0 });
        setParams(stats, STAT_MAX.length);
        // An odd trailing entry is skipped, and a null list leaves every count at 0. Item ids must
        // be 0-31.
        for (int i = 0; items != null && i + 1 < items.length; i += 2)
            itemCounts[items[i]] = items[i + 1];
        setBoundsBox(0, 0, 12, 6);
    }

    // Keeps the stat within its range; true when its value changed.
    final boolean changeStat(int stat, int delta, boolean notify) {
        int value = Math.max(0, Math.min(STAT_MAX[stat], params[stat] + delta));
        // A change that the clamp swallows, such as adding to a full stat, leaves the stat as it
        // was and returns false.
        if (value == params[stat])
            return false;
        params[stat] = value;
        return true;
    }

    final void setStat(int stat, int value) {
        // No clamping here, unlike changeStat.
        params[stat] = value;
    }

    // Takes one of the item when one is owned.
    final boolean useItem(int id) {
        // The id indexes itemCounts directly, so it must be 0-31.
        if (itemCounts[id] <= 0)
            return false;
        itemCounts[id]--;
        return true;
    }

    final void addItem(int id) {
        itemCounts[id]++;
    }

    final int getMaxStat(int group) {
        return groupValues[group];
    }

    final void changeMaxStat(int group, int delta) {
        groupValues[group] += delta;
    }

    private static boolean held(int key, int digit) {
        return GameCanvas.isKeyDown(key) || GameCanvas.isKeyDown(digit);
    }

    // Walks with the arrows (or 2/4/6/8) when free to act; fire talks to a character in reach, or
    // in the entry level sends a Walker.
    final void update() {
        super.update();
        // When the player is not selected, during a warp, or while an overlay is open, there is
        // neither walking nor fire.
        if (!isSelected() || AnimalScene.warpCountdown > 0 || AnimalScene.hasOverlay())
            return;
        int dx = 0, dy = 0;
        // One direction per frame, checked up, down, left, right, so there is no diagonal and an
        // earlier key wins.
        if (held(1, 8)) {
            dy = -2;
            direction = 0;
        } else if (held(2, 14)) {
            dy = 2;
            direction = 2;
        } else if (held(3, 10)) {
            dx = -2;
            direction = 3;
        } else if (held(4, 12)) {
            dx = 2;
            direction = 1;
        }
        // Set even when no key is held, so a standing player keeps facing the last direction.
        bodySprite.setFrame(direction);
        // Tests the bounds box shifted by the step, not the sprite origin.
        int x = getScreenX() + boundsBox[0] + dx, y = getScreenY() + boundsBox[1] + dy;
        if ((dx != 0 || dy != 0) && !AnimalScene.hitTestTiles(true, x, y, x + boundsBox[2], y + boundsBox[3]))
            setXY(posX + AnimalScene.toFixed(dx), posY + AnimalScene.toFixed(dy));
        if (!AnimalScene.firePressed())
            return;
        if (AnimalScene.ghost != null) {
            // Clears the keys so that this press is not acted on again.
            GameCanvas.clearKeyState();
            shots++;
            // The Walker starts 2 px left of and 12 px above the player's position and heads the
            // way the player faces.
            Walker walker = (Walker) Walker.createAt(13, 1,
                    new int[] { posX - AnimalScene.toFixed(2), posY - AnimalScene.toFixed(12), 0 });
            walker.direction = direction;
            walker.setBodySheet(AnimalScene.sheets[4]);
            walker.bodySprite.setFrame(0);
            return;
        }
        // Only the first type-12 sprite in reach is talked to.
        for (Sprite2 s = lists[0]; s != null; s = s.nextInList) {
            if (s.type == 12 && AnimalScene.rectsOverlap(s.hitBox, s, boundsBox, this)) {
                GameCanvas.clearKeyState();
                GameState.startLevel(GameState.currentArea, s.subType);
                return;
            }
        }
    }
}
