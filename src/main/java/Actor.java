/*
 * Base class for the characters that walk, fall, slide and spin out on the tile stage read through
 * game.stage.getTile. updateMovement and updateState are two per-tick motion routines that share
 * one pattern: probe one pixel below the feet, then read the tiles under posX-7 and posX+7. The
 * pair of tile codes chooses between a slope surface, a flat or solid top, or a fall whose speed
 * grows with the distance fallen. Both routines share posX, posY, state, stateTimer, fallStartY,
 * slopeDir and turnPhase, and both find other actors through game.gameState.actors by index.
 * Subclasses supply drawing, hits and position getters.
 */
import javax.microedition.lcdui.Image;

/**
 * Subclasses implement getX and getY, which the overlap and collision checks here use as the
 * reference point for each 16- or 24-pixel box.
 */
public abstract class Actor {
    SnowCanvas game;

    /**
     * Values handled here: 0 idle, 1 to 4 walking in updateMovement, 5 rising with sideways drift,
     * 6 sliding in updateState, and 7 the spin-out before removal.
     */
    public int state;

    /**
     * Set to 1 after each walking step and counted down while idle; when it is 0 on an idle tick,
     * moveCount and moveMode are reset.
     */
    private int waitTicks;
    public int moveCount;
    public int moveStep;
    /**
     * Slot of this actor in game.gameState.actors; the overlap loops use it to skip themselves,
     * and the player's holdIndex stores it.
     */
    public int index = -1;
    public int posX;
    public int posY;
    public int direction;
    public int counter;
    /**
     * Written by the landing code in updateMovement when pendingAction is 2 or 8; -1 means nothing
     * is queued.
     */
    public int nextState = -1;
    /**
     * 8 is set while a state 5 rise is ending, so that the next landing resets state and
     * stateTimer.
     */
    public int pendingAction = -1;
    public int patrolLeft;
    public int patrolRight;
    public int frameImage;

    public int frameOffsetX;
    public int frameOffsetY;
    public int frameTransform;

    public int frameReserved;

    public int frameAnchor;
    public int frameAlpha;
    Image[] sprites;
    int spriteCount;
    public int kind;

    int[] counts = new int[1];

    int phase;
    boolean exited;
    boolean active;
    boolean paused;
    static int globalTimer;

    public static int speedLevel;

    public static int maxSpeed;
    private boolean spawned;

    /**
     * visible, dead and spawned together make up getFlags; the collision loops only consider
     * actors whose flags are all clear.
     */
    public boolean visible = true;
    public boolean dead;
    public boolean finished;
    private boolean canRun = true;
    public static final byte[] TILE_TABLE = {
            -3, -4, -3, -3, -3, -3, -3, -3, -3, -3,
            -3, -3, -3, -2, -3, -3, -2, -3, -2, -3,
            -2, -2, -3, -2, -2, -2, -3, -2, -2, -2,
            -1, -2, -2, -2, -2, -1, -2, -2, -1, -2,
            -1, -2, -1, -1, -2, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 0, -1, -1, 0, -1,
            0, -1, 0, -1, 0, 0, -1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 0, 0, 1,
            0, 1, 0, 1, 0, 1, 1, 0, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
            1, 2, 1, 2, 1, 2, 2, 1, 2, 2,
            2, 2, 1, 2, 2, 2, 3, 2, 2, 2,
            3, 2, 2, 3, 2, 3, 2, 3, 3, 2,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 4};
    /**
     * Compared against 252: actors at or above it can be run into and pushed, actors at or below
     * it are checked with checkKnockedBy, and a long fall over 48 pixels only starts state 5 above
     * it.
     */
    int energy;

    /**
     * -1 while standing; otherwise the posY where the current fall began, so that posY -
     * fallStartY gives the distance fallen.
     */
    public int fallStartY = -1;
    /**
     * Entries 2 and 3 give the 16 by 24 box that getWidth, getHeight and the idle overlap push
     * use.
     */
    private static int[] tileSizes = {-10, -24, 16, 24};
    private int[] offsets = new int[4];
    boolean drawnEarly;
    boolean stuck;
    byte mode;
    /**
     * 0 when idle, 1 after a left step and 2 after a right step; it chooses how the 81 and 91
     * slope corrections shift posY.
     */
    private int moveMode;

    public int eatCount = 0;

    public int age = 0;

    /**
     * animRadius, animAngle and animPhase drive the state 7 spiral: updateState changes them and
     * drawBack reads them.
     */
    private int animRadius = 0;
    private int animAngle = 0;
    private int animPhase = 0;

    /**
     * Copied onto an actor that this one runs into, both as its pose and as its own speedOffset.
     */
    public int speedOffset = 0;

    /**
     * Chooses the icon group in drawBack: 0 uses otherIcons 3 to 6, 1 uses 7 to 10, and 2 uses 11
     * to 14.
     */
    public int pose;
    /**
     * True during state 5 in updateState; it raises the sliding speed and lets checkTurn pass
     * tiles 2 and 3 when moving into them in the matching direction.
     */
    private boolean chasing;
    int stateTimer;

