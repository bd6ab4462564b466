/**
 * Keeps game objects in three doubly linked lists ordered by sortKey, updates them each frame and
 * draws the visible ones in depth order. Positions are fixed-point values converted with
 * AnimalScene.toTile and AnimalScene.toFixed, and the coordinate setters raise flag 1 when a value
 * changes. runUpdates walks a list calling update, which advances animations, handles player
 * contact by type, publishes statusText and follows an anchor. collectVisible culls a list against
 * the camera, copies the survivors into the shared sortBuffer, orders them with quickSort and
 * calls render on each. createAt must run init before insertIntoList, because the insertion point
 * comes from the key of the initialized coordinates. Flag bit 4 marks a deactivated sprite, bit 8
 * a selected one and bit 64 one that render skips.
 */
class Sprite2 {


    /**
     * Heads of the three lists, indexed by listIdx; a list is sorted by sortKey only at insertion,
     * and the setters in this class do not move a sprite within its list.
     */
    static Sprite2[] lists = new Sprite2[3];
    /**
     * Shared by every list; collectVisible writes visible sprites here without growing it, so one
     * list may show at most 70 sprites at a time.
     */
    private static Sprite2[] sortBuffer = new Sprite2[70];
    private static int sortCount = 0;
    /**
     * Set by update to the label of the last sprite whose action check ran this frame, or null
     * when that sprite's type has no label.
     */
    public static String statusText = null;
    private Sprite2 anchor = null;
    /**
     * Entries 0 to 3 are the minimum x, minimum y, maximum x and maximum y offsets from the
     * anchor, and entries 4 and 5 the anchor position seen on the previous followAnchor call.
     */
    private int[] anchorOffsets = null;

    Sprite2 nextInList;

    Sprite2 prevInList;

    /**
     * Stays -1 while the sprite is in no list; unlink reads it to move the list head when the
     * sprite is first in its list.
     */
    private int listIndex = -1;

    int type;

    int groupId;

    int subType;

    int posX;

    int posY;

    private int depth;

    int screenX;

    int screenY;

    int flags;

    int[] params;
    Sprite bodySprite;
    Sprite iconSprite;
    /**
     * Holds x, y, width and height relative to the sprite's screen position; update tests it
     * against the player's bounds box.
     */
    int[] hitBox = null;
    int[] boundsBox = null;

    /**
     * Cleared at the start of each update and set when the hit box overlaps the player; it decides
     * whether statusText is rewritten.
     */
    private boolean actionTriggered;

    Sprite2() {
    }

    /**
     * Walks the list from its head and calls update on each sprite, so sprites run in ascending
     * sortKey order.
     */
    static void runUpdates(int listIdx) {

        Sprite2 next;

        for (
                Sprite2 sprite = lists[listIdx];
                sprite != null;
                sprite = next
        ) {

            // read the successor first, update() may unlink the sprite
            next = sprite.nextInList;

            sprite.update();
        }
    }

    /**
     * Fills sortBuffer with the visible sprites of one list, sorts them and renders them. Types 15
     * to 18 always pass; a sprite without bounds passes when its fixed-point position lies in the
     * box from the camera to camera plus 61440 by 81920; otherwise its tile bounds must touch a
     * 240 by 320 window. With the camera at tile (100, 50), bounds whose right edge is 99 or whose
     * left edge is 341 fail.
     */
    static void collectVisible(int listIdx) {

        Sprite2 sprite = lists[listIdx];

        sortCount = 0;

        for (; sprite != null; sprite = sprite.nextInList) {

            int[] bounds;

            if (
                    (sprite.type >= 15 && sprite.type <= 18)
                            ? true
                            : ((bounds = sprite.computeBounds()) == null)
                            ? sprite.posX >= AnimalScene.cameraX &&
                            sprite.posY >= AnimalScene.cameraY &&
                            sprite.posX <= AnimalScene.cameraX + 61440 &&
                            sprite.posY <= AnimalScene.cameraY + 81920
                            : bounds[2] >= AnimalScene.toTile(AnimalScene.cameraX) &&
                            bounds[3] >= AnimalScene.toTile(AnimalScene.cameraY) &&
                            bounds[0] <= AnimalScene.toTile(AnimalScene.cameraX) + 240 &&
                            bounds[1] <= AnimalScene.toTile(AnimalScene.cameraY) + 320
            ) {
                sortBuffer[sortCount++] = sprite;
            }
        }

        // With nothing collected hi is -1, and the call only writes arr[0] back to itself before
        // returning.
        quickSort(sortBuffer, 0, sortCount - 1);

        for (int i = 0; i < sortCount; i++) {

            sortBuffer[i].render();
        }
    }


