/**
 * Moves six tile units per update in one of four directions until a probe box one step ahead hits
 * tiles, then plays animation 36 once and removes itself when that finishes. A walker owned by the
 * current ghost is removed as soon as it is not that ghost's lastWalker. Touching a ghost it does
 * not belong to deactivates and unlinks it and puts the ghost into state 3 with animation 36.
 */
public final class Walker extends Sprite2 {

    Ghost owner;

    int direction;
    

    private int state;

    /**
     * Repeats the Sprite2 creation order, init before insertion, and starts in state 0.
     */
    public static Sprite2 createAt(int type, int listIdx, int[] values) {


        Walker walker = new Walker();

        walker.init(type, values);

        Sprite2.insertIntoList(walker, listIdx);

        walker.state = 0;

        return walker;
    }

    public final void reset() {


        super.reset();
    }

    final void update() {


        if (isDeactivated()) {

            return;
        }

        if (owner != null && owner == AnimalScene.ghost && AnimalScene.ghost.lastWalker != this) {

            unlink();

            return;
        }
        processListeners();

        if ((AnimalScene.ghost != null) &&

                owner != AnimalScene.ghost &&

                AnimalScene.ghost.state != 3) {


            int walkerX = getScreenX();

            int walkerY = getScreenY();

            int walkerX2 = walkerX + 4;

            int walkerY2 = walkerY + 4;

            int ghostX = AnimalScene.ghost.getScreenX();

            int ghostY = AnimalScene.ghost.getScreenY();

            // Compares a 4 by 4 walker box with a 14 by 14 ghost box, both in tile units; ghosts
            // already in state 3 are not tested.
            boolean overlap =
                    GameCanvas.rectsIntersect(walkerX, walkerY, walkerX2, walkerY2,

                            ghostX,
                            ghostY,
                            ghostX + 14,
                            ghostY + 14);


            if (overlap) {

                deactivate();

                unlink();


                AnimalScene.ghost.bodySprite.startAnimation(36, 1);

                AnimalScene.ghost.state = 3;
            }
        }


        // State 1 only waits for the blocked animation to finish before removing the walker.
        if (state == 1) {

            if (bodySprite.isFinished()) {

                deactivate();
                unlink();
            }

            return;
        }

        int x = getScreenX();
        int y = getScreenY();
        int x2 = x + 4;
        int y2 = y + 4;

        // probe the box one step ahead in the walking direction
        switch (direction) {
            case 0:

                y -= 6;
                y2 -= 6;
                break;

            case 1:

                x += 6;
                x2 += 6;
                break;

            case 2:

                y += 6;
                y2 += 6;
                break;

            case 3:

                x -= 6;
                x2 -= 6;
                break;

            default:

        }

        boolean blocked = false;

        // A hit stops movement for this update and starts animation 36 in the same update through
        // the state check below.
        if (AnimalScene.hitTestTiles(false, x, y, x2, y2)) {

            state = 1;

            blocked = true;
        }

        if (!blocked) {
            switch (direction) {
                case 0:

                    posY -= AnimalScene.toFixed(6);
                    break;

                case 1:

                    posX += AnimalScene.toFixed(6);
                    break;

                case 2:

                    posY += AnimalScene.toFixed(6);
                    break;

                case 3:

                    posX -= AnimalScene.toFixed(6);
                    break;

                default:

            }

        }
        if (state == 1) {

            bodySprite.startAnimation(36, 1);
        }
    }

    public final void render() {


        super.render();
    }
}
