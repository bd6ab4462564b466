/*
 * Holds all of the scene's state in static fields and drives it once per frame, with update
 * followed by paint. init reads settings.ini into an IniConfig, builds the sheets and the player,
 * then enters an area. enterState resets the flow and rebuilds the area, or the arena, from its
 * settings section through enterArea, which marks walls and blocking sprites into a cell grid that
 * hitTestTiles reads. update gives keys to the first open layer (messages, shop, menu, question
 * screen) before GameState and the sprite lists run, and a fade step halts everything until
 * nextState is entered. The byte reader is one cursor that GameCanvas's pack reader also moves, so
 * its reads must not interleave.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene, all static: the shared byte reader, the settings it reads, the sheets, the current area
 * (or the entry level, or the chapter screen) with its sprites and walls, the game's flow between
 * them, the message list, question screens, the shop and menu 66.
 */
final class AnimalScene {

    // States entered through nextState: 5 chapter screen, 6 area, 7 entry level.
    static final int STATE_CHAPTER = 5, STATE_AREA = 6, STATE_LEVEL = 7;
    /**
     * Cells are 8x8 pixels; WALL is the grid bit for walls, while bit 1 marks sprite footprints
     * through markGrid, so either can be cleared without touching the other.
     */
    private static final int CELL = 8, WALL = 2;

    // --- the shared byte reader
    private static byte[] readBuffer;
    /**
     * Index of the next byte readByte returns; each read advances it, and only setReadBuffer moves
     * it elsewhere.
     */
    private static int readPos;

    // --- scene state
    static Player player;
    static Ghost ghost;
    /**
     * When set, updateCamera follows this sprite instead of the player; update counts actorTime
     * down by frameDelta in milliseconds and drops the actor once it reaches zero or below.
     */
    static Sprite2 currentActor;
    static int actorTime;
    /**
     * Fixed point, pixels shifted left by 8, recomputed after every update.
     */
    static int cameraX, cameraY;
    static TextRenderer[] sheets;
    static TextRenderer font;
    static Sprite pointer, arrowSprite;
    static int[] frameOffsets, panelSheets;
    static boolean[] seqMode;
    static Animation activeAnim;
    static int[][] hitAreas;
    static int[] hitCodes;
    private static int areaWidth, areaHeight, areaColor;
    /**
     * Flat x, y, width, height quadruples from the section's "walls" setting, read both when
     * marking the grid and when painting.
     */
    private static int[] walls;
    /**
     * One byte per 8x8 cell, row-major with areaWidth / CELL columns, rebuilt by each enterArea.
     */
    private static byte[] grid;
    private static String picture;
    /**
     * The readyFlags array last applied to character markers; update compares it by reference, so
     * markers are redone only when GameState swaps in a different array.
     */
    private static boolean[] markedFlags;

    // --- flow
    static int nextState, frameDelay, fadeState, warpCountdown;
    /**
     * stepIndex 10 means a fade toward nextState is running; fadeTime counts its frames against
     * frameDelay.
     */
    private static int state, stepIndex, fadeTime;

    // --- messages and screens
    static final Vector messages = new Vector();
    /**
     * One flag per section id, so ids must be 0..11; nothing here clears them, so each section
     * plays once per run.
     */
    private static final boolean[] sectionsShown = new boolean[12];
    /**
     * Left by updateScreen for other code: eventCode is the answered screen's text id, and
     * eventArg is 1 when the cursor was on the first row, otherwise 0.
     */
    static int eventCode, eventArg;
    static boolean actionPressed;
    /**
     * screenId 0 means no question screen; cursor is the selected row, shared by the question
     * screen, the shop and menu 66.
     */
    private static int screenId, screenValue, cursor;
    private static boolean screenYesNo;

    // --- flags
    static boolean inShop, inMenu, menuToggle, confirmLock, demoMode, closingPageDone, choiceMade, blinkHidden;
    static int shopItem, levelEntry;
    static boolean[] chapterDone = new boolean[1];
    static boolean[] bonusUnlocked = new boolean[6];

    static void setReadBuffer(byte[] data, int position) {
        readBuffer = data;
        readPos = position;
    }

    static int readPosition() {
        return readPos;
    }

