/**
 * Enemy actor driven by tick every frame, with its current mode held in counter (1 idle, 2
 * walking, 3 climbing, 4 knocked away, 5 turning, 6 pause, 7 recovering) and its encasement level
 * held in energy.
 */
public final class RedMon extends Actor {
    // Each row: sprite frame, x offset, y offset, then the drawing parameters
    private static final short[][] frameTable = new short[][]{
        {0, -16, -26, 0, 0, 0, 255},
        {0, -16, -26, 2, 0, 0, 255},
        {6, -16, -26, 0, 0, 0, 255},
        {6, -16, -26, 2, 0, 0, 255},
        {4, -16, -26, 0, 0, 0, 255},
        {4, -16, -26, 2, 0, 0, 255},
        {5, -16, -26, 0, 0, 0, 255},
        {5, -16, -26, 2, 0, 0, 255},
        {1, -16, -26, 0, 0, 0, 255},
        {2, -16, -26, 0, 0, 0, 255},
        {3, -16, -26, 0, 0, 0, 255},
        {1, -16, -26, 2, 0, 0, 255},
        {2, -16, -26, 2, 0, 0, 255},
        {3, -16, -26, 2, 0, 0, 255},
        {7, -16, -26, 0, 0, 0, 255},
        {7, -16, -26, 2, 0, 0, 255},
        {9, -16, -26, 0, 0, 0, 255},
        {10, -16, -26, 0, 0, 0, 255},
        {9, -16, -26, 2, 0, 0, 255},
        {10, -16, -26, 2, 0, 0, 255},
        {11, -16, -26, 0, 0, 0, 255},
        {12, -16, -26, 0, 0, 0, 255},
        {11, -16, -26, 2, 0, 0, 255},
        {12, -16, -26, 2, 0, 0, 255},
        {13, 0, -10, 0, 0, 3, 255},
        {14, 0, -10, 0, 0, 3, 255},
        {15, 0, -10, 0, 0, 3, 255},
        {16, 0, -10, 0, 0, 3, 255},
        {17, 0, -10, 0, 0, 3, 255},
        {18, 0, -10, 0, 0, 3, 255},
        {19, 0, -10, 0, 0, 3, 255},
        {20, 0, -10, 0, 0, 3, 255},
        {21, 0, -10, 0, 0, 3, 255},
        {19, 0, -10, 2, 0, 3, 255},
        {20, 0, -10, 2, 0, 3, 255},
        {21, 0, -10, 2, 0, 3, 255}
    };

    // Animation sequences, each entry an index into frameTable
    private static final byte[][] animationTable = new byte[][]{
        {0}, {1}, {2}, {3},
        {8, 4}, {11, 5},
        {1, 6}, {0, 7},
        {8, 9, 8, 10},
        {11, 12, 11, 13},
        {14}, {15}, {16, 17}, {18, 19}, {20, 21}, {22, 23},
        {26, 26, 24, 25, 24, 25, 24, 25},
        {26, 27, 28, 29},
        {30, 31, 32, 32},
        {33, 34, 35, 35}
    };

    /**
     * The first RedMon created loads the 28-image sequence and stores it in tileImages[0]; every
     * later RedMon reuses that array, so whatever already sits in slot 0 becomes this actor's
     * sprites.
     */
    public RedMon(SnowCanvas game, int kind, int index) {
        this.game = game;
        this.index = index;
        this.kind = kind;
        this.spriteCount = 28;
        this.sprites = (game.gameState.tileImages[0] != null)
            ? game.gameState.tileImages[0]
            : (game.gameState.tileImages[0] = GameUtils.loadImageSequence("MonData/RedMon_.png", this.spriteCount));
        initOffsets(-8, -24, 16, 24);
    }

    public final void place(int x, int y, int direction) {
        this.direction = direction;
        // Row 2 is used for direction 0 and row 3 for direction 1; both rows show sprite 6 and
        // differ only in the transform value, 0 versus 2. Direction 0 is the one that moves toward
        // smaller x throughout tick.
        short[] f = frameTable[(this.direction == 0) ? 2 : 3];
        this.frameImage = f[0];
        this.frameOffsetX = f[1];
        this.frameOffsetY = f[2];
        this.frameTransform = f[3];
        this.frameReserved = f[4];
        this.frameAnchor = f[5];
        this.frameAlpha = f[6];
        // The actor starts in mode 1 (idle). Inside tick the mode changes only when a requested
        // nextState is applied.
        this.counter = 1;
        setPos(x, y);
        // patrolLeft and patrolRight bound a 24 pixel patrol window behind the start point; for
        // direction 0 at x 100 the window is 76 to 100, for direction 1 it is 100 to 124.
        this.patrolLeft = (this.direction == 0) ? (this.posX - 24) : this.posX;
        this.patrolRight = (this.direction == 1) ? (this.posX + 24) : this.posX;
        leave();
    }