    /**
     * 0 on flat ground, and 1 or 2 on the two slope kinds, which tilt walking and sliding steps.
     * updateMovement keeps the value 100 when it resets.
     */
    int slopeDir;

    /**
     * Set to 2 while falling or after a solid landing, and to 0 once a slope surface is reached; a
     * value of 1 makes the next slope check snap straight to the surface.
     */
    public int turnPhase;
    /**
     * Counts direction reversals since spawn; updateState starts the spin-out once it reaches 15.
     */
    private byte turns;

    public int targetX = 0;

    public int targetY = 0;
    public byte lane;

    public short flashTicks = 0;

    /**
     * 0 for left and 1 for right; steers the one-pixel sideways drift in state 5 and flips when an
     * edge or a blocked tile is hit.
     */
    public int moveDir;

    /**
     * The width of the box used for actor overlaps, 16 pixels.
     */
    public static int getWidth() {
        return tileSizes[2];
    }

    /**
     * The height of the box used for actor overlaps, 24 pixels.
     */
    public static int getHeight() {
        return tileSizes[3];
    }

    public final void initOffsets(int offsetUp, int offsetDown, int offsetLeft, int offsetRight) {
        offsets[0] = -8;
        offsets[1] = -24;
        offsets[2] = 16;
        offsets[3] = 24;
    }

    final int getOffsetUp() {
        return offsets[0];
    }

    final int getOffsetDown() {
        return offsets[1];
    }

    final int getOffsetLeft() {
        return offsets[2];
    }

    final int getOffsetRight() {
        return offsets[3];
    }

    abstract void place(int i, int i2, int i3);

    abstract void draw();

    abstract int tick();

    abstract int checkPlayerContact();

    abstract int getX();

    abstract int getY();

    abstract boolean takeHit(int i);

    public final void setPosY(int posY) {
        this.posY = posY;
    }