    /**
     * No bounds check: reading past the buffer's end throws ArrayIndexOutOfBoundsException.
     */
    static byte readByte() {
        return readBuffer[readPos++];
    }

    static boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * Big-endian: the high byte keeps its sign and the low byte is masked to 0..255, so bytes
     * 0x01, 0xFF give 511, and 0xFF, 0xFE give -2.
     */
    static short readShort() {
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    static void readBytes(byte[] data, int offset, int length) {
        System.arraycopy(readBuffer, readPos, data, offset, length);
        readPos += length;
    }

    /**
     * Pixels to 24.8 fixed point, so 3 becomes 768; toTile reverses this with an arithmetic shift,
     * which turns -1 into -1, not 0.
     */
    static int toFixed(int px) {
        return px << 8;
    }

    static int toTile(int value) {
        return value >> 8;
    }

    // "[a,b,#rrggbb,...]" at the start of s as numbers; null when s has no such prefix.
    static int[] parseIntArray(String s) {
        // Nothing is parsed unless s begins with '[' and contains a ']'.
        if (s == null || !s.startsWith("[") || s.indexOf(']') < 0)
            return null;
        String body = s.substring(1, s.indexOf(']'));
        Vector parts = new Vector();
        // Runs once more than there are commas, so the field after the last comma is read too;
        // empty fields, as in "[1,,2]" or "[]", are dropped.
        for (int start = 0, end; start <= body.length(); start = end + 1) {
            end = body.indexOf(',', start);
            if (end < 0)
                end = body.length();
            String part = body.substring(start, end).trim();
            if (part.length() > 0)
                parts.addElement(part);
        }
        int[] result = new int[parts.size()];
        for (int i = 0; i < result.length; i++) {
            String part = (String) parts.elementAt(i);
            // A '#' prefix reads hex: "[3, #ff,7]" gives 3, 255, 7; any other non-numeric part
            // throws NumberFormatException.
            result[i] = part.charAt(0) == '#' ? Integer.parseInt(part.substring(1), 16) : Integer.parseInt(part);
        }
        return result;
    }

    static String stripPrefix(String line) {
        // "[1,2]Hello" gives "Hello"; a line without a leading list comes back unchanged.
        return parseIntArray(line) != null ? line.substring(line.indexOf(']') + 1) : line;
    }

    // "{n}" names entry n, marked in style 2.
    static String parseUnlockTag(String line) {
        int open;
        // Each pass replaces the leftmost "{n}" and searches again from the start; a '{' with no
        // '}' after it ends the loop. For example, "{2}" becomes text 96 wrapped in style 2.
        while ((open = line.indexOf('{')) >= 0 && line.indexOf('}', open) > open) {
            int close = line.indexOf('}', open);
            int entry = Integer.parseInt(line.substring(open + 1, close));
            line = line.substring(0, open) + makeTag(GameCanvas.getText(94 + entry), 2, 0) + line.substring(close + 1);
        }
        return line;
    }

    // The text in style code style, followed by style after unless after is -1.
    static String makeTag(String text, int style, int after) {
        // makeTag("Hi", 2, 0) gives a backslash, 2, Hi, a backslash, 0, which switches back to
        // style 0; an after of -1 leaves the style on.
        return "\\" + style + text + (after >= 0 ? "\\" + after : "");
    }

    // A line "@name" shows the picture name until the dialog ends; "@" alone hides it.
    static boolean loadCgByName(String line) {
        if (!line.startsWith("@"))
            return false;
        // A null picture shows nothing; paint also clears it whenever GameState is not active.
        picture = line.length() > 1 ? line.substring(1) : null;
        return true;
    }

    // ------------------------------------------------------------------ start and states

    static void init() {
        IniConfig config = new IniConfig();
        String text = IniConfig.readStream(GameCanvas.openResource("/settings.ini"));
        // Splits the text on '\n' and drops a trailing '\r' so CRLF files parse the same; the end
        // > start test keeps an empty line from reading index -1.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            config.parseLine(text, start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
        }
        // This must be set before any getText call, and before enterAreaAtSpawn reads area
        // settings.
        GameCanvas.config = config;
        font = new TextRenderer(new BitmapFont("/font.bin"));
        // Slots without a "sheetN" section stay null, but sheets 0, 6, 7 and 10, and any sheet
        // named in a sprite spec, are used directly, so those sections must exist.
        sheets = new TextRenderer[config.getInt("game", "sheets")];
        for (int i = 0; i < sheets.length; i++)
            if (config.sections.get("sheet" + i) != null)
                sheets[i] = new TextRenderer(config, "sheet" + i);
        frameOffsets = parseIntArray(config.getValue("game", "frameOffsets"));
        panelSheets = parseIntArray(config.getValue("game", "panelSheets"));
        int[] seq = parseIntArray(config.getValue("game", "seqMode"));
        // A missing "seqMode" setting makes parseIntArray return null, and this line then throws.
        seqMode = new boolean[seq.length];
        for (int i = 0; i < seq.length; i++)
            seqMode[i] = seq[i] != 0;
        pointer = new Sprite(sheets[6], 0, 0);
        pointer.startAnimation(0, -1);
        arrowSprite = new Sprite(sheets[7], 0, 0);
        arrowSprite.startAnimation(0, -1);
        ItemTable.load(GameCanvas.readResource("/items.bin"));
        shopItem = config.getInt("game", "shopItem");
        // tileFlags is sized from "entries" before loadStage(0), and showMarkers later indexes it
        // by a marker's first param.
        GameState.tileFlags = new boolean[config.getInt("game", "entries")];
        GameState.loadStage(0);
        player = new Player(parseIntArray(config.getValue("player", "stats")),
                parseIntArray(config.getValue("player", "items")));
        player.setBodySheet(sheets[0]);
        enterAreaAtSpawn();
    }