    /**
     * Flag bit 2 hides the actor entirely. Flag bit 4 draws only the body sprite. Otherwise the
     * body is drawn while energy is at most 252, and an icon chosen from energy is drawn on top
     * while energy is positive.
     */
    final void draw() {
        if ((getFlags() & 2) == 2) {
            return;
        }
        if ((getFlags() & 4) == 4) {
            GameUtils.drawRegionAlpha(sprites[frameImage],
                posX + frameOffsetX, posY + frameOffsetY + Actor.globalTimer,
                frameTransform, frameAnchor, frameAlpha);
        } else {
            // Above 252 the body sprite is skipped, so only the icon drawn below is visible.
            if (energy <= 252) {
                GameUtils.drawRegionAlpha(sprites[frameImage],
                    posX + frameOffsetX, posY + frameOffsetY + Actor.globalTimer,
                    frameTransform, frameAnchor, frameAlpha);
            }
            // Icon choice by energy: 1 to 108 gives icon 0, 109 to 216 gives 1, 217 to 252 gives
            // 2, and above 252 gives 3. When moveCount is nonzero above 252, the icon is 3 plus
            // ((moveCount - 1) / 4) % 4, which cycles 3, 4, 5, 6 every four counts. For example,
            // moveCount 9 gives (8 / 4) % 4 = 2, so icon 5.
            if (energy > 0) {
                int iconIndex = 0;
                int iconY = this.posY;
                if (energy > 252) {
                    iconIndex = 3;
                    if (moveCount != 0) {
                        iconIndex = 3 + (moveCount - 1) / 4 % 4;
                    }
                } else {
                    if (energy > 216) {
                        iconIndex = 2;
                    } else if (energy > 108) {
                        iconIndex = 1;
                    }
                }
                // The icon bobs: it sits 2 px higher on every step of the cycle except the one
                // where (moveCount - 1) / 4 % 4 is 2.
                if (energy > 252 && moveCount != 0) {
                    if ((moveCount - 1) / 4 % 4 != 2) {
                        iconY -= 2;
                    }
                }
                GameUtils.drawImageAlpha(game.gameState.otherIcons[iconIndex],
                    posX, iconY + 6, 33, 255);
            }
        }
    }