    public final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void movePos(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * The negative globalTimer and the exited flag are both set; after this, getExitDirection
     * returns -1.
     */
    public final void leave() {
        globalTimer = -SnowCanvas.baseHeight;
        exited = true;
    }

    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Slower walking physics for states 0 to 5. A one-pixel downward probe finds the tiles under
     * both foot corners. Tile 8 under the right foot is a surface at tileY*tileHeight + tileWidth
     * - offset, which rises toward the right. Tile 9 under the left foot is a surface at
     * tileY*tileHeight + offset, which falls toward the right. For example, with 16-pixel tiles
     * and posX 37, the right corner 44 gives offset 12, so the surface lies 4 pixels below the top
     * of row tileY.
     */
    public final void updateMovement() {
        // While rising in state 5, the ground tests wait until stateTimer passes 14, so the early
        // lift is not undone by a landing snap.
        if ((state == 5 && stateTimer > 14) || state != 5) {
            if (slopeDir != 100) {
                slopeDir = 0;
            }
            // The probe pixel; the falling branch takes it back before it adds the fall speed.
            movePos(0, 1);
            int left = (posX - 7) / game.stage.tileWidth;
            int right = (posX + 7) / game.stage.tileWidth;
            int tileY = posY / game.stage.tileHeight;
            int tileLeft = game.stage.getTile(left, tileY);
            int tileRight = game.stage.getTile(right, tileY);
            if (tileLeft == 8 && tileRight == 9) {
                if (pendingAction == 2) {
                    nextState = 6;
                    pendingAction = -1;
                }
                if (pendingAction == 8) {
                    nextState = 2;
                    state = 0;
                    stateTimer = 0;
                    fallStartY = -1;
                    pendingAction = -1;
                }
                // A fall of more than 48 pixels by an actor with energy above 252 starts the state
                // 5 rise on landing instead of ending the fall quietly.
                if (energy > 252 && fallStartY != -1 && posY - fallStartY > 48) {
                    startFleeing();
                }
                // The 8 and 9 pair is treated as flat ground: the feet snap to the top of row
                // tileY.
                posY = tileY * game.stage.tileHeight;
            } else if (tileRight == 8 || (tileLeft == 8 && tileRight == 81) || tileRight == 82) {
                int offset = (this.posX + 7) - (right * game.stage.tileWidth);
                // 82, and 81 beside an 8, belong to the row above, so tileY is decreased and posY
                // is shifted up by the slope offset before the surface is computed.
                if (tileRight == 82) {
                    tileY--;
                    movePos(0, -offset);
                }
                if (tileLeft == 8 && tileRight == 81) {
                    if (moveMode == 2) {
                        movePos(0, -offset);
                        tileY--;
                    } else if (moveMode == 1 || moveMode == 0) {
                        movePos(0, -(this.posX - (right * game.stage.tileWidth)));
                        tileY--;
                    }
                }
                // Snapping happens only once the feet reach or pass the surface, unless turnPhase
                // 1 forces it.
                int targetY = (tileY * game.stage.tileHeight) + (game.stage.tileWidth - offset);
                if (posY >= targetY || turnPhase == 1) {
                    slopeDir = 1;
                    posY = targetY;
                    turnPhase = 0;
                }
            } else if (tileLeft == 9 || ((tileRight == 9 && tileLeft == 91) || tileLeft == 92)) {
                // Mirror of the right-foot slope: offset is measured from the left edge of the
                // left foot's tile, so the surface drops one pixel for each pixel moved right.
                int offset = (this.posX - 7) - (left * game.stage.tileWidth);
                if (tileLeft == 92) {
                    tileY--;
                    movePos(0, offset);
                }
                if (tileRight == 9 && tileLeft == 91) {
                    if (moveMode == 1 || moveMode == 0) {
                        movePos(0, offset);
                        tileY--;
                    } else if (moveMode == 2) {
                        movePos(0, -(posY - (tileY * game.stage.tileHeight)));
                        tileY--;
                    }
                }
                int targetY = (tileY * game.stage.tileHeight) + offset;
                if (posY >= targetY || turnPhase == 1) {
                    slopeDir = 2;
                    posY = targetY;
                    turnPhase = 0;
                }
            } else if (((isSolidAt(tileLeft, this.posX - 7) || isSolidAt(tileRight, this.posX + 7))
                    && GameUtils.abs(posY - (tileY * game.stage.tileHeight)) <= (posY - fallStartY > 36 ? 8 : 4)) || turnPhase == 0) {
                if (pendingAction == 8) {
                    nextState = 2;
                    state = 0;
                    pendingAction = 0;
                    stateTimer = 0;
                    pendingAction = -1;
                }
                if (energy > 252 && fallStartY != -1 && posY - fallStartY > 48) {
                    startFleeing();
                } else {
                    turnPhase = 1;
                }
                fallStartY = -1;
                // Landing aligns the feet with the top of the row and clears the fall.
                posY = tileY * game.stage.tileHeight;
                turnPhase = 2;
            } else {
                movePos(0, -1);
                if (fallStartY == -1) {
                    fallStartY = posY;
                }
                if (fallStartY != -1) {
                    // Net speed after the probe is undone is 1 pixel under 6, 1 or 2 under 18, 2
                    // under 30, 2 or 3 under 36, 3 under 48, and 4 beyond that. For example, 40
                    // pixels into a fall the actor moves 3 pixels per tick.
                    int distance = posY - fallStartY;
                    if (distance < 6) {
                        movePos(0, 1);
                    } else if (distance < 18) {
                        // Even and odd ticks alternate between the two values.
                        movePos(0, GameUtils.tickCount % 2 == 0 ? 1 : 2);
                    } else if (distance < 30) {
                        movePos(0, 2);
                    } else if (distance < 36) {
                        movePos(0, GameUtils.tickCount % 2 == 0 ? 2 : 3);
                    } else if (distance < 48) {
                        movePos(0, 3);
                    } else {
                        movePos(0, 4);
                    }
                }
                turnPhase = 2;
            }
        }
        // On slopes, every third tick adds a diagonal pixel: down-left for slopeDir 1, down-right
        // for slopeDir 2.
        if (slopeDir == 1) {
            if (GameUtils.tickCount % 3 == 1) {
                movePos(-1, 1);
            }
        } else if (slopeDir == 2 && GameUtils.tickCount % 3 == 1) {
            movePos(1, 1);
        }
        // While idle, the actor is pushed away from any standing actor whose 16 by 24 box overlaps
        // its own. An actor on its left sets state 4, which walks right; one on its right sets
        // state 2, which walks left. Equal left edges push neither way.
        if (state == 0) {
            // Push this actor sideways when it overlaps another standing actor
            GameScreen screen = game.gameState;
            int self = index;
            int left = screen.actors[self].getX() - (tileSizes[2] >> 1);
            int top = screen.actors[self].getY() - tileSizes[3];
            // Only 20 slots are scanned; empty slots, flagged actors, actors with energy under 252
            // and the actor itself are skipped.
            for (int i = 0; i < 20; i++) {
                if (screen.actors[i] != null && screen.actors[i].getFlags() == 0 && screen.actors[i].energy >= 252 && i != self) {
                    int otherLeft = screen.actors[i].getX() - (tileSizes[2] >> 1);
                    int otherTop = screen.actors[i].getY() - tileSizes[3];
                    if (GameUtils.rectsIntersect(left, top, tileSizes[2], tileSizes[3], otherLeft, otherTop, tileSizes[2], tileSizes[3])) {
                        if (otherLeft < left) {
                            screen.actors[self].state = 4;
                        } else if (otherLeft > left) {
                            screen.actors[self].state = 2;
                        }
                    }
                }
            }
            if (waitTicks == 0) {
                moveCount = 0;
                moveMode = 0;
            }
            if (waitTicks > 0) {
                waitTicks--;
            }
            // Idle handling ends here, so the walking and rising code below is skipped in state 0.
            return;
        }
        if (state == 1 || state == 2) {
            // moveActor is asked first with direction 0, or 1 for states 3 and 4. A non-zero
            // result drops the actor back to state 0, so the pixel step below is skipped that
            // tick.
            int result = game.gameState.moveActor(index, 0, true);
            // A result of 2 from moveActor sets a one-tick wait. Any non-zero result cancels the
            // move. waitTicks is set to 1 again below in either case.
            if (result == 2) {
                waitTicks = 1;
            }
            if (result != 0) {
                state = 0;
            }
            moveDir = 0;
            moveMode = 1;
        } else if (state == 3 || state == 4) {
            int result = game.gameState.moveActor(index, 1, true);
            if (result == 2) {
                waitTicks = 1;
            }
            if (result != 0) {
                state = 0;
            }
            moveDir = 1;
            moveMode = 2;
        }
        // State 1 moves one pixel on odd ticks only, which is half speed, and state 2 moves every
        // tick. On a slope the vertical step follows the tilt: with slopeDir 1 a left step dx -1
        // gives dy +1. The state returns to 0 after each step, so walking needs the state to be
        // set again every tick.
        if (state == 1 || state == 2) {
            waitTicks = 1;
            int dx;
            if (state == 1) {
                dx = GameUtils.tickCount % 2 == 0 ? 0 : -1;
            } else {
                dx = -1;
            }
            movePos(dx, slopeDir == 1 ? -dx : slopeDir == 2 ? dx : 0);
            moveCount++;
            state = 0;
            moveDir = 0;
            moveMode = 1;
        } else if (state == 3 || state == 4) {
            waitTicks = 1;
            int dx;
            if (state == 3) {
                dx = GameUtils.tickCount % 2 == 0 ? 0 : 1;
            } else {
                dx = 1;
            }
            movePos(dx, slopeDir == 1 ? -dx : slopeDir == 2 ? dx : 0);
            moveCount++;
            state = 0;
            moveDir = 1;
            moveMode = 2;
        } else if (state == 5) {
            if (stateTimer <= 0) {
                movePos(0, -4);
            } else if (stateTimer < 5) {
                movePos(0, -3);
            } else if (stateTimer < 13) {
                movePos(0, -2);
            } else {
                pendingAction = 8;
                // pendingAction was just set to 8, so this branch runs whenever slopeDir is
                // non-zero.
                if (slopeDir != 0 && pendingAction == 8) {
                    nextState = 2;
                    state = 0;
                    pendingAction = 0;
                    stateTimer = 0;
                    pendingAction = -1;
                }
            }
            // One pixel of sideways drift each tick. The drift bounces off the stage edges within
            // 8 pixels, and off tiles that isTileBlocked reports 6 pixels ahead and 7 pixels above
            // the feet.
            movePos(moveDir == 0 ? -1 : 1, 0);
            if ((moveDir == 0 && getX() - 8 < 0) || (moveDir == 1 && getX() + 8 > game.stage.columns * game.stage.tileWidth)) {
                moveDir = 1 - moveDir;
            } else {
                int tileX = (getX() + (moveDir == 0 ? -6 : 6)) / game.stage.tileWidth;
                int tileY = (getY() - 7) / game.stage.tileHeight;
                int tile = game.stage.getTile(tileX, tileY);
                if (game.gameState.isTileBlocked(tile, getX() + (moveDir == 0 ? -6 : 6))) {
                    moveDir = 1 - moveDir;
                }
            }
            stateTimer++;
        } else if (state == 0) {
            if (waitTicks == 0) {
                moveCount = 0;
                moveMode = 0;
            } else if (waitTicks > 0) {
                waitTicks--;
            }
        }
    }

    /**
     * A bit mask: 1 for spawned, 2 for not visible, and 4 for dead. A result of 0 is what the
     * collision loops require.
     */
    public final int getFlags() {
        int flags = 0;
        if (spawned) {
            flags = 1;
        }
        if (!visible) {
            flags |= 2;
        }
        if (dead) {
            flags |= 4;
        }
        return flags;
    }

    /**
     * Reverses direction and counts a turn at the stage edges, within 10 pixels, and at tile codes
     * probed 4 and 12 pixels ahead, 8 pixels above the feet. Tile 7 always reverses; tiles 2 and 3
     * reverse unless a chasing actor is moving into them. Tiles 4 and 41 to 49, and 5 and 51 to
     * 59, reverse only in one half of the tile. Hazard codes start the spin-out instead. Every
     * path returns false.
     */
    private boolean checkTurn() {
        if ((direction == 0 && posX < 10) || (direction == 1 && posX > game.stage.columns * game.stage.tileWidth - 10)) {
            direction = 1 - direction;
            turns++;
            // After an edge reversal, an actor past age 10 that is standing in state turnPhase 1
            // spins out if the tile at its own position is a hazard code.
            if (turnPhase == 1 && age > 10) {
                int currentTileX = posX / game.stage.tileWidth;
                int tileY = (posY - 8) / game.stage.tileHeight;
                int newTile = game.stage.getTile(currentTileX, tileY);
                if (newTile == 6 || newTile == 61 || newTile == 62 || newTile == 83) {
                    startDeath();
                }
            }
            return false;
        }
        int aheadTileX = (posX + (direction == 0 ? -4 : 4)) / game.stage.tileWidth;
        int behindTileX = (posX + (direction == 0 ? -12 : 12)) / game.stage.tileWidth;
        int tileY = (posY - 8) / game.stage.tileHeight;
        int aheadTile = game.stage.getTile(aheadTileX, tileY);
        int behindTile = game.stage.getTile(behindTileX, tileY);
        if (aheadTile == 7 || behindTile == 7) {
            direction = 1 - direction;
            turns++;
        } else if ((aheadTile == 6 || aheadTile == 61 || aheadTile == 62 || aheadTile == 83) && state != 5) {
            // Hazards are ignored during the first 10 ticks after spawn, and also in state 5.
            if (age < 10) {
                return false;
            }
            // 61 is deadly only when the front probe lies in the left half of its tile, and 62
            // only in the right half; 6 and 83 are deadly across the whole tile.
            if (aheadTile == 61 && posX + (direction == 0 ? -4 : 4) > aheadTileX * game.stage.tileWidth && posX + (direction == 0 ? -4 : 4) < (aheadTileX * game.stage.tileWidth) + (game.stage.tileWidth / 2)) {
                startDeath();
            } else if (aheadTile == 62 && posX + (direction == 0 ? -4 : 4) > (aheadTileX * game.stage.tileWidth) + (game.stage.tileWidth / 2) && posX + (direction == 0 ? -4 : 4) < (aheadTileX * game.stage.tileWidth) + game.stage.tileWidth) {
                startDeath();
            } else if (aheadTile == 6 || aheadTile == 83) {
                startDeath();
            }
            return false;
        } else if ((aheadTile == 2 || aheadTile == 3 || behindTile == 2 || behindTile == 3)) {
            // A chasing actor passes tile 2 while moving left and tile 3 while moving right; every
            // other contact with these tiles reverses it.
            if (chasing && (((aheadTile == 2 && direction == 0) || ((aheadTile == 3 && direction == 1) || ((behindTile == 2 && direction == 0) || (behindTile == 3 && direction == 1)))))) {
                return false;
            }
            direction = 1 - direction;
            turns++;
        } else if (aheadTile == 4 || (aheadTile > 40 && aheadTile < 50) || behindTile == 4 || (behindTile > 40 && behindTile < 50)) {
            int edgeX;
            if (aheadTile == 4 || (aheadTile > 40 && aheadTile < 50)) {
                edgeX = posX + (direction == 0 ? -4 : 4);
            } else {
                edgeX = posX + (direction == 0 ? -12 : 12);
            }
            // Tiles 4 and 41 to 49 turn the actor only when the probe point is in the left half of
            // its own tile. Tiles 5 and 51 to 59, below, use the right half.
            int tileStartX = (edgeX / game.stage.tileWidth) * game.stage.tileWidth;
            if (edgeX > tileStartX && edgeX < tileStartX + (game.stage.tileWidth / 2)) {
                direction = 1 - direction;
                turns++;
            }
        } else if (aheadTile == 5 || (aheadTile > 50 && aheadTile < 60) || behindTile == 5 || (behindTile > 50 && behindTile < 60)) {
            int edgeX;
            if (aheadTile == 5 || (aheadTile > 50 && aheadTile < 60)) {
                edgeX = posX + (direction == 0 ? -4 : 4);
            } else {
                edgeX = posX + (direction == 0 ? -12 : 12);
            }
            int tileStartX = (edgeX / game.stage.tileWidth) * game.stage.tileWidth;
            if (edgeX > tileStartX + (game.stage.tileWidth / 2) && edgeX < tileStartX + game.stage.tileWidth) {
                direction = 1 - direction;
                turns++;
            }
        }
        return false;
    }

    /**
     * Starts the spiral at radius 8. updateState then shrinks it, grows it to 24 and removes the
     * actor.
     */
    public final void startDeath() {
        state = 7;
        animPhase = 0;
        animRadius = 8;
        // If the player was holding this actor, the hold is released into a jump and the player's
        // frameTimer is set to 96.
        if (game.gameState.player.holding && game.gameState.player.holdIndex == index) {
            game.gameState.player.startJump(game.gameState.player.facing);
            game.gameState.player.holding = false;
            game.gameState.player.frameTimer = 96;
        }
    }

    /**
     * Dead actors draw nothing. In state 7, eight icons sit 45 degrees apart on a circle of radius
     * animRadius, 16 pixels above getY. GameUtils.cos and sin appear scaled by 1000, so with
     * radius 8 and angle 0 the first icon is 8 pixels to the right. Each of icons 0 to 3 is drawn
     * twice, on opposite sides.
     */
    public final void drawBack() {
        if ((getFlags() & 4) == 4) {
            return;
        }
        int x;
        int y;
        int iconBase;
        if (state == 7) {
            x = posX + ((animRadius * GameUtils.cos(animAngle + 135)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 135)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[3], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 90)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 90)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[2], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 45)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 45)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[1], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[0], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 315)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 315)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[3], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 270)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 270)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[2], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 225)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 225)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[1], x, y, 3, 255);
            x = posX + ((animRadius * GameUtils.cos(animAngle + 180)) / 1000);
            y = (getY() - 16) + ((animRadius * GameUtils.sin(animAngle + 180)) / 1000);
            GameUtils.drawImageAlpha(game.gameState.extraIcons[0], x, y, 3, 255);
        } else if (pose == 0) {
            // (age % 8) >> 1 runs 0,0,1,1,2,2,3,3, so each of the four frames shows for two ticks.
            iconBase = (age % 8) >> 1;
            GameUtils.drawImageAlpha(game.gameState.otherIcons[iconBase + 3], posX, posY + 5, 33, 255);
        } else if (pose == 1) {
            iconBase = (age % 8) >> 1;
            GameUtils.drawImageAlpha(game.gameState.otherIcons[iconBase + 7], posX, posY + 5, 33, 255);
        } else if (pose == 2) {
            iconBase = (age % 8) >> 1;
            GameUtils.drawImageAlpha(game.gameState.otherIcons[iconBase + 11], posX, posY + 5, 33, 255);
        }
    }

    /**
     * Faster physics for sliding actors. In state 7 only the spiral runs: on even ticks the radius
     * drops by 1 and the angle gains 30, from 8 down to 0, which takes about 16 ticks. The radius
     * then grows back to 24, and at that point the actor is marked dead, invisible and finished.
     * Kind 19 also sets its spawnDelays entry to 128.
     */
    public final void updateState() {
        if (state == 7) {
            if (animPhase == 0) {
                if (GameUtils.tickCount % 2 == 0) {
                    animRadius--;
                    animAngle += 30;
                }
                if (animRadius <= 0) {
                    animPhase = 1;
                }
            } else if (animPhase == 1) {
                if (GameUtils.tickCount % 2 == 0) {
                    animRadius++;
                    animAngle += 30;
                }
                if (animRadius >= 24) {
                    dead = true;
                    visible = false;
                    finished = true;
                    if (kind == 19) {
                        game.gameState.spawnDelays[index] = 128;
                    }
                }
            }
            return;
        }
        // The slope direction is found again every tick from the tiles under the feet.
        slopeDir = 0;
        if (state != 5) {
            movePos(0, 1);
            int objLeft = (posX - 7) / game.stage.tileWidth;
            int objRight = (posX + 7) / game.stage.tileWidth;
            int tileY = posY / game.stage.tileHeight;
            int tileLeft = game.stage.getTile(objLeft, tileY);
            int tileRight = game.stage.getTile(objRight, tileY);
            // Any landing here puts the actor into sliding state 6 and clears the fall.
            if (tileLeft == 8 && tileRight == 9) {
                state = 6;
                fallStartY = -1;
                posY = (tileY * game.stage.tileHeight) + 3 + 1;
            } else if (tileRight == 8 || (tileLeft == 8 && tileRight == 81) || tileRight == 82) {
                int offset = (this.posX + 7) - (objRight * game.stage.tileWidth);
                if (tileRight == 82) {
                    tileY--;
                    movePos(0, -offset);
                }
                if (tileLeft == 8 && tileRight == 81) {
                    if (direction == 1) {
                        movePos(0, -offset);
                        tileY--;
                    } else if (direction == 0) {
                        movePos(0, -(posX - (objRight * game.stage.tileWidth)));
                        tileY--;
                    }
                }
                // The same slope surface formulas as updateMovement, but the 81 and 91 corrections
                // follow the facing direction instead of moveMode.
                int targetY = (tileY * game.stage.tileHeight) + (game.stage.tileWidth - offset);
                if (posY >= targetY || turnPhase == 1) {
                    posY = targetY;
                    slopeDir = 1;
                    state = 6;
                    turnPhase = 0;
                    fallStartY = -1;
                }
            } else if (tileLeft == 9 || ((tileRight == 9 && tileLeft == 91) || tileLeft == 92)) {
                int offset = (posX - 7) - (objLeft * game.stage.tileWidth);
                if (tileLeft == 92) {
                    movePos(0, offset);
                    tileY--;
                }
                if (tileRight == 9 && tileLeft == 91) {
                    if (direction == 1) {
                        movePos(0, offset);
                        tileY--;
                    } else if (direction == 0) {
                        movePos(0, -(posY - (tileY * game.stage.tileHeight)));
                        tileY--;
                    }
                }
                int targetY = (tileY * game.stage.tileHeight) + offset;
                if (posY >= targetY || turnPhase == 1) {
                    posY = targetY;
                    slopeDir = 2;
                    state = 6;
                    turnPhase = 0;
                    fallStartY = -1;
                }
            } else if ((isSolidAt(tileLeft, posX - 7) || isSolidAt(tileRight, posX + 7))
                    && ((posY - (tileY * game.stage.tileHeight) >= 0 && posY - (tileY * game.stage.tileHeight) <= (posY - fallStartY > 36 ? 14 : 8)) || turnPhase == 0)) {
                if (energy > 252 && fallStartY != -1 && posY - fallStartY > 48 && canRun) {
                    fallStartY = -1;
                    state = 5;
                    stateTimer = 0;
                } else {
                    state = 6;
                    fallStartY = -1;
                    turnPhase = 1;
                }
                // Lands one pixel above the row top rather than on it.
                posY = (tileY * game.stage.tileHeight) - 1;
            } else {
                movePos(0, -1);
                if (fallStartY == -1) {
                    fallStartY = posY;
                }
                // The fall speed ramps up with the distance fallen since fallStartY, after the
                // one-pixel probe is undone. For example, a 20-pixel fall moves 5 pixels per tick.
                int distance = posY - fallStartY;
                if (fallStartY != -1) {
                    if (distance < 6) {
                        movePos(0, 4);
                    } else if (distance < 18) {
                        movePos(0, GameUtils.tickCount % 2 == 0 ? 4 : 5);
                    } else if (distance < 30) {
                        movePos(0, 5);
                    } else if (distance < 36) {
                        movePos(0, GameUtils.tickCount % 2 == 0 ? 5 : 6);
                    } else if (distance < 48) {
                        movePos(0, 6);
                    } else {
                        movePos(0, 7);
                    }
                }
                turnPhase = 2;
            }
        }
        // An actor that falls 32 pixels past the bottom of the screen reappears 32 pixels above
        // the top.
        if (posY >= SnowCanvas.baseHeight + 32) {
            posY = -32;
        }
        // The chase lifts 3 pixels per tick for 6 ticks, 2 for the next 6, then 1. Touching a
        // slope surface, or a stateTimer past 15, returns it to sliding.
        if (state == 5) {
            chasing = true;
            if (stateTimer < 6) {
                movePos(0, -3);
            } else if (stateTimer < 12) {
                movePos(0, -2);
            } else {
                movePos(0, -1);
            }
            checkTurn();
            int objLeft = (posX - 7) / game.stage.tileWidth;
            int objRight = (posX + 7) / game.stage.tileWidth;
            int tileY = posY / game.stage.tileHeight;
            int tileLeft = game.stage.getTile(objLeft, tileY);
            int tileRight = game.stage.getTile(objRight, tileY);
            if (tileRight == 8 || (tileLeft == 8 && tileRight == 81) || tileRight == 82) {
                int offset = (this.posX + 7) - (objRight * game.stage.tileWidth);
                if (tileRight == 82 || (tileLeft == 8 && tileRight == 81)) {
                    tileY--;
                }
                int targetY = (tileY * game.stage.tileHeight) + (game.stage.tileWidth - offset);
                if (posY >= targetY) {
                    turnPhase = 1;
                    state = 6;
                }
            } else if (tileLeft == 9 || ((tileRight == 9 && tileLeft == 91) || tileLeft == 92)) {
                int offset = (posX - 7) - (objLeft * game.stage.tileWidth);
                if (tileLeft == 92 || (tileRight == 9 && tileLeft == 91)) {
                    tileY--;
                }
                int targetY = (tileY * game.stage.tileHeight) + offset;
                if (posY >= targetY) {
                    turnPhase = 1;
                    state = 6;
                }
            }
            if (stateTimer > 15) {
                chasing = false;
                state = 6;
            }
            stateTimer++;
        }
        // A sliding actor moves 4 or 5 pixels per tick on alternate ticks, or 5 or 6 while
        // chasing, so it averages 4.5 or 5.5.
        if (state == 6 || chasing) {
            int speed = GameUtils.tickCount % 2 == 0 ? 4 : 5;
            if (chasing) {
                speed = GameUtils.tickCount % 2 == 0 ? 5 : 6;
            }
            int dx = direction == 0 ? -speed : speed;
            // The vertical step depends on the facing. Facing left (0) on a slopeDir 1 slope moves
            // down by speed, while facing right moves up by speed; slopeDir 2 is the reverse. Any
            // other slopeDir gives no vertical movement.
            int dy = direction == 0 ? slopeDir == 1 ? speed : slopeDir == 2 ? -speed : 0 : slopeDir == 1 ? -speed : slopeDir == 2 ? speed : 0;
            movePos(dx, dy);
            checkTurn();
            GameScreen screen = game.gameState;
            int self = index;
            int left = screen.actors[self].getX() - 12;
            int top = screen.actors[self].getY() - 24;
            // The first actor with clear flags and energy of 252 or more whose 24 by 24 box
            // overlaps this one is the one it runs into.
            int hitIndex = -1;
            for (int i = 0; i < 20; i++) {
                if (screen.actors[i] != null && screen.actors[i].getFlags() == 0 && screen.actors[i].energy >= 252 && i != self) {
                    int otherLeft = screen.actors[i].getX() - 12;
                    int otherTop = screen.actors[i].getY() - 24;
                    if (GameUtils.rectsIntersect(left, top, 24, 24, otherLeft, otherTop, 24, 24)) {
                        hitIndex = screen.actors[i].index;
                        break;
                    }
                }
            }
            if (hitIndex != -1) {
                // The hit actor is spawned in this actor's direction only if findFreeSlot returns
                // a slot. Even without a free slot, the hit actor takes this actor's speedOffset,
                // a popup 11 appears at it, and this actor bounces back.
                int slot = screen.findFreeSlot();
                if (slot != -1) {
                    screen.actors[hitIndex].spawn(direction);
                    screen.slotActorIds[slot] = hitIndex;
                    screen.actors[hitIndex].eatCount = screen.actors[screen.slotActorIds[slot]].eatCount;
                }
                game.gameState.actors[hitIndex].pose = speedOffset;
                game.gameState.actors[hitIndex].speedOffset = speedOffset;
                direction = 1 - direction;
                game.gameState.addPopup(11, game.gameState.actors[hitIndex].posX, game.gameState.actors[hitIndex].posY);
                eatCount++;
                turns++;
            }
            // Each bounce counts as a turn, so repeated reversals from tiles and collisions add up
            // toward the limit of 15.
            if (state != 7 && turns >= 15) {
                startDeath();
            }
            for (int i = 0; i < 20; i++) {
                // Actors with energy of 252 or below get checkKnockedBy. Actors above 252 are the
                // ones that can be hit above, so an actor with exactly 252 takes both paths.
                if (screen.actors[i] != null && screen.actors[i].getFlags() == 0 && screen.actors[i].energy <= 252 && i != self) {
                    screen.actors[i].checkKnockedBy(self);
                }
            }
            // The actor grabs the player only if it has existed for at least 10 ticks, player mask
            // bit 8 is clear, and player phase is not 4.
            if (screen.player.getStateMask(8) == 0 && screen.player.phase != 4 && screen.actors[self] != null && screen.actors[self].age >= 10) {
                // The actor's 16 by 16 box has its top 22 pixels above posY, and the player's box
                // has its top 19 pixels above.
                int actorLeft = screen.actors[self].getX() - 8;
                int actorTop = (screen.actors[self].posY - 6) - 16;
                int playerLeft = screen.player.posX - 8;
                int playerTop = (screen.player.posY - 3) - 16;
                if (GameUtils.rectsIntersect(actorLeft, actorTop, 16, 16, playerLeft, playerTop, 16, 16)) {
                    screen.player.holding = true;
                    screen.player.holdIndex = self;
                }
            }
        }
        age++;
    }

    /**
     * The spawned flag makes getFlags non-zero, which removes the actor from the standing-actor
     * checks and from checkCollision. Age and turns restart, which also restarts the 10-tick
     * hazard grace.
     */
    public final void spawn(int direction) {
        spawned = true;
        this.direction = direction;
        state = 6;
        age = 0;
        turns = 0;
    }

    public abstract void knockAway(int i, int i2);

    /**
     * 1, 7, 41, 51 and 83 are solid across the whole tile. 42 is solid only in the right half and
     * 52 only in the left half. For example, with 16-pixel tiles and posX 40, the tile starts at
     * 32: 42 is not solid there because 40 is not past 40, and 52 is not solid because 40 is not
     * below 40.
     */
    public final boolean isSolidAt(int tile, int posX) {
        int tileStart;
        switch (tile) {
            case 1:
            case 7:
            case 41:
            case 51:
            case 83:
                return true;
            case 42:
                tileStart = (posX / game.stage.tileWidth) * game.stage.tileWidth;
                if (posX <= (game.stage.tileWidth / 2) + tileStart || posX > game.stage.tileWidth + tileStart) {
                    return false;
                }
                return true;
            case 52:
                tileStart = (posX / game.stage.tileWidth) * game.stage.tileWidth;
                if (posX < tileStart || posX >= (game.stage.tileWidth / 2) + tileStart) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts a state 5 rise from a standing start; the cleared fall stops a later landing from
     * treating the rise as a long drop.
     */
    public final void startFleeing() {
        state = 5;
        fallStartY = -1;
        stateTimer = 0;
    }

    /**
     * Spawned actors, actors with energy under 252, and actors within the first 18 ticks of a rise
     * are ignored. Otherwise, when the player is close enough, the actor starts a rise and drifts
     * away from the player.
     */
    public final void checkCollision() {
        if (spawned || energy < 252 || (state == 5 && stateTimer < 18)) {
            return;
        }
        int bottom = (game.gameState.player.posY - 3) - 16;
        int top = (posY + 2) - 16;
        // A trigger needs a horizontal distance under 9 pixels and a vertical gap of 1 to 4 pixels
        // between the two derived edges. For example, player.posY 40 and posY 35 give bottom 21 and
        // top 21, a gap of 0, so nothing happens.
        if (GameUtils.abs(game.gameState.player.posX - getX()) < 9 && bottom - top > 0 && bottom - top < 5) {
            startFleeing();
            // A player directly above or to the left sends the actor right (moveDir 1); a player
            // to the right sends it left.
            if (game.gameState.player.posX - getX() <= 0) {
                moveDir = 1;
            } else {
                moveDir = 0;
            }
            if (game.gameState.player.phase != 4) {
                // The player frame is 26 when facing 0 and 27 otherwise, and it is not changed
                // while the player's phase is 4.
                game.gameState.player.setFrame(game.gameState.player.facing == 0 ? 26 : 27, 0);
            }
        }
    }

    /**
     * Compares the actor's row, taken from posY - 1, with the player's row, taken from player.posY
     * - 4. The result is 0 for the same row, 1 when the actor's row is smaller (higher on screen),
     * 2 when it is larger, and -1 once leave has run.
     */
    public final int getExitDirection() {
        if (exited) {
            return -1;
        }
        int myTile = (posY - 1) / game.stage.tileWidth;
        int targetTile = (game.gameState.player.posY - 4) / game.stage.tileHeight;
        if (myTile == targetTile) {
            return 0;
        }
        if (myTile < targetTile) {
            return 1;
        }
        if (myTile > targetTile) {
            return 2;
        }
        return -1;
    }

    public abstract void checkKnockedBy(int i);
}