    /**
     * Returns -1 when this sprite's key is larger and 1 otherwise, equal keys included, so it
     * never reports equality.
     */
    private int compareDepth(Sprite2 other) {
        if (this.sortKey() > other.sortKey())
            return -1;
        return 1;

    }

    /**
     * Sorts arr[lo..hi] by ascending sortKey, so sprites with larger keys are rendered later.
     * Elements with larger keys than the pivot stay on the right and the rest are moved into the
     * hole on the left. Keys 5, 9, 2 trace as: pivot 5, 2 fills slot 0, 9 fills slot 2, and the
     * pivot lands in slot 1, giving 2, 5, 9.
     */
    private static void quickSort(Sprite2[] arr, int lo, int hi) {
        while (true) {
            Sprite2 pivot = arr[lo];
            int left = lo;
            int right = hi;

            while (left < right) {
                while (arr[right].compareDepth(pivot) == -1 && left < right)
                    right--;
                arr[left] = arr[right];
                while (arr[left].compareDepth(pivot) == 1 && left < right)
                    left++;
                arr[right] = arr[left];
            }

            arr[left] = pivot;

            // Only the lower part recurses; the upper part continues in this loop by moving lo,
            // which limits stack depth to the lower-side partitions.
            if (left - 1 > lo) quickSort(arr, lo, left - 1);
            if (hi <= left + 1) return;
            lo = left + 1;
        }
    }

    /**
     * Empties all three lists, then replaces the sort buffer with a fresh 70-slot array.
     */
    static void clearAll() {


        for (int i = 0; i < 3; i++) {

            clearList(i);
        }

        sortCount = 0;
        sortBuffer = new Sprite2[70];
    }

    /**
     * Unlinking the head makes its successor the new head, so the loop ends when the list is
     * empty. The shared sort buffer is cleared completely, including entries that came from other
     * lists.
     */
    static void clearList(int listIdx) {


        while (lists[listIdx] != null) lists[listIdx].unlink();

        for (int i = 0; i < sortBuffer.length; i++)
            sortBuffer[i] = null;
    }

    /**
     * Walks from the head past every sprite whose key is less than or equal to the new one, so a
     * sprite with an equal key goes after those already present. The sprite must not already be in
     * a list, since its old links are overwritten without being unlinked.
     */
    static void insertIntoList(Sprite2 sprite, int listIdx) {

        sprite.listIndex = listIdx;
        Sprite2 prev = null;
        Sprite2 next = lists[listIdx];

        // The key is computed once; later position changes do not reorder the list.
        long sortValue = sprite.sortKey();

        while (next != null && sortValue >= next.sortKey()) {

            prev = next;

            next = next.nextInList;
        }

        sprite.prevInList = prev;

        sprite.nextInList = next;

        if (sprite.prevInList == null) {

            lists[listIdx] = sprite;
        } else {

            prev.nextInList = sprite;
        }

        // Back-links the successor so unlink can splice this sprite out from either side.
        if (sprite.nextInList != null) next.prevInList = sprite;
    }

    /**
     * Splices the sprite out and resets its links and listIndex; when it is the head, listIndex
     * must name its list so the head moves to the successor.
     */
    void unlink() {


        if (prevInList != null) {

            prevInList.nextInList = nextInList;
        } else {

            lists[listIndex] = nextInList;
        }

        if (nextInList != null) {
            nextInList.prevInList = prevInList;
        }

        listIndex = -1;

        nextInList = null;

        prevInList = null;
    }

    public void reset() {
    }

    /**
     * Clears every flag, then takes x, y and depth in fixed units from values[0] to values[2], so
     * values needs at least three entries. Flag 1 is set at the end even when no coordinate
     * changed.
     */
    public final void init(int type, int[] values) {


        flags = 0;

        this.type = type;

        setX(values[0]);

        setY(values[1]);

        setDepth(values[2]);


        setFlag(1, true);
    }