    // Enters the current area at the spawn its settings give.
    private static void enterAreaAtSpawn() {
        // The setting is "[x, y, direction]", stored in GameState for enterArea to read back.
        int[] spawn = parseIntArray(GameCanvas.config.getValue("area" + GameState.currentArea, "spawn"));
        GameState.spawnX = spawn[0];
        GameState.spawnY = spawn[1];
        GameState.spawnDirection = spawn[2];
        enterState(STATE_AREA);
    }

    private static void enterState(int newState) {
        // The entry level returns the player to where it left the area.
        if (newState == STATE_LEVEL) {
            // Saved before state changes and enterArea moves the player to the arena spawn; done
            // later, the saved position would be the arena's.
            GameState.spawnX = player.getScreenX();
            GameState.spawnY = player.getScreenY();
            GameState.spawnDirection = player.direction;
        }
        // state is set before enterArea because enterArea reads it to pick the spawn source and to
        // decide whether to show markers. Every change also cancels a fade, any warp countdown and
        // the followed actor.
        state = newState;
        stepIndex = 0;
        fadeState = 0;
        warpCountdown = 0;
        currentActor = null;
        actorTime = 0;
        if (newState == STATE_AREA)
            enterArea("area" + GameState.currentArea);
        else if (newState == STATE_LEVEL)
            enterArea("arena");
    }