    /**
     * Returns 0 only when flag bit 2 is set, and 1 otherwise. The order of work is mode 4 on its
     * own, then the exited checks, the energy countdown, the ground and fall resolution, and the
     * mode 2 patrol decisions. After that the pending mode change is applied, then the movement
     * for the current mode, and last the phase increment.
     */
    final int tick() {
        if ((getFlags() & 2) == 2) {
            return 0;
        }

        // In mode 4, targetX counts ticks, targetY indexes Actor.TILE_TABLE for the vertical step,
        // and lane is a sub-state. Lane 1 is set by the knock-away code. Lane 2 begins once
        // targetY reaches 141. Lane 3 is the closing animation.
        if (4 == counter) {
            // Lane 3 plays the four-entry animation 18 or 19 at targetX / 8, so each entry lasts 8
            // ticks. At targetX 32 the actor becomes invisible and finished.
            if (3 == lane) {
                setFrame((direction == 1) ? 18 : 19, targetX / 8);
                targetX++;
                if (targetX >= 32) {
                    visible = false;
                    finished = true;
                }
                return 1;
            }

            // Probes the tile 8 px ahead in the travel direction, in the row containing posY + 8.
            int dx = posX + ((direction == 0) ? -8 : 8);
            int tileY = (posY + 8) / game.stage.tileHeight;
            int tile = game.stage.getTile(dx / game.stage.tileWidth, tileY);

            // Only lane 2 can switch to lane 3. That needs a hit on the tested tiles 7 px to
            // either side while posY is within 8 px of the row boundary. The actor then snaps to 2
            // px above that boundary and restarts targetX for the closing animation.
            if (lane == 2) {
                int leftTile = game.stage.getTile((posX - 7) / game.stage.tileWidth, tileY);
                int rightTile = game.stage.getTile((posX + 7) / game.stage.tileWidth, tileY);
                boolean hitWall = (isSolidAt(leftTile, posX - 7)
                    || isSolidAt(rightTile, posX + 7)
                    || (direction == 0 && leftTile == 9)
                    || (direction == 1 && leftTile == 8));
                if (hitWall && GameUtils.abs(posY - tileY * game.stage.tileHeight) <= 8) {
                    posY = tileY * game.stage.tileHeight - 2;
                    lane = 3;
                    targetX = 0;
                    return 1;
                }
            }

            // Direction flips within 8 px of either stage edge, or when the probed tile is 2, 4, 5
            // or 6.
            if ((direction == 0 && posX <= 8)
                || (direction == 1 && posX >= game.stage.tileWidth * game.stage.columns - 8)) {
                direction = 1 - direction;
            } else if (tile == 2 || tile == 6) {
                direction = 1 - direction;
            } else if (tile == 4) {
                direction = 1 - direction;
            } else if (tile == 5) {
                direction = 1 - direction;
            }

            // At or above the top edge with targetY below 71, targetY is mirrored around 71, so 30
            // becomes 112. The 16 px push downward applies only during the first 18 ticks.
            if (posY <= 0 && targetY < 71) {
                targetY = 142 - targetY;
                if (targetX < 18) {
                    posY += 16;
                }
            }

            // Clamping at 141 keeps the TILE_TABLE index at 141 or less from here on. Reaching 141
            // is also the only way into lane 2.
            if (targetY >= 141) {
                if (lane != 2) {
                    lane = 2;
                }
                targetY = 141;
            }

            // Horizontal travel is 2 px per tick. The vertical step is read from TILE_TABLE at
            // targetY, which rises by one each tick until it is clamped.
            movePos((direction == 0) ? -2 : 2, Actor.TILE_TABLE[targetY]);

            // For the first 18 ticks, animation 16 advances one entry every two ticks, and odd
            // ticks add 1 px more, so travel averages 2.5 px per tick. The index 8 reached at
            // ticks 16 and 17 wraps to 0 inside setFrame. After that, animation 17 loops its four
            // entries.
            if (targetX < 18) {
                setFrame(16, targetX >> 1);
                if (targetX % 2 == 1) {
                    movePos((direction == 0) ? -1 : 1, 0);
                }
            } else {
                setFrame(17, (targetX >> 1) % 4);
            }

            targetX++;
            targetY++;
            // Dropping below baseHeight + 32 wraps the actor to 32 px above the top of the screen.
            if (posY >= SnowCanvas.baseHeight + 32) {
                posY = -32;
            }
            return 1;
        }

        // These checks read Actor statics shared by all actors. With maxSpeed 0, the idle climb
        // frame is shown once globalTimer reaches -8. When speedLevel equals maxSpeed + 1, a pause
        // is requested. At speedLevel 240, the exited state ends.
        if (exited) {
            if (Actor.maxSpeed == 0) {
                if (Actor.globalTimer >= -8) {
                    setFrame((direction == 0) ? 10 : 11, 0);
                }
            } else if (Actor.speedLevel == Actor.maxSpeed + 1) {
                nextState = 6;
            } else if (Actor.speedLevel == 240) {
                exited = false;
                patrolLeft = 0;
                // From here the patrol window spans 0 to viewWidth, so the mode 2 turn check
                // compares against the screen edges.
                patrolRight = SnowCanvas.viewWidth;
            }
        }

        // While energy is positive, checkCollision runs every tick and energy drops by one. Below
        // 252 the actor shakes, and state and fallStartY are cleared. Otherwise a set paused flag
        // is cleared for one tick, and on all other ticks updateMovement runs.
        if (energy > 0) {
            checkCollision();
            if (energy < 252) {
                // GameUtils.tickCount % 8 / 4 alternates between 0 and 1 every four ticks,
                // switching between the two entries of animation 12 or 13.
                setFrame((direction == 0) ? 12 : 13, GameUtils.tickCount % 8 / 4);
                if (state != 0) {
                    state = 0;
                }
                if (fallStartY != -1) {
                    fallStartY = -1;
                }
            } else if (paused) {
                paused = false;
            } else {
                updateMovement();
            }

            // One unit per tick, so an energy of 100 lasts 100 ticks before mode 7 is requested.
            // Any value still above 252 after the decrement ends the tick here, which skips
            // gravity and all mode processing.
            energy--;
            if (energy == 0) {
                nextState = 7;
            } else if (energy > 252) {
                return 1;
            }
        }

        // Gravity runs for an actor with no energy that is not in mode 3, so climbing ignores it.
        // It also runs for energy 1 to 251. Energy exactly 252 after the countdown skips this
        // block.
        if ((counter != 3 && energy == 0) || (energy > 0 && energy < 252)) {
            // Every value except the 100 marker is reset to 0 here. The tile checks below set
            // slopeDir back to 1 or 2 when one of their cases matches.
            if (slopeDir != 100) {
                slopeDir = 0;
            }

            // The actor steps 1 px down first so the following tile tests look at the row under
            // its feet. The falling branch undoes this step, and the other branches snap posY
            // afterwards.
            movePos(0, 1);

            int leftTile = game.stage.getTile((posX - 7) / game.stage.tileWidth, posY / game.stage.tileHeight);
            int rightTile = game.stage.getTile((posX + 7) / game.stage.tileWidth, posY / game.stage.tileHeight);

            int tileRow = posY / game.stage.tileHeight;

            // Left tile 8 with right tile 9 resolves any pending action: action 2 becomes a pause,
            // and action 8 restarts walking with state and fall tracking cleared. posY is then
            // snapped to the top of the current row.
            if (leftTile == 8 && rightTile == 9) {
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
                if (energy > 252 && fallStartY != -1) {
                    int fallDist = posY - fallStartY;
                    if (fallDist > 48) {
                        startFleeing();
                    }
                }
                posY = tileRow * game.stage.tileHeight;
            }
            else if (rightTile == 8 || (leftTile == 8 && rightTile == 81) || rightTile == 82) {
                // dx is the offset of posX + 7 inside its tile, from 0 to tileWidth - 1. The
                // surface sits at the row top plus tileWidth - dx, so on a 16 px tile dx 4 gives a
                // surface 12 px below the row top, rising as dx grows.
                int dx = posX + 7 - (posX + 7) / game.stage.tileWidth * game.stage.tileWidth;
                if (rightTile == 82) {
                    tileRow--;
                    movePos(0, -dx);
                }
                if (leftTile == 8 && rightTile == 81) {
                    if (direction == 1) {
                        movePos(0, -dx);
                        tileRow--;
                    } else if (direction == 0) {
                        movePos(0, -(posX - ((posX + 7) / game.stage.tileWidth) * game.stage.tileWidth));
                        tileRow--;
                    }
                    turnPhase = 0;
                }
                int landY = tileRow * game.stage.tileHeight + (game.stage.tileWidth - dx);
                // The actor snaps to the surface once it reaches it, or immediately while
                // turnPhase is 1. turnPhase is 1 after landing on level ground, so stepping onto
                // this tile from flat ground keeps contact instead of falling.
                if (posY >= landY || turnPhase == 1) {
                    slopeDir = 1;
                    setPosY(landY);
                    // A pending action 2 turns into a pause. Otherwise walking is requested unless
                    // the actor is already walking.
                    if (pendingAction == 2) {
                        nextState = 6;
                        pendingAction = -1;
                        // slopeDir 100 marks a slope that is waiting for the pause to end; mode 6
                        // turns it back into slopeDir 1.
                        slopeDir = 100;
                    } else if (counter != 2) {
                        nextState = 2;
                        pendingAction = -1;
                    }
                    turnPhase = 0;
                }
            }
            else if (leftTile == 9 || (rightTile == 9 && leftTile == 91) || leftTile == 92) {
                // This mirrors the case above using posX - 7. The surface is the row top plus dx,
                // so it lies lower as x grows; on a 16 px tile dx 4 gives 4 px below the row top.
                int dx = posX - 7 - (posX - 7) / game.stage.tileWidth * game.stage.tileWidth;
                if (leftTile == 92) {
                    tileRow--;
                    movePos(0, dx);
                }
                if (rightTile == 9 && leftTile == 91) {
                    if (direction == 1) {
                        movePos(0, dx);
                        tileRow--;
                    } else if (direction == 0) {
                        movePos(0, -(posY - tileRow * game.stage.tileHeight));
                        tileRow--;
                    }
                }
                int landY = tileRow * game.stage.tileHeight + dx;
                if (posY >= landY || turnPhase == 1) {
                    slopeDir = 2;
                    setPosY(landY);
                    if (pendingAction == 2) {
                        nextState = 6;
                        pendingAction = -1;
                    } else if (counter != 2) {
                        nextState = 2;
                        pendingAction = -1;
                    }
                    turnPhase = 0;
                }
            }
            // Falling: the drop speed grows with the distance fallen
            else if (((!isSolidAt(leftTile, posX - 7)
                    && !isSolidAt(rightTile, posX + 7))
                    || GameUtils.abs(posY - tileRow * game.stage.tileHeight) > 2)
                    && turnPhase != 0) {
                // The probe step is undone, so the net fall per tick is the step chosen below.
                // Counting from fallStartY: below 6 px it falls 1 px, below 18 px it alternates 1
                // and 2, below 30 px it falls 2, below 36 px it alternates 2 and 3, below 48 px it
                // falls 3, and after that 4. For example, 20 px fallen gives 2 px per tick.
                movePos(0, -1);
                // A walking actor, or one with energy outside mode 1, is switched to idle with
                // pending action 2. The landing code later turns that action into a pause.
                if (counter == 2) {
                    nextState = 1;
                    pendingAction = 2;
                }
                if (energy > 0 && counter != 1) {
                    nextState = 1;
                    pendingAction = 2;
                }
                if (fallStartY == -1) {
                    fallStartY = posY;
                }
                if (fallStartY != -1) {
                    int fallDist = posY - fallStartY;
                    if (fallDist < 6) {
                        movePos(0, 1);
                    } else if (fallDist < 18) {
                        movePos(0, (GameUtils.tickCount % 2 == 0) ? 1 : 2);
                    } else if (fallDist < 30) {
                        movePos(0, 2);
                    } else if (fallDist < 36) {
                        movePos(0, (GameUtils.tickCount % 2 == 0) ? 2 : 3);
                    } else if (fallDist < 48) {
                        movePos(0, 3);
                    } else {
                        movePos(0, 4);
                    }
                }
                // turnPhase 2 marks the airborne state. Landing on level ground sets it to 1, and
                // the slope cases reset it to 0.
                turnPhase = 2;
            } else {
                if (pendingAction == 2) {
                    nextState = 6;
                    pendingAction = -1;
                }
                // turnPhase becomes 1 on landing unless the actor is encased and has fallen more
                // than 48 px. Snapping posY to the row top also cancels the probe step.
                if (energy <= 252 || fallStartY == -1 || posY - fallStartY <= 48) {
                    turnPhase = 1;
                }
                fallStartY = -1;
                posY = tileRow * game.stage.tileHeight;
            }
        }

        if (posY >= SnowCanvas.baseHeight + 32) {
            posY = -32;
        }

        // Any remaining energy ends the tick here, so patrol decisions, mode changes and mode
        // movement run only when energy is 0.
        if (energy > 0) {
            return 1;
        }

        // In mode 2, active means the actor should turn or climb this tick. It is set at the
        // patrol window edge, or by the scan below when the actor's 8 by 24 front box meets
        // another eligible actor in the 20 actor slots.
        if (counter == 2) {
            if (!active) {
                active = (direction == 0 && posX - 8 < patrolLeft)
                    || (direction == 1 && posX + 8 > patrolRight);
                if (!active) {
                    GameScreen screen = game.gameState;
                    int selfIndex = index;
                    // The front box starts 8 px ahead of getX in the facing direction and 24 px
                    // above getY, which is 18 px above posY.
                    int frontX = screen.actors[selfIndex].getX() + ((screen.actors[selfIndex].direction == 0) ? -8 : 8);
                    int frontY = screen.actors[selfIndex].getY() - 24;
                    for (int other = 0; other < 20; other++) {
                        if (screen.actors[other] != null && screen.actors[other].getFlags() == 0) {
                            if (screen.actors[other].energy <= 252
                                    && (other != selfIndex)
                                    && screen.actors[other].kind != 9
                                    && (screen.actors[other].energy != 0
                                        || (screen.actors[other].counter != 1
                                            && screen.actors[other].counter != 3))) {
                                int x2, y2, w2, h2;
                                boolean otherOnRight;
                                // A walking actor with no energy that is not already marked active
                                // is represented by its own 8 by 24 front box. Any other actor is
                                // represented by its 16 by 24 body.
                                if (screen.actors[other].energy <= 0
                                        && screen.actors[other].counter == 2
                                        && !screen.actors[other].active) {
                                    x2 = screen.actors[other].getX()
                                        + ((screen.actors[other].direction == 0) ? -8 : 8);
                                    y2 = screen.actors[other].getY() - 24;
                                    w2 = 8;
                                    h2 = 24;
                                    otherOnRight = true;
                                } else {
                                    x2 = screen.actors[other].getX() - 8;
                                    y2 = screen.actors[other].getY() - 24;
                                    w2 = 16;
                                    h2 = 24;
                                    otherOnRight = false;
                                }
                                if (GameUtils.rectsIntersect(frontX, frontY, 8, 24, x2, y2, w2, h2)) {
                                    if (otherOnRight) {
                                        // Front box meeting front box: the other actor is marked
                                        // to turn unless both face the same way and the other is
                                        // already ahead in that direction.
                                        boolean flag = (screen.actors[other].direction == 0
                                                && screen.actors[selfIndex].direction == 0
                                                && screen.actors[other].getX() < screen.actors[selfIndex].getX())
                                            || (screen.actors[other].direction == 1
                                                && screen.actors[selfIndex].direction == 1
                                                && screen.actors[other].getX() > screen.actors[selfIndex].getX());
                                        if (!flag) {
                                            screen.actors[other].active = true;
                                        }
                                    } else {
                                        // Front box meeting body: this actor is marked to turn
                                        // unless the other actor lies behind it.
                                        boolean flag = (screen.actors[selfIndex].direction == 0
                                                && screen.actors[selfIndex].getX() - 8 < screen.actors[other].getX() - 8)
                                            || (screen.actors[selfIndex].direction == 1
                                                && screen.actors[selfIndex].getX() + 8 > screen.actors[other].getX() + 8);
                                        if (!flag) {
                                            screen.actors[selfIndex].active = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // At the patrol edge, the actor climbs when nextRandom(10) % 10 equals 1, the tile
            // above is 1, the tile two above is 0, and it has not exited. In every other case it
            // turns through mode 5. Clearing active afterwards means each trigger produces a
            // single decision.
            if (active) {
                if ((direction == 0 && posX - 8 < patrolLeft)
                    || (direction == 1 && posX + 8 > patrolRight)) {
                    if (GameUtils.nextRandom(10) % 10 == 1) {
                        int tx = posX / game.stage.tileWidth;
                        int ty = (posY - 1) / game.stage.tileHeight;
                        if (game.stage.getTile(tx, ty - 1) == 1
                                && game.stage.getTile(tx, ty - 2) == 0
                                && !exited) {
                            nextState = 6;
                            pendingAction = 3;
                            moveStep = 0;
                        } else {
                            nextState = 5;
                            direction = 1 - direction;
                        }
                    } else {
                        nextState = 5;
                        direction = 1 - direction;
                    }
                } else {
                    nextState = 5;
                    direction = 1 - direction;
                }
                active = false;
            } else {
                // Not active: a solid tile overhead with exit direction 2 starts a straight-up
                // climb. Otherwise the tile 6 px ahead is examined.
                int tileCol = posX / game.stage.tileWidth;
                int tileRow = (posY - 1) / game.stage.tileHeight;
                int aboveTile = game.stage.getTile(tileCol, tileRow - 1);
                if (getExitDirection() == 2 && isSolidAt(aboveTile, posX)) {
                    nextState = 6;
                    pendingAction = 3;
                    moveStep = 0;
                } else {
                    int tileOffX = (direction == 0) ? -6 : 6;
                    int frontCol = (posX + tileOffX) / game.stage.tileWidth;
                    int frontRow = (posY - 1) / game.stage.tileHeight;
                    int frontTile = game.stage.getTile(frontCol, frontRow);
                    // nearEdge is 1 for tile 4 or 41 to 49 when the probe point lies in the left
                    // half of that tile, and for tile 5 or 51 to 59 when it lies in the right
                    // half. For example, with 16 px tiles and frontCol 5, probe x 84 is inside 80
                    // to 88, giving 1 for tile 4.
                    int nearEdge = (frontTile != 4 && !(frontTile > 40 && frontTile < 50))
                        ? ((frontTile == 5 || (frontTile > 50 && frontTile < 60))
                            ? (posX + ((direction == 0) ? -6 : 6) > frontCol * game.stage.tileWidth + game.stage.tileWidth / 2
                            && posX + ((direction == 0) ? -6 : 6) < frontCol * game.stage.tileWidth + game.stage.tileWidth
                            ? 1 : 0)
                            : 0)
                        : (posX + ((direction == 0) ? -6 : 6) > frontCol * game.stage.tileWidth
                        && posX + tileOffX < frontCol * game.stage.tileWidth + game.stage.tileWidth / 2
                        ? 1 : 0);
                    // A blocking front tile starts a one-tile climb if the tile above it is 0, or
                    // a two-tile climb if the tile two above is 0. Otherwise the actor turns.
                    if (frontTile == 2 || frontTile == 3 || frontTile == 7 || frontTile == 83 || nearEdge != 0) {
                        if (game.stage.getTile(frontCol, frontRow - 1) == 0) {
                            nextState = 6;
                            pendingAction = 3;
                            moveStep = (direction == 0) ? 1 : 2;
                        } else if (game.stage.getTile(frontCol, frontRow - 2) == 0) {
                            nextState = 6;
                            pendingAction = 3;
                            moveStep = (direction == 0) ? 3 : 4;
                        } else {
                            nextState = 5;
                            direction = 1 - direction;
                        }
                    }
                }
            }
        }

        // Requests made earlier in this tick are applied here. counts[0] and phase restart so the
        // new mode's animation and phase timing begin at zero. Requests made in the mode blocks
        // below take effect on the next tick.
        if (nextState != -1) {
            counter = nextState;
            nextState = -1;
            counts[0] = 0;
            phase = 0;
        }

        if (counter == 1) {
            setFrame((direction == 0) ? 2 : 3, 0);
        } else if (counter == 7) {
            // Mode 7 flickers between the two entries every 4 ticks and requests walking once
            // phase passes 31, after 32 ticks.
            setFrame((direction == 0) ? 14 : 15, GameUtils.tickCount / 4 % 2);
            if (phase > 31) {
                nextState = 2;
            }
        } else if (counter == 6) {
            // Mode 6 holds its first frame at phase 0 and its second for phases 1 to 17. At phase
            // 18 it leaves for a climb if action 3 is pending, and otherwise for walking, turning
            // the 100 marker back into slopeDir 1.
            if (phase == 0) {
                setFrame((direction == 0) ? 4 : 5, 0);
            } else if (phase <= 17) {
                setFrame((direction == 0) ? 4 : 5, 1);
            } else if (phase == 18) {
                if (pendingAction == 3) {
                    nextState = pendingAction;
                    pendingAction = -1;
                } else {
                    if (slopeDir == 100) {
                        slopeDir = 1;
                    } else if (slopeDir == 200) {
                        slopeDir = 2;
                    }
                    nextState = 2;
                }
            }
        } else if (counter == 2) {
            // On slopes an extra 1 px drift is applied every third tick, when tickCount % 3 is 1.
            if (slopeDir == 1) {
                if (GameUtils.tickCount % 3 == 1) {
                    movePos(-1, 1);
                }
            } else if (slopeDir == 2) {
                if (GameUtils.tickCount % 3 == 1) {
                    movePos(1, 1);
                }
            }
            int stepY;
            int stepX;
            if (direction == 0) {
                // Walking alternates 1 and 2 pixel steps, an average of 1.5 per tick. On slopes
                // the vertical step equals the horizontal one, climbing for slopeDir 1 and
                // descending for slopeDir 2.
                stepY = (phase % 2 == 1) ? -1 : -2;
                stepX = stepY;
            } else {
                stepY = (phase % 2 == 1) ? 1 : 2;
                stepX = stepY;
            }
            if (slopeDir == 1) {
                stepY = -stepX;
            } else if (slopeDir == 2) {
                stepY = stepX;
            } else {
                stepY = 0;
            }
            movePos(stepX, stepY);
            // counts[0] normally advances every 2 phases, and every 4 phases while exited, so the
            // four walking frames change half as often then. advanceAnimation wraps the index back
            // to 0 after 3.
            advanceAnimation((direction == 0) ? 8 : 9, counts);
            if (exited) {
                if (phase != 0 && phase % 4 == 0) {
                    counts[0]++;
                }
            } else if (phase != 0 && phase % 2 == 0) {
                counts[0]++;
            }
        } else if (counter == 5) {
            // counts[0] advances every 12 phases and reaches 2 at phase 24, so a turn lasts about
            // 25 ticks before walking resumes.
            advanceAnimation((direction == 0) ? 6 : 7, counts);
            if (phase != 0 && phase % 12 == 0) {
                counts[0]++;
            }
            if (counts[0] == 2) {
                nextState = 2;
            }
        } else if (counter == 3) {
            setFrame((direction == 0) ? 10 : 11, 0);
            // Mode 3 skips gravity. With moveStep 0 the actor rises 2 px for phases 0 to 8 (18
            // px), 1 px for phases 9 to 20 (12 px), and 1 px on the even phases 22 to 30 (5 px),
            // for 35 px in total. Idle with pending action 2 is requested at phase 32.
            if (moveStep == 0) {
                if (phase < 9) {
                    movePos(0, -2);
                } else if (phase < 21) {
                    movePos(0, -1);
                } else if (phase < 32 && phase % 2 == 0) {
                    movePos(0, -1);
                } else if (phase == 32) {
                    nextState = 1;
                    pendingAction = 2;
                }
            } else if (moveStep != 1 && moveStep != 2) {
                // The two-tile climb rises 18 + 12 + 4 = 34 px and moves 1 px forward on phases 18
                // to 29, 12 px in total. It ends at phase 30.
                if (moveStep == 3 || moveStep == 4) {
                    if (phase > 17 && phase < 30) {
                        movePos((direction == 0) ? -1 : 1, 0);
                    }
                    if (phase < 9) {
                        movePos(0, -2);
                    } else if (phase < 21) {
                        movePos(0, -1);
                    } else if (phase < 30 && phase % 2 == 0) {
                        movePos(0, -1);
                    } else if (phase == 30) {
                        nextState = 1;
                        pendingAction = 2;
                    }
                }
            } else {
                // The one-tile climb moves forward on phases 9 to 23 except 12, 16 and 20, which
                // is 12 px. It rises 11 px over phases 0 to 10 plus 6 px on the even phases 12 to
                // 22, 17 px in total, and ends at phase 24.
                if (phase > 8 && phase < 24) {
                    if (phase % 4 != 0) {
                        movePos((direction == 0) ? -1 : 1, 0);
                    }
                }
                if (phase < 11) {
                    movePos(0, -1);
                } else if (phase < 24 && phase % 2 == 0) {
                    movePos(0, -1);
                } else if (phase == 24) {
                    nextState = 1;
                    pendingAction = 2;
                }
            }
        }

        // Because phase is incremented after the mode blocks, the first tick of a mode sees phase
        // 0.
        phase++;
        return 1;
    }

    /**
     * A negative index leaves the frame unchanged, and larger indexes wrap by the sequence length.
     * For example, animation 8 at index 5 uses entry 5 % 4 = 1, which is frameTable row 9.
     */
    private void setFrame(int animId, int index) {
        if (index < 0) {
            return;
        }
        byte[] seq = animationTable[animId];
        if (index >= seq.length) {
            index %= seq.length;
        }
        short[] f = frameTable[seq[index]];
        this.frameImage = f[0];
        this.frameOffsetX = f[1];
        this.frameOffsetY = f[2];
        this.frameTransform = f[3];
        this.frameReserved = f[4];
        this.frameAnchor = f[5];
        this.frameAlpha = f[6];
    }

    /**
     * Works like setFrame but reads the index from counts[0]. The wrapped value is written back so
     * the caller's counter stays in range.
     */
    private void advanceAnimation(int animId, int[] counts) {
        if (counts[0] < 0) {
            return;
        }
        byte[] seq = animationTable[animId];
        if (counts[0] >= seq.length) {
            counts[0] %= seq.length;
        }
        short[] f = frameTable[seq[counts[0]]];
        this.frameImage = f[0];
        this.frameOffsetX = f[1];
        this.frameOffsetY = f[2];
        this.frameTransform = f[3];
        this.frameReserved = f[4];
        this.frameAnchor = f[5];
        this.frameAlpha = f[6];
    }

    final int getX() {
        return posX;
    }

    /**
     * The extra 6 px means boxes built from getY, as in tick and checkKnockedBy, sit 6 px lower
     * than ones built from posY.
     */
    final int getY() {
        return posY + 6;
    }

    /**
     * Scores 10 only while the actor is not yet encased, below 252. A hit that crosses 252 from
     * below adds a flat 192 instead of the power. For example, energy 200 with power 60 becomes
     * 392, while 100 with power 60 becomes 160. Always returns true.
     */
    final boolean takeHit(int power) {
        if (energy < 252) {
            GameScreen.addScore(10);
        }
        if (energy < 252 && energy + power > 252) {
            energy += 192;
        } else {
            energy += power;
        }
        return true;
    }

    /**
     * The flags argument is not read. The popup grade is the eater's eatCount capped at 8, and the
     * cap also applies when the eater has flashTicks set.
     */
    public final void knockAway(int flags, int eaterIndex) {
        // The mode is set directly, bypassing nextState. targetX, targetY and lane restart so the
        // mode 4 timeline in tick begins from its first tick.
        counter = 4;
        dead = true;
        targetX = 0;
        targetY = 0;
        lane = 1;
        flashTicks = 0;
        posY -= 12;

        int bonusIndex = game.gameState.actors[eaterIndex].eatCount;
        if (bonusIndex > 8 || game.gameState.actors[eaterIndex].flashTicks != 0) {
            bonusIndex = 8;
        }
        // The popup id is 10 plus the grade, drawn with up to nextRandom(3) of vertical jitter.
        // The eater's eatCount is raised after it is read, so repeated knock-aways by the same
        // eater climb toward grade 8, which is popup 18.
        game.gameState.addPopup(bonusIndex + 10, posX, posY + 6 - 12 + GameUtils.nextRandom(3));
        game.gameState.actors[eaterIndex].eatCount++;
    }

    /**
     * This handles contact with the player and always returns 0. Each early return skips the check
     * while the actor or the player is in a state where no contact applies.
     */
    final int checkPlayerContact() {
        // Flag bit 1 blocks contact unless the player is dashing and this actor's state is not 7.
        if ((getFlags() & 1) == 1
                && (!game.gameState.player.dashing || state == 7)) {
            return 0;
        }
        if ((getFlags() & 2) == 2) {
            return 0;
        }
        if (4 == counter) {
            return 0;
        }
        if (!game.gameState.player.dashing && energy > 0) {
            return 0;
        }
        if (game.gameState.player.getStateMask(2) != 0) {
            return 0;
        }
        if (game.gameState.player.phase == 3) {
            return 0;
        }
        if (game.gameState.player.phase == 100) {
            return 0;
        }

        int[] playerBox = new int[4];
        int[] ownBox = new int[4];

        // A dashing player gets a 48 by 48 box centred on its x, ending 3 px above its posY.
        // Otherwise it gets a 12 by 12 box ending at its posY. The actor's own box is 12 by 14,
        // starting 16 px above posY.
        if (game.gameState.player.dashing) {
            playerBox[0] = game.gameState.player.posX - 24;
            playerBox[1] = game.gameState.player.posY - 3 - 48;
            playerBox[2] = 48;
            playerBox[3] = 48;
        } else {
            playerBox[0] = game.gameState.player.posX - 6;
            playerBox[1] = game.gameState.player.posY - 12;
            playerBox[2] = 12;
            playerBox[3] = 12;
        }

        ownBox[0] = posX - 6;
        ownBox[1] = posY - 16;
        ownBox[2] = 12;
        ownBox[3] = 14;

        if (GameUtils.boxesOverlap(playerBox, ownBox)) {
            if (game.gameState.player.dashing) {
                // An encased actor, with energy above 252, triggers spawnActor unless flag bit 1
                // is set, and then startDeath. Otherwise it is knocked away inline like knockAway,
                // but with a fixed popup 11 and no eatCount change.
                if (this.energy > 252) {
                    if ((getFlags() & 1) != 1) {
                        game.gameState.spawnActor(index, game.gameState.player.moveStep);
                    }
                    startDeath();
                } else {
                    counter = 4;
                    this.dead = true;
                    targetX = 0;
                    targetY = 0;
                    this.lane = 1;
                    flashTicks = 0;
                    posY -= 12;
                    game.gameState.addPopup(11, posX, posY + 6 - 12 + GameUtils.nextRandom(3));
                    // The game phase is incremented here and again after the branch, so this path
                    // adds 2 and the encased path adds 1.
                    game.gameState.phase++;
                }
                game.gameState.phase++;
            } else {
                // Contact without a dash puts the player into phase 3 and resets its action timers.
                game.gameState.player.phase = 3;
                game.gameState.player.subStep = 0;
                game.gameState.player.actionCode = 0;
            }
        }
        return 0;
    }

    /**
     * An empty slot does nothing. The other actor's box is 24 by 24, centred on its getX and
     * ending at its getY. This actor's box is 16 by 24, ending at posY + 6, the same value getY
     * returns. Any overlap knocks this actor away with that actor counted as the eater.
     */
    public final void checkKnockedBy(int otherActorIndex) {
        if (game.gameState.actors[otherActorIndex] == null) {
            return;
        }
        int x1 = game.gameState.actors[otherActorIndex].getX() - 12;
        int y1 = game.gameState.actors[otherActorIndex].getY() - 24;
        int x2 = posX - 8;
        int y2 = posY + 6 - 24;
        if (GameUtils.rectsIntersect(x1, y1, 24, 24, x2, y2, 16, 24)) {
            knockAway(9, otherActorIndex);
        }
    }
}