    /**
     * A null renderer is ignored. The body Sprite is created once and reused on later calls.
     */
    public final void setBodySheet(TextRenderer renderer) {

        if (renderer == null) {
            return;
        }
        if (bodySprite == null) {
            bodySprite = new Sprite();
        }
        bodySprite.setRenderer(renderer);
    }

    /**
     * Restarts the body animation; does nothing before setBodySheet has supplied a renderer.
     */
    public final void playBody(int sequence, int loops) {


        if (bodySprite != null) {

            bodySprite.setAnimation(sequence, loops, true);
        }
    }

    public final void setIconSheet(TextRenderer renderer) {

        if (renderer == null) {
            return;
        }
        if (iconSprite == null) {
            iconSprite = new Sprite();
        }
        iconSprite.setRenderer(renderer);
    }

    /**
     * Plays the icon sequence once without restarting an animation already in progress.
     */
    public final void playIconOnce(int sequence) {


        setIconAnimation(sequence, 1, false);
    }

    /**
     * loops is ignored; the out event always passes -1 as the second value.
     */
    public final void loopIcon(int sequence, int loops) {


        setIconAnimation(sequence, -1, true);
    }


    /**
     * Does nothing while no icon sheet has been set, so icon calls before setIconSheet are
     * ignored.
     */
    private void setIconAnimation(int sequence, int loops, boolean restart) {


        if (iconSprite == null) {

            return;
        }

        iconSprite.setAnimation(sequence, loops, restart);
    }

    /**
     * Takes tile coordinates and converts them with AnimalScene.toFixed; setXY takes values
     * already in fixed units.
     */
    public final void setPosition(int x, int y) {

        setXFromTile(x);

        setYFromTile(y);
    }

    public final void setXY(int x, int y) {

        setX(x);
        setY(y);
    }

    final void setXFromTile(int tile) {

        setX(AnimalScene.toFixed(tile));
    }

    final void setYFromTile(int tile) {

        setY(AnimalScene.toFixed(tile));
    }

    final void setDepthFromTile(int tile) {

        setDepth(AnimalScene.toFixed(tile));
    }

    /**
     * Raises flag 1 only when the value changes; nothing shown here clears it again.
     */
    private void setX(int posX) {

        if (this.posX != posX) setFlag(1, true);
        this.posX = posX;
    }

    private void setY(int posY) {

        if (this.posY != posY) setFlag(1, true);
        this.posY = posY;
    }

    private void setDepth(int depth) {

        if (this.depth != depth) setFlag(1, true);
        this.depth = depth;
    }

    /**
     * A negative width or height is turned positive and the origin shifted by it: x 10 with width
     * -4 becomes x 14 with width 4.
     */
    final void setHitBox(int x, int y, int w, int h) {

        if (w < 0) {

            x -= w;

            w = -w;
        }

        if (h < 0) {

            y -= h;

            h = -h;
        }

        hitBox = new int[4];

        hitBox[0] = x;

        hitBox[1] = y;

        hitBox[2] = w;

        hitBox[3] = h;
    }

    /**
     * Stores the box centered horizontally on x and ending at y: x 0, y 0, width 16, height 24
     * gives -8, -24, 16, 24. A negative width replaces x with the positive width, so width -16
     * gives a left edge of 8.
     */
    final void setBoundsBox(int x, int y, int w, int h) {

        if (w < 0) {

            x = 0 - w;

            w = -w;
        }

        if (h < 0) {

            y = 0 - h;

            h = -h;
        }

        boundsBox = new int[4];

        boundsBox[0] = x - w / 2;

        boundsBox[1] = y - h;

        boundsBox[2] = w;

        boundsBox[3] = h;
    }

    /**
     * Always allocates count zeroed entries; when values is given it must hold at least count
     * entries.
     */
    final void setParams(int[] values, int count) {


        params = new int[count];

        if (values != null) System.arraycopy(values, 0, params, 0, count);
    }

    /**
     * Ignores writes before setParams and writes outside the array.
     */
    final void setParam(int idx, int value) {


        if (params == null) {


            return;
        }

        if (idx < 0 || idx >= params.length) {


            return;
        }

        params[idx] = value;
    }