    // Builds an area (or the entry level's arena) from its settings section.
    private static void enterArea(String section) {
        IniConfig config = GameCanvas.config;
        // Drops the old sprites and resets ghost, so a section without a type-14 spec leaves ghost
        // null.
        Sprite2.clearAll();
        ghost = null;
        int[] size = parseIntArray(config.getValue(section, "size"));
        areaWidth = size[0];
        areaHeight = size[1];
        areaColor = parseIntArray(config.getValue(section, "color"))[0];
        // Integer division drops partial cells when a side is not a multiple of 8; markCells
        // clamps to the whole cells.
        grid = new byte[(areaWidth / CELL) * (areaHeight / CELL)];
        walls = parseIntArray(config.getValue(section, "walls"));
        for (int i = 0; walls != null && i < walls.length; i += 4)
            markCells(walls[i], walls[i + 1], walls[i] + walls[i + 2], walls[i + 1] + walls[i + 3], WALL, true);
        int[] spec;
        // Sprites are read from s0, s1, and so on, up to the first missing key; each spec is type,
        // subType, x, y, sheet, frame, then params.
        for (int k = 0; (spec = parseIntArray(config.getValue(section, "s" + k))) != null; k++) {
            int[] values = { toFixed(spec[2]), toFixed(spec[3]), 0 };
            Sprite2 sprite;
            // Type 14 becomes the scene's ghost, built directly and put at the head of list 0
            // instead of going through Sprite2.create.
            if (spec[0] == 14) {
                sprite = ghost = new Ghost();
                sprite.init(14, values);
                Sprite2.insertIntoList(sprite, 0);
            } else
                sprite = Sprite2.create(spec[0], values);
            sprite.subType = spec[1];
            sprite.setBodySheet(sheets[spec[4]]);
            sprite.bodySprite.setFrame(spec[5]);
            // At least 5 zero-filled slots, so the setParam(4, ...) in showMarkers fits; a spec
            // shorter than 6 values makes arraycopy throw.
            int[] params = new int[Math.max(5, spec.length - 6)];
            System.arraycopy(spec, 6, params, 0, spec.length - 6);
            sprite.setParams(params, params.length);
            int[] bounds = sprite.computeBounds();
            // Subtracting x and y turns bound corners into offsets from the sprite. A sprite at
            // (96, 50) with bounds (100, 40, 120, 70) gets w 20, h 30 and hit box (-4, -18, 36,
            // 54).
            int w = bounds[2] - bounds[0], h = bounds[3] - bounds[1];
            // Characters and spots act when the player's feet are within 8 pixels (16 below);
            // characters and props block.
            if (spec[0] == 12 || spec[0] >= 60)
                sprite.setHitBox(bounds[0] - spec[2] - 8, bounds[1] - spec[3] - 8, w + 16, h + 24);
            if (spec[0] == 11 || spec[0] == 12) {
                // The footprint is the bottom 8 pixels of the bounds, shifted by half the width:
                // (14, 20, 20, 8) for the sprite above. markGrid puts it in the grid under bit 1.
                sprite.setBoundsBox(bounds[0] - spec[2] + w / 2, bounds[3] - spec[3], w, 8);
                markGrid(sprite, 1, true);
            }
        }
        // Only the entry level takes its section's spawn; areas use the GameState spawn that
        // enterAreaAtSpawn or the entry-level save filled.
        int[] spawn = state == STATE_LEVEL ? parseIntArray(config.getValue(section, "spawn"))
                : new int[] { GameState.spawnX, GameState.spawnY, GameState.spawnDirection };
        player.setPosition(spawn[0], spawn[1]);
        player.direction = spawn[2];
        player.shots = 0;
        // The player goes to the head of list 0 after every area sprite has been inserted.
        Sprite2.insertIntoList(player, 0);
        if (state == STATE_AREA)
            showMarkers();
        // Placing the camera now makes the first frame paint around the spawn.
        updateCamera();
    }

    // Warp markers, character markers and entry icons as the pages stand.
    private static void showMarkers() {
        GameState.readyFlags = GameState.activeFlags(GameState.currentArea);
        for (Sprite2 s = Sprite2.lists[0]; s != null; s = s.nextInList) {
            // A type-60 marker's param 4 shows whether a page of its first param is held. A
            // type-61 marker changes only when its tileFlags entry is set: param 1 goes on, and a
            // group icon other than -1 loops from sheet 10.
            if (s.type == 60)
                s.setParam(4, GameState.hasPageOf(s.params[0]) ? 1 : 0);
            else if (s.type == 61 && GameState.tileFlags[s.params[0]]) {
                s.setParam(1, 1);
                if (GameState.iconByGroup[s.params[0]] != -1) {
                    s.setIconSheet(sheets[10]);
                    s.loopIcon(GameState.iconByGroup[s.params[0]], -1);
                }
            }
        }
        showCharacterMarkers();
        // Runs after all markers are set up.
        GameState.autoStart();
    }

    // Character markers follow GameState.readyFlags, which each dialog's end renews.
    private static void showCharacterMarkers() {
        // Stores the array object, not a copy, which is what update's reference test relies on.
        markedFlags = GameState.readyFlags;
        for (Sprite2 s = Sprite2.lists[0]; s != null; s = s.nextInList)
            if (s.type == 12 && s.subType < 3)
                s.setParam(0, markedFlags[s.subType] ? 1 : 0);
    }

    // 10 fades out and then enters nextState; 14 opens the shop.
    static void setStepIndex(int step) {
        // Opening the shop leaves stepIndex and any fade as they are.
        if (step == 14) {
            inShop = true;
            return;
        }
        stepIndex = step;
        // Any other step resets fadeTime; here only step 10 has an effect, in update and paint.
        fadeTime = 0;
    }

    static void beginGame(int newState) {
        nextState = newState;
        // fadeTime rises once per update, so the fade lasts 20 frames, not milliseconds.
        frameDelay = 20;
        setStepIndex(10);
    }

    // The count-down a warp waits for; the warp runs when it reaches 1.
    static void startWarpCountdown() {
        // update lowers it by one each frame before sprites run, so it goes from 15 to 1 over 14
        // frames; enterState sets it to 0.
        warpCountdown = 15;
    }

    static void resume() {
        currentActor = null;
        actorTime = 0;
    }

    static void setTargetActor(Sprite2 actor, int ms) {
        currentActor = actor;
        // A null actor gets time 0, so the camera goes back to the player.
        actorTime = actor == null ? 0 : ms;
    }

    static void setMode(int mode) {
        GameState.state = mode;
    }

    static boolean isUnlocked(int n) {
        // n must be 0..5, the array's size.
        return bonusUnlocked[n];
    }

    // ------------------------------------------------------------------ the grid

    private static void markCells(int x1, int y1, int x2, int y2, int value, boolean on) {
        // Covers pixels x1..x2-1 and y1..y2-1, clamped to the grid. on ORs value in; off clears
        // only those bits, so walls and footprints can overlap. For example, (5, 0, 9, 8) marks
        // columns 0 and 1 of row 0.
        int columns = areaWidth / CELL;
        for (int y = Math.max(0, y1 / CELL); y <= (y2 - 1) / CELL && y < areaHeight / CELL; y++)
            for (int x = Math.max(0, x1 / CELL); x <= (x2 - 1) / CELL && x < columns; x++)
                grid[y * columns + x] = (byte) (on ? grid[y * columns + x] | value : grid[y * columns + x] & ~value);
    }

    static void markGrid(Sprite2 sprite, int value, boolean on) {
        // Uses the sprite's bounds box, so setBoundsBox must have been called before this.
        int x = toTile(sprite.posX) + sprite.boundsBox[0], y = toTile(sprite.posY) + sprite.boundsBox[1];
        markCells(x, y, x + sprite.boundsBox[2], y + sprite.boundsBox[3], value, on);
    }

    // Whether a box (corners, in pixels) leaves the area or touches a wall, or with objects an
    // object's cells too.
    static boolean hitTestTiles(boolean objects, int x1, int y1, int x2, int y2) {
        // A box reaching outside the area counts as a hit; for example, (0, 0, 8, 8) tests only
        // cell 0.
        if (x1 < 0 || y1 < 0 || x2 > areaWidth || y2 > areaHeight)
            return true;
        // Walls always block, while footprint bit 1 blocks only when objects is true.
        int mask = objects ? WALL | 1 : WALL, columns = areaWidth / CELL;
        for (int y = y1 / CELL; y <= (y2 - 1) / CELL; y++)
            for (int x = x1 / CELL; x <= (x2 - 1) / CELL; x++)
                if ((grid[y * columns + x] & mask) != 0)
                    return true;
        return false;
    }

    // Two boxes (x, y, w, h relative to their sprites) overlap.
    static boolean rectsOverlap(int[] a, Sprite2 spriteA, int[] b, Sprite2 spriteB) {
        int ax = toTile(spriteA.posX) + a[0], ay = toTile(spriteA.posY) + a[1];
        int bx = toTile(spriteB.posX) + b[0], by = toTile(spriteB.posY) + b[1];
        return GameCanvas.rectsIntersect(ax, ay, ax + a[2], ay + a[3], bx, by, bx + b[2], by + b[3]);
    }