    final void setFlag(int mask, boolean on) {


        if (on) {

            flags |= mask;
        } else {

            flags &= ~mask;
        }
    }

    /**
     * Returns the position in tile units without the view offset that computeScreenPos subtracts.
     */
    final int getScreenX() {

        return AnimalScene.toTile(posX);
    }

    final int getScreenY() {

        return AnimalScene.toTile(posY);
    }

    /**
     * Searches only list 0. Because && binds tighter than ||, a sprite matches on both type and
     * subType, or, when type is 10, any type 10 sprite matches whatever its subType.
     */
    static Sprite2 findFirst(int type, int subType) {

        for (Sprite2 sprite = lists[0]; sprite != null; sprite = sprite.nextInList) {

            if (sprite.type == type &&
                    sprite.subType == subType || (type == 10 &&
                    sprite.type == 10)) return sprite;
        }
        return null;
    }

    final boolean hasFlag(int mask) {


        return (flags & mask) != 0;
    }

    /**
     * Returns the renderer's box for the current frame, in tile units, as left, top, right,
     * bottom; null when there is no body sprite, renderer or valid frame.
     */
    public final int[] computeBounds() {

        if (bodySprite == null || bodySprite.renderer == null || bodySprite.getFrame() < 0) {
            return null;
        }
        int[] bounds = new int[4];
        // The renderer fills the array using the current frame and sequence, the tile position and
        // the body transform.
        bodySprite.renderer.getBounds(bounds, bodySprite.getFrame(), bodySprite.getSequence(), AnimalScene.toTile(posX), AnimalScene.toTile(posY), bodySprite.transform);
        return bounds;
    }

    /**
     * Deactivated sprites are skipped entirely. Active ones advance their animations, run the
     * type-specific action when their hit box overlaps the player, set statusText from that type,
     * and then follow their anchor.
     */
    void update() {


        if (hasFlag(4)) {

            return;
        }

        actionTriggered = false;
        processListeners();


        // Action handling runs only while the hit box overlaps the player's bounds box.
        if (hitBox != null && AnimalScene.rectsOverlap(hitBox, this, AnimalScene.player.boundsBox, AnimalScene.player)) {

            actionTriggered = true;

            int entryIndex;

            switch (type) {

                case 60:
                    // Key code 11 or 5 counts as the action press, and clearKeyState is called
                    // before acting on it.
                    if (GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5)) {
                        GameCanvas.clearKeyState();
                        // With the check passed and a non-zero target, the localized entry
                        // replaces the transition and the break skips the warpCountdown step.
                        if (AnimalScene.isUnlocked(5) && params[0] != 0) {
                            AnimalScene.addLocalizedEntry(52);
                            break;
                        } else {
                            AnimalScene.startWarpCountdown();
                        }

                    }
                    // Checked on every update while the player overlaps, not only on the frame the
                    // key was pressed. params[0] is the target area, params[1] and params[2] the
                    // spawn tile and params[3] the facing.
                    if (AnimalScene.warpCountdown == 1) {
                        // Area 100 leads to the chapter state instead of an area change.
                        if (params[0] == 100) {
                            GameState.currentArea = 100;

                            AnimalScene.setStepIndex(10);
                            AnimalScene.nextState = AnimalScene.STATE_CHAPTER;
                            AnimalScene.frameDelay = 7;
                            break;
                        }

                        if (GameState.currentArea != params[0]) {

                            GameState.currentArea = params[0];
                            GameState.spawnX = params[1];
                            GameState.spawnY = params[2];
                            GameState.spawnDirection = params[3];
                            AnimalScene.nextState = AnimalScene.STATE_AREA;

                            AnimalScene.frameDelay = 11;

                            AnimalScene.setStepIndex(10);
                        } else {
                            // A warp within the current map only moves the player and sets
                            // its facing.
                            AnimalScene.player.setPosition(params[1], params[2]);
                            AnimalScene.player.direction = params[3];
                            GameCanvas.clearKeyState();
                        }

                    }
                    break;

                case 61:
                    entryIndex = params[0];

                    // params[0] indexes GameState.tileFlags, so it must be within that array.
                    if (GameState.tileFlags[entryIndex] && (GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))) {
                        GameCanvas.clearKeyState();
                        // Entry 7 without unlock 1 goes straight into level 356, skipping the
                        // threshold check below.
                        if (entryIndex == 7 && !AnimalScene.isUnlocked(1)) {
                            AnimalScene.fadeState = 2;

                            AnimalScene.enterLevel(356);

                            break;
                        }

                        // Entry requires the player's params[0] to reach 40; the message
                        // quotes that 40.
                        if (AnimalScene.player.params[0] < 40) {

                            String message;
                            if (entryIndex == 1 || entryIndex == 0)
                                message = GameCanvas.getText(136) + 40 + GameCanvas.getText(138);
                            else
                                message = GameCanvas.getText(136) + 40 + GameCanvas.getText(137);

                            AnimalScene.showMessage(message);

                        } else {
                            // Records the entry and schedules the level state after a frame delay
                            // of 12.
                            AnimalScene.levelEntry = entryIndex;
                            AnimalScene.demoMode = false;
                            AnimalScene.setStepIndex(10);
                            AnimalScene.nextState = AnimalScene.STATE_LEVEL;

                            AnimalScene.frameDelay = 12;
                        }

                    }

                    break;

                case 62:

                    if (GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5)) {
                        GameCanvas.clearKeyState();
                        // Opens the shop on the item number held in params[0].
                        AnimalScene.inShop = true;
                        AnimalScene.shopItem = params[0];
                    }