    private static void updateCamera() {
        Sprite2 target = currentActor != null ? currentActor : player;
        // Centres the target on the 240x320 screen, clamped to the area. With area width 480 and
        // target x 400 this gives min(240, 280) = 240; an area narrower than the screen gives 0.
        cameraX = toFixed(Math.max(0, Math.min(areaWidth - 240, target.getScreenX() - 120)));
        cameraY = toFixed(Math.max(0, Math.min(areaHeight - 320, target.getScreenY() - 160)));
    }

    // ------------------------------------------------------------------ messages and screens

    static void showMessage(String text) {
        messages.addElement(text);
    }

    static void addLocalizedEntry(int id) {
        showMessage(GameCanvas.getText(id));
    }

    static boolean isListEmpty() {
        return messages.isEmpty();
    }

    static boolean hasOverlay() {
        // When any of these is open, update keeps keys from the game.
        return !messages.isEmpty() || screenId != 0 || inShop || inMenu;
    }

    // Texts from..to as messages, once per id.
    static void loadSectionOnce(int id, int from, int to) {
        if (sectionsShown[id])
            return;
        sectionsShown[id] = true;
        for (int i = from; i <= to; i++)
            addLocalizedEntry(i);
    }

    // Screen id: text id, with value in place of '#', and yes/no when asked.
    static void setScreenState(int cursor, int id, boolean yesNo) {
        // A negative cursor becomes 0.
        AnimalScene.cursor = Math.max(0, cursor);
        screenId = id;
        screenYesNo = yesNo;
    }

    static void enterLevelWithMode(int id, int value, boolean yesNo) {
        screenValue = value;
        setScreenState(0, id, yesNo);
    }

    static void enterLevel(int id) {
        enterLevelWithMode(id, 0, false);
    }

    // The retry question with the page score; GameState waits while it is up.
    static void loadOverlay(int score) {
        // fadeState 2 makes paint darken the scene until updateScreen sets it back to 0; isBusy is
        // not cleared here.
        fadeState = 2;
        enterLevelWithMode(282, score, true);
        GameState.isBusy = true;
    }

    static void initHitAreas(TextRenderer sheet, int frame, int[] codes) {
        // One rectangle per code, read from the sheet frame; a touch in rectangle i reaches
        // GameCanvas as a press and release of hitCodes[i].
        hitAreas = new int[codes.length][4];
        for (int i = 0; i < codes.length; i++)
            sheet.getFrameRect(frame, 0, i, hitAreas[i], 0, true);
        hitCodes = codes;
    }

    static void clearHitAreas() {
        hitAreas = null;
        hitCodes = null;
    }