                    break;

                case 63:

                    entryIndex = params[0];

                    if (GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5)) {

                        GameCanvas.clearKeyState();

                        // params[0] picks the behaviour: 0 grants a random stat amount, 1 opens
                        // the menu screen 66, and other values only consume the key press.
                        switch (entryIndex) {

                            case 0:
                                // Limited to three successful uses; bonusCount grows only when
                                // changeStat accepts the amount.
                                if (GameState.bonusCount >= 3) {

                                    AnimalScene.addLocalizedEntry(55);

                                    break;
                                }

                                int amount = GameCanvas.randomRange(1, 5);

                                String message;
                                if (AnimalScene.player.changeStat(0, amount, false)) {
                                    message = GameCanvas.getText(53) + amount;
                                    GameState.bonusCount++;
                                } else {
                                    message = GameCanvas.getText(54);
                                }
                                AnimalScene.showMessage(message);
                                break;
                            case 1:
                                AnimalScene.inMenu = true;
                                AnimalScene.menuToggle = false;
                                AnimalScene.confirmLock = true;
                                AnimalScene.setScreenState(-1, 66, false);
                                break;

                            default :

                                break;
                        }
                    }

                    break;

                default :

                    break;
            }

            // Builds the label from the sprite type. For type 60 text 47 (empty when missing) is
            // joined to a tagged name: text 28 for area 100, text 12 plus the area for another
            // area, text 29 for the current one, so area 3 uses text 15. Type 61 labels only
            // unlocked entries with text 94 plus the index.
            if (actionTriggered) {
                String prefix;
                String text = null;
                switch (type) {

                    case 60:
                        prefix = GameCanvas.getText(47);

                        if (prefix == null) prefix = "";
                        if (params[0] == 100) {

                            text =
                                    prefix +
                                            AnimalScene.makeTag(GameCanvas.getText(28), 2, -1);

                            break;
                        }

                        if (GameState.currentArea != params[0]) {

                            text =
                                    prefix +
                                            AnimalScene.makeTag(GameCanvas.getText(12 + params[0]), 2, -1);

                            break;
                        }

                        text =
                                prefix +
                                        AnimalScene.makeTag(GameCanvas.getText(29), 2, -1);
                        break;

                    case 61:

                        entryIndex = params[0];

                        if (GameState.tileFlags[entryIndex]) {

                            prefix = GameCanvas.getText(48);

                            text =
                                    prefix +
                                            AnimalScene.makeTag(GameCanvas.getText(94 + entryIndex), 2, -1);
                        }

                        break;

                    case 62:

                        text = ItemTable.getName(params[0]);

                        break;

                    case 63:

                        text = GameCanvas.getText(50 + params[0]);

                        break;

                    default :

            }

                // Assigned even when text is null, which clears the previous label.
                statusText = text;
            }
        }

        followAnchor();
    }

    /**
     * Advances the body and icon sprites by the frame delta and returns that delta.
     */
    final int processListeners() {

        int delta = GameCanvas.frameDelta;

        if (bodySprite != null) bodySprite.update(delta);

        if (iconSprite != null) iconSprite.update(delta);
        return delta;
    }

    /**
     * Releases the grid cells via markGrid only when a bounds box exists; flag 4 then makes update
     * and render skip the sprite, which stays in its list until unlinked.
     */
    void deactivate() {

        if (boundsBox != null) AnimalScene.markGrid(this, 1, false);

        setFlag(4, true);
    }

    /**
     * Flag 8 only records selection; isSelected reads it back.
     */
    final void select() {

        setFlag(8, true);
    }

    final void deselect() {

        setFlag(8, false);
    }

    final boolean isSelected() {

        return hasFlag(8);
    }

    /**
     * True while the view is held on this sprite by AnimalScene.setTargetActor.
     */
    final boolean isAnimating() {

        return this == AnimalScene.currentActor && AnimalScene.actorTime > 0;
    }

    final boolean isDeactivated() {

        return hasFlag(4);
    }

    /**
     * Moves the sprite by the anchor's displacement since the previous call, then clamps it into
     * the offset box. If the anchor moved from 1000 to 1200 and the sprite was at 1500, it goes to
     * 1700, and stays there when the anchor plus offset 2 is 1800 or more.
     */
    public final void followAnchor() {


        if (anchor == null) {

            return;
        }

        // With anchorId fixed at -1 the search never runs, so a deactivated anchor is dropped
        // together with its offsets.
        if (anchor.hasFlag(4)) {

            int anchorId = -1;

            Sprite2 candidate = null;

            if (anchorId > 0) {

                for (Sprite2 sprite = lists[0]; sprite != null; sprite = sprite.nextInList) {

                    if (sprite.groupId == anchorId) {

                        candidate = sprite;

                        break;
                    }
                }
            }
            if (candidate == null) {

                anchor = null;

                anchorOffsets = null;
            } else {

                anchor = candidate;

                if (anchorOffsets == null) anchorOffsets = new int[6];

                anchorOffsets[0] =
                        AnimalScene.toFixed(0) * 176 / 240;

                anchorOffsets[1] =
                        AnimalScene.toFixed(0) * 176 / 240;

                anchorOffsets[2] =
                        AnimalScene.toFixed(0) * 176 / 240;

                anchorOffsets[3] =
                        AnimalScene.toFixed(0) * 176 / 240;

                anchorOffsets[4] = anchor.posX;

                anchorOffsets[5] = anchor.posY;
            }
        }
        // Without offsets nothing follows, even when an anchor is still set.
        if (anchorOffsets == null) return;

        int xStep = anchor.posX - anchorOffsets[4];

        int yStep = anchor.posY - anchorOffsets[5];

        posX += xStep;

        posY += yStep;

        anchorOffsets[4] = anchor.posX;

        anchorOffsets[5] = anchor.posY;

        // keep the position inside the box given by the offsets around the anchor
        int clampedX = Math.min(Math.max(anchor.posX + anchorOffsets[0], posX),
                anchor.posX + anchorOffsets[2]);

        int clampedY = Math.min(Math.max(anchor.posY + anchorOffsets[1], posY),
                anchor.posY + anchorOffsets[3]);

        // setXY raises flag 1 if the clamped position differs from the current one.
        setXY(clampedX, clampedY);
    }

    /**
     * Requires a body sprite; hidden or deactivated sprites draw nothing.
     */
    public void render() {


        if (hasFlag(4)) {

            return;
        }

        if (hasFlag(64)) {

            return;
        }

        // Screen coordinates are refreshed first because the body, icon, cursor hint and marker
        // all read screenX and screenY.
        computeScreenPos();

        bodySprite.setPosition(screenX, screenY);

        bodySprite.draw();
        drawIcon();

        drawCursorHint();
        drawMarker();
    }

    /**
     * Draws frame 3 of sheet 10 at the top of the body bounds when the type's flag parameter is 1:
     * params[4] for type 60, params[0] for type 12, params[1] for type 64. The top is screenY
     * minus the height from the bounds top to posY: tile y 200, top 180 and screenY 90 give 70.
     * Types 12 and 64 skip the marker while they are the current actor.
     */
    public final void drawMarker() {
        boolean visible;
        int[] bounds;
        int markerY;
        if (type == 60) {
            if (params[4] == 1) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible) {
                bounds = computeBounds();

                markerY = screenY - (AnimalScene.toTile(posY) - bounds[1]);

                AnimalScene.sheets[10].drawFrame(GameCanvas.graphics, 3, 0, screenX, markerY, 0);
            }
        } else if (type == 12) {
            if (params[0] == 1) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible && this != AnimalScene.currentActor) {
                bounds = computeBounds();

                markerY = screenY - (AnimalScene.toTile(posY) - bounds[1]);

                AnimalScene.sheets[10].drawFrame(GameCanvas.graphics, 3, 0, screenX, markerY, 0);
            }
        } else if (type == 64) {
            if (params[1] == 1) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible && this != AnimalScene.currentActor) {
                bounds = computeBounds();

                markerY = screenY - (AnimalScene.toTile(posY) - bounds[1]);

                AnimalScene.sheets[10].drawFrame(GameCanvas.graphics, 3, 0, screenX, markerY, 0);
                return;
            }
        }
    }

    /**
     * Only the focused sprite with a hit box draws the pointer, at the hit box center on screen.
     * When that center plus the pointer width passes 240 the pointer anchor switches to 2: center
     * 230 with width 16 reaches 246.
     */
    public final void drawCursorHint() {


        if (this != GameState.focusedSprite) {

            return;
        }

        if (hitBox == null) {

            return;
        }

        int centerX =
                hitBox[0] +
                        screenX +
                        hitBox[2] / 2;

        int centerY =
                hitBox[1] +
                        screenY +
                        hitBox[3] / 2;

        int[] bounds = new int[4];

        AnimalScene.pointer.renderer.getBounds(bounds, 0, 0, 0, 0, 0);

        int textWidth = bounds[2] - bounds[0];

        if (centerX + textWidth > 240) {

            AnimalScene.pointer.setAnchor(2);
        } else {

            AnimalScene.pointer.setAnchor(0);
        }

        AnimalScene.pointer.setPosition(centerX, centerY);

        AnimalScene.pointer.tick();

        AnimalScene.pointer.draw();
    }

    /**
     * Draws the icon animation until it finishes, then drops the icon sprite so it stops drawing.
     */
    public final void drawIcon() {


        if (iconSprite != null) {

            if (!iconSprite.isFinished()) {

                int[] bounds = computeBounds();

                // Places the icon at the top of the body bounds, the same offset drawMarker uses.
                int topY = screenY - (AnimalScene.toTile(posY) - bounds[1]);
                iconSprite.setPosition(screenX, topY);
                iconSprite.draw();

                return;
            }
            iconSprite = null;
        }
    }

    /**
     * Converts the fixed position to tiles and subtracts the view offsets reported by
     * Sprite.offsetX and Sprite.offsetY.
     */
    final void computeScreenPos() {

        screenX = AnimalScene.toTile(posX) - Sprite.offsetX(0);

        screenY = AnimalScene.toTile(posY) - Sprite.offsetY(0);
    }

    // draw order: depth first, then y, then x
    private long sortKey() {

        // Depth, y and x in tiles are packed at bit 40, bit 20 and bit 0, so the order holds while
        // y and x stay between 0 and 2^20; depth 1, y 3, x 5 gives 2^40 + 3 * 2^20 + 5.
        return ((long) AnimalScene.toTile(depth) << 40) + ((long) AnimalScene.toTile(posY) << 20) + AnimalScene.toTile(posX);
    }

    /**
     * Always places the new sprite in list 0.
     */
    public static Sprite2 create(int type, int[] values) {

        return createAt(type, 0, values);
    }

    /**
     * init runs first because insertIntoList reads the sort key from the coordinates it sets.
     */
    public static Sprite2 createAt(int type, int listIdx, int[] values) {


        Sprite2 sprite = new Sprite2();

        sprite.init(type, values);

        insertIntoList(sprite, listIdx);
        return sprite;
    }
}