    static boolean firePressed() {
        // Index 11 is digit key 5.
        return GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11);
    }

    // Up/down (or 2/8) move the cursor over count rows, wrapping.
    private static void moveCursor(int count) {
        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8))
            cursor = (cursor + count - 1) % count;
        else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14))
            cursor = (cursor + 1) % count;
    }

    private static void updateScreen() {
        if (screenYesNo)
            moveCursor(2);
        if (!firePressed())
            return;
        // A plain screen always has cursor 0, so it answers with actionPressed false and eventArg
        // 1.
        actionPressed = screenYesNo;
        eventCode = screenId;
        eventArg = cursor == 0 ? 1 : 0;
        screenId = 0;
        fadeState = 0;
    }

    private static void updateShop() {
        moveCursor(2);
        // Both branches read the same frame's press, so fire on row 1 closes the shop without
        // buying.
        if (GameCanvas.isKeyPressed(GameCanvas.KEY_BACK) || firePressed() && cursor == 1) {
            inShop = false;
            cursor = 0;
        } else if (firePressed()) {
            // The "+1" message shows only when consumeItems returns true; otherwise text 402 is
            // shown.
            if (ItemTable.consumeItems(shopItem, 1))
                showMessage(ItemTable.getName(shopItem) + "+1");
            else
                addLocalizedEntry(402);
        }
    }

    private static int[] ownedItems() {
        // Two passes: ids with a positive count go into a full-size array, then the first count of
        // them are copied out, in id order.
        int count = 0;
        int[] owned = new int[player.itemCounts.length];
        for (int id = 0; id < owned.length; id++)
            if (player.itemCounts[id] > 0)
                owned[count++] = id;
        int[] result = new int[count];
        System.arraycopy(owned, 0, result, 0, count);
        return result;
    }

    // Menu 66: the items owned; fire uses one and shows the result, back closes it.
    private static void updateMenu() {
        int[] owned = ownedItems();
        // An empty list closes the menu at once and also clears confirmLock and the question
        // screen.
        if (GameCanvas.isKeyPressed(GameCanvas.KEY_BACK) || owned.length == 0) {
            inMenu = false;
            confirmLock = false;
            screenId = 0;
            cursor = 0;
            return;
        }
        // Keeps the cursor on a valid row when the list has shrunk since the last frame.
        cursor = Math.min(cursor, owned.length - 1);
        moveCursor(owned.length);
        if (firePressed()) {
            int result = ItemTable.useItem(owned[cursor]);
            // The shown text id is 410 plus useItem's result.
            showMessage(ItemTable.getName(owned[cursor]) + ": " + GameCanvas.getText(410 + result));
        }
    }

    // ------------------------------------------------------------------ update and paint

    static void update() {
        // While fading, nothing else updates; once fadeTime reaches frameDelay, enterState runs
        // and sets stepIndex back to 0.
        if (stepIndex == 10) {
            if (++fadeTime >= frameDelay)
                enterState(nextState);
            return;
        }
        if (actorTime > 0 && (actorTime -= GameCanvas.frameDelta) <= 0)
            currentActor = null;
        // A key that an overlay takes reaches nothing else.
        boolean overlay = hasOverlay() || state == STATE_CHAPTER;
        // Only the first open layer gets input, in this order: messages, shop, menu, question
        // screen, chapter screen.
        if (!messages.isEmpty()) {
            if (firePressed())
                messages.removeElementAt(0);
        } else if (inShop)
            updateShop();
        else if (inMenu)
            updateMenu();
        else if (screenId != 0)
            updateScreen();
        else if (state == STATE_CHAPTER && firePressed())
            leaveChapterScreen();
        if (overlay || hasOverlay())
            GameCanvas.clearKeyState();
        // The chapter screen runs nothing beyond its key handling.
        if (state == STATE_CHAPTER)
            return;
        GameState.update();
        if (markedFlags != GameState.readyFlags)
            showCharacterMarkers();
        // Sprites see keys only while the player is selected.
        if (!player.isSelected())
            GameCanvas.clearKeyState();
        // Cleared each frame, so only a sprite that sets it this frame has its text shown.
        Sprite2.statusText = null;
        if (warpCountdown > 0)
            warpCountdown--;
        // List 0 runs before list 1, and the camera follows after both have moved.
        Sprite2.runUpdates(0);
        Sprite2.runUpdates(1);
        updateCamera();
    }

    // Fire on the chapter screen: a finished chapter loads the next, then back to the home area.
    private static void leaveChapterScreen() {
        // The chapter advances only when it is done and below 11, so it cannot pass 11 here;
        // either way the player returns to area 15.
        if (chapterDone[0] && GameState.chapter < 11) {
            GameState.chapter++;
            GameState.loadStage(GameState.chapter);
        }
        chapterDone[0] = false;
        GameState.currentArea = 15;
        enterAreaAtSpawn();
    }

    static void paint(Graphics g) {
        // The whole screen is cleared to black every frame before anything is drawn.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (state == STATE_CHAPTER) {
            font.setStyle(2);
            font.drawString(g, GameCanvas.getText(267 + GameState.chapter), 120, 130, Graphics.TOP | Graphics.HCENTER, true);
            font.setStyle(0);
            // Text 406 if closingPageDone, else 266 if the chapter is done, else 28.
            font.drawString(g, GameCanvas.getText(closingPageDone ? 406 : chapterDone[0] ? 266 : 28), 120, 160,
                    Graphics.TOP | Graphics.HCENTER, true);
        } else {
            int ox = Sprite.offsetX(0), oy = Sprite.offsetY(0);
            g.setColor(areaColor);
            // Background and walls are shifted by the offset Sprite gives for layer 0.
            g.fillRect(-ox, -oy, areaWidth, areaHeight);
            g.setColor(0x505050);
            for (int i = 0; walls != null && i < walls.length; i += 4)
                g.fillRect(walls[i] - ox, walls[i + 1] - oy, walls[i + 2], walls[i + 3]);
            Sprite2.collectVisible(0);
            Sprite2.collectVisible(1);
            if (!GameState.isActive())
                picture = null;
            if (picture != null) {
                g.setColor(0x304860);
                g.fillRect(10, 10, 220, 215);
                font.drawString(g, picture, 120, 110, Graphics.TOP | Graphics.HCENTER, true);
            }
            if (Sprite2.statusText != null)
                font.drawString(g, Sprite2.statusText, 120, 4, Graphics.TOP | Graphics.HCENTER, true);
            GameState.paint(g);
        }
        // Half-transparent black (alpha 0x80) covers the scene for the retry question, the shop
        // and the menu.
        if (fadeState == 2 || inShop || inMenu) {
            GameCanvas.setFillColor(0x80000000);
            GameCanvas.fillAlphaRect(g, 0, 0, 240, 320);
        }
        if (inShop)
            paintShop(g);
        else if (inMenu)
            paintMenu(g);
        else if (screenId != 0) {
            String text = GameCanvas.getText(screenId);
            int mark = text.indexOf('#');
            if (mark >= 0)
                text = text.substring(0, mark) + screenValue + text.substring(mark + 1);
            if (screenYesNo)
                text += option(GameCanvas.getText(400), 0) + option(GameCanvas.getText(401), 1);
            paintBox(g, text, 90);
        }
        if (!messages.isEmpty())
            paintBox(g, (String) messages.elementAt(0), inMenu || inShop ? 240 : 150);
        if (stepIndex == 10) {
            // Alpha rises from 0 to 255: fadeTime 10 of 20 gives 127 black; Math.max avoids
            // dividing by zero when frameDelay is 0.
            GameCanvas.setFillColor((255 * Math.min(fadeTime, frameDelay) / Math.max(1, frameDelay)) << 24);
            GameCanvas.fillAlphaRect(g, 0, 0, 240, 320);
        }
    }

    // A framed box with wrapped text at y.
    private static void paintBox(Graphics g, String text, int y) {
        // Text wraps at 200 pixels inside a 220-wide box; the height is the line count times the
        // line height plus 6 pixels of padding above and below.
        String[] lines = font.wrap(text, 200);
        int height = lines.length * font.lineHeight() + 12;
        g.setColor(0x202040);
        g.fillRect(10, y, 220, height);
        g.setColor(0xFFFFFF);
        g.drawRect(10, y, 219, height - 1);
        font.setStyle(0);
        font.drawWrapped(g, lines, 20, y + 6, Graphics.TOP | Graphics.LEFT);
    }

    // A line of a list, marked when the cursor is on it.
    private static String option(String text, int row) {
        // The selected row gets "> " in style 2; the others get two spaces so the text lines up.
        return "\n" + (row == cursor ? makeTag("> " + text, 2, 0) : "  " + text);
    }

    private static void paintShop(Graphics g) {
        String price = String.valueOf(ItemTable.getScaledValue(shopItem));
        // A discounted price is marked in style 3 beside the full one.
        if (ItemTable.isDiscounted(shopItem))
            price = makeTag(price, 3, 0) + " (" + ItemTable.getValue(shopItem, false) + ")";
        // Ends with text 89 and the player's param 4; rows 0 and 1 are buy and leave, matching
        // updateShop.
        paintBox(g, makeTag(ItemTable.getName(shopItem), 2, 0) + "\n" + ItemTable.getDescription(shopItem)
                + "\n" + GameCanvas.getText(405) + price + "\n" + GameCanvas.getText(85 + 4) + " "
                + player.params[4] + option(GameCanvas.getText(403), 0) + option(GameCanvas.getText(404), 1), 60);
    }

    private static void paintMenu(Graphics g) {
        int[] owned = ownedItems();
        // Both this and updateMenu build rows from ownedItems, so cursor rows match; each row
        // shows the name and "x" count.
        String text = GameCanvas.getText(66);
        for (int i = 0; i < owned.length; i++)
            text += option(ItemTable.getName(owned[i]) + " x" + player.itemCounts[owned[i]], i);
        paintBox(g, text, 20);
    }
}
