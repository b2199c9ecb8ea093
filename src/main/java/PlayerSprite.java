/*
 * Moves, animates and draws one player sprite. Each update() call reads the inputFlags bits (2
 * left, 4 right, 8 up, 16 down), applies gravity and tile and actor collision, pushes or hits
 * actors in the shared game.gameState, and picks the frame that draw() later renders. Projectiles
 * live in the 20 effects slots and are drawn under the sprite. Frames are chosen in two steps:
 * sequenceTable maps a sequence and a step to a frameTable row, and setFrame or setAnimFrame
 * copies that row into the frame fields that draw() reads. holding, dashing and paused take over
 * before the phase branches (1, 2, 4, 3 and 100) run, and the effects slots and image arrays must
 * be filled before draw or update, since the constructor only allocates them.
 */
import javax.microedition.lcdui.Image;

public final class PlayerSprite {
    /**
     * Selects the behaviour branch in update(). Phase 1 is set while falling (through
     * startStanding) and phase 2 on landing (through faceDirection). Phase 4 is a jump, phase 3
     * runs a scripted countdown driven by actionCode and subStep, and phase 100 plays the intro
     * sequence.
     */
    public int phase;
    public int subState;
    /**
     * 0 moves toward lower x, and any other value (update sets 1) toward higher x. It selects the
     * even or odd member of each paired sequence, for example 0/1, 8/9 and 13/14.
     */
    public int facing;
    public int moveStep;
    public int posX;
    public int posY;
    /**
     * -1 while resting on ground. It is set to posY on the first falling tick, and posY minus this
     * value picks the fall speed.
     */
    public int fallStartY;
    /**
     * The seven values below are copied from one frameTable row by setFrame or setAnimFrame;
     * draw() uses the image index, offsets, transform, anchor and alpha.
     */
    private int frameImageIndex;
    private int frameOffsetX;
    private int frameOffsetY;
    private int frameTransform;
    private int frameReserved;
    private int frameAnchor;
    private int frameAlpha;
    Image[] frameImages;
    /**
     * Counts down once per non-paused, non-phase-3 update. While it is above zero, draw() only
     * shows the sprite on odd values, and getStateMask reports bit 1.
     */
    public int frameTimer;
    public boolean dashing;
    /**
     * Counts ticks of a dash: 0 to 31 play the entry frames, 348 to 463 blink, and 464 to 495 play
     * the exit frames in reverse. dashing is cleared when it reaches 496.
     */
    public int dashTimer;
    public boolean holding;
    /**
     * Index into game.gameState.actors of the actor the sprite is pinned to while holding is true.
     */
    public int holdIndex;
    /**
     * Records whether the attack test at attackDelay 3 touched an actor. When true, no projectile
     * is spawned and sequences 19/20 are shown for the rest of the attack.
     */
    private boolean hitFlag;

    /**
     * Seven shorts per row, in the column order setFrame copies them. The highest image index in
     * the table is 67, which matches the 68 entries of frameImages.
     */
    private short[][] frameTable;
    /**
     * Each row is one animation: a list of frameTable row numbers that setFrame indexes modulo the
     * row length.
     */
    private byte[][] sequenceTable;
    Image[] effectImages;

    /**
     * Projectile slots; timeLeft 0 marks a free slot. A new projectile stores its facing in endX,
     * a size variant in endY (2 under fastMode, otherwise 1), speedX (2 under slowMode, otherwise
     * 1), and its animation step in speedY.
     */
    public SpriteFrame[] effects;

    /**
     * Row 0 is indexed by a projectile's speedY and gives image 0 or 1, plus 2 when endY is not 1.
     * Row 1 is used instead for timeLeft 2. So speedY must stay below 36 and 7 respectively.
     */
    private byte[][] runSequences;
    public byte[][] standSequences;
    public byte[][] crouchSequences;
    /**
     * When set, horizontal steps in phases 2 and 4 double, animation counters advance every 2
     * ticks instead of every 8, and the jump curve and its length change.
     */
    public boolean airborne;
    public boolean fastMode;
    public boolean slowMode;
    /**
     * Pixels per horizontal step in phases 1, 2 and 4. It is not assigned in this class.
     */
    public int moveSpeed;
    public int queuedState;
    SnowCanvas game;
    /**
     * In phase 3 with subStep 2, rises by 1 every fourth tick until it reaches 18, which sets
     * climbDirUp to 1. It then falls back, and reaching 0 ends the countdown.
     */
    private int ladderTimer;
    private int animCounter;
    private byte walkCounter;
    /**
     * Bit 2 means left, bit 4 right, 8 up and 16 down. When both 2 and 4 are set, the horizontal
     * input is ignored in every phase.
     */
    int inputFlags;
    private int tickCount;
    private int attackCooldown;
    /**
     * Set from the tile under the feet each tick: 0 on flat ground, 1 or 2 on the two slope
     * shapes. It adds a vertical component to horizontal moves in phase 2.
     */
    private int moveDir;
    /**
     * 2 while falling, 1 after landing on flat tiles, 0 after settling on a slope. A value other
     * than 1 lets the slope code ease down 1 px per tick instead of snapping.
     */
    private int climbStep;
    public int subStep;
    private int climbDirUp;
    /**
     * Single-element arrays, so that setAnimFrame can wrap the stored counter in place when it
     * passes the sequence length.
     */
    private int[] attackCounters;
    private int[] jumpCounters;
    private int jumpTimer;
    private int introCounter;
    /**
     * -1 when no attack is running. triggerAttack sets it to 3, and update() counts it down
     * through 0 back to -1, one tick per frame step.
     */
    private int attackDelay;
    /**
     * Tick counter for phase 3. Each phase-3 update ends by incrementing it, so assigning -1
     * starts the next stage at 0.
     */
    public int actionCode;
    boolean paused;

    /**
     * Only allocates arrays and sets the counters. The frameImages, effectImages and effects
     * entries stay null until they are assigned from outside this constructor.
     */
    public PlayerSprite(SnowCanvas game, int i) {
        subState = -1;
        frameImages = new Image[68];
        // rows: image index, x offset, y offset, then the drawing parameters
        frameTable = new short[][]{
                {0, -16, -29, 0, 0, 0, 255}, {0, -16, -29, 2, 0, 0, 255}, {7, -16, -29, 0, 0, 0, 255}, {7, -16, -29, 2, 0, 0, 255},
                {1, -16, -29, 0, 0, 0, 255}, {2, -16, -29, 0, 0, 0, 255}, {3, -16, -29, 0, 0, 0, 255}, {1, -16, -29, 2, 0, 0, 255},
                {2, -16, -29, 2, 0, 0, 255}, {3, -16, -29, 2, 0, 0, 255}, {14, -16, -29, 0, 0, 0, 255}, {15, -16, -29, 0, 0, 0, 255},
                {16, -16, -29, 0, 0, 0, 255}, {14, -16, -29, 2, 0, 0, 255}, {15, -16, -29, 2, 0, 0, 255}, {16, -16, -29, 2, 0, 0, 255},
                {8, -16, -29, 0, 0, 0, 255}, {9, -16, -29, 0, 0, 0, 255}, {10, -16, -29, 0, 0, 0, 255}, {11, -16, -29, 0, 0, 0, 255},
                {12, -16, -29, 0, 0, 0, 255}, {13, -16, -29, 0, 0, 0, 255}, {8, -16, -29, 2, 0, 0, 255}, {9, -16, -29, 2, 0, 0, 255},
                {10, -16, -29, 2, 0, 0, 255}, {11, -16, -29, 2, 0, 0, 255}, {12, -16, -29, 2, 0, 0, 255}, {13, -16, -29, 2, 0, 0, 255},
                {56, -24, -44, 0, 0, 0, 255}, {57, -24, -44, 0, 0, 0, 255}, {58, -24, -44, 0, 0, 0, 255}, {59, -24, -44, 0, 0, 0, 255},
                {60, -24, -44, 0, 0, 0, 255}, {61, -24, -44, 0, 0, 0, 255}, {62, -24, -44, 0, 0, 0, 255}, {59, -24, -44, 0, 0, 0, 255},
                {60, -24, -44, 0, 0, 0, 255}, {61, -24, -44, 0, 0, 0, 255}, {62, -24, -44, 0, 0, 0, 255}, {52, -16, -29, 0, 0, 0, 255},
                {53, -16, -29, 0, 0, 0, 255}, {54, -16, -29, 0, 0, 0, 255}, {55, -16, -29, 0, 0, 0, 255}, {20, -16, -29, 0, 0, 0, 255},
                {21, -16, -29, 0, 0, 0, 255}, {22, -16, -29, 0, 0, 0, 255}, {23, -16, -29, 0, 0, 0, 255}, {20, -16, -29, 2, 0, 0, 255},
                {21, -16, -29, 2, 0, 0, 255}, {22, -16, -29, 2, 0, 0, 255}, {23, -16, -29, 2, 0, 0, 255}, {20, -16, -29, 0, 0, 0, 255},
                {24, -16, -29, 0, 0, 0, 255}, {25, -16, -29, 0, 0, 0, 255}, {26, -16, -29, 0, 0, 0, 255}, {27, -16, -29, 0, 0, 0, 255},
                {24, -16, -29, 2, 0, 0, 255}, {25, -16, -29, 2, 0, 0, 255}, {26, -16, -29, 2, 0, 0, 255}, {27, -16, -29, 2, 0, 0, 255},
                {4, -16, -29, 0, 0, 0, 255}, {5, -16, -29, 0, 0, 0, 255}, {6, -16, -29, 0, 0, 0, 255}, {4, -16, -29, 2, 0, 0, 255},
                {5, -16, -29, 2, 0, 0, 255}, {6, -16, -29, 2, 0, 0, 255}, {17, -16, -29, 0, 0, 0, 255}, {18, -16, -29, 0, 0, 0, 255},
                {19, -16, -29, 0, 0, 0, 255}, {17, -16, -29, 2, 0, 0, 255}, {18, -16, -29, 2, 0, 0, 255}, {19, -16, -29, 2, 0, 0, 255},
                {31, -16, -29, 0, 0, 0, 255}, {28, -16, -29, 0, 0, 0, 255}, {29, -16, -29, 0, 0, 0, 255}, {31, -16, -29, 2, 0, 0, 255},
                {28, -16, -29, 2, 0, 0, 255}, {29, -16, -29, 2, 0, 0, 255}, {65, -16, -29, 0, 0, 0, 255}, {66, -16, -29, 0, 0, 0, 255},
                {63, -24, -35, 0, 0, 0, 255}, {64, -24, -35, 0, 0, 0, 255}, {65, -16, -29, 2, 0, 0, 255}, {66, -16, -29, 2, 0, 0, 255},
                {63, -24, -35, 2, 0, 0, 255}, {64, -24, -35, 2, 0, 0, 255}, {48, -24, -35, 0, 0, 0, 255}, {49, -24, -35, 0, 0, 0, 255},
                {50, -24, -35, 0, 0, 0, 255}, {51, -24, -35, 0, 0, 0, 255}, {50, -24, -35, 2, 0, 0, 255}, {51, -24, -35, 2, 0, 0, 255},
                {67, -16, -29, 0, 0, 0, 255}, {67, -16, -29, 2, 0, 0, 255}, {44, -16, -27, 0, 0, 0, 255}, {45, -16, -27, 0, 0, 0, 255},
                {44, -16, -27, 2, 0, 0, 255}, {45, -16, -27, 2, 0, 0, 255}, {46, -16, -29, 0, 0, 0, 255}, {47, -16, -29, 0, 0, 0, 255},
                {32, -16, -29, 0, 0, 0, 255}, {33, -16, -29, 0, 0, 0, 255}, {34, -16, -37, 0, 0, 0, 255}, {35, -16, -37, 0, 0, 0, 255},
                {36, -16, -37, 0, 0, 0, 255}, {37, -16, -37, 0, 0, 0, 255}, {38, -16, -37, 0, 0, 0, 255}, {39, -16, -29, 0, 0, 0, 255},
                {40, -16, -29, 0, 0, 0, 255}, {41, -16, -29, 0, 0, 0, 255}, {42, -16, -29, 0, 0, 0, 255}, {43, -16, -29, 0, 0, 0, 255},
                {39, -16, -29, 2, 0, 0, 255}, {40, -16, -29, 2, 0, 0, 255}, {41, -16, -29, 2, 0, 0, 255}, {42, -16, -29, 2, 0, 0, 255},
                {43, -16, -29, 2, 0, 0, 255},};

        // Worked lookup: sequence 4 is {4, 5, 4, 6}, so step 5 wraps to 5 % 4 = 1, which gives
        // frameTable row 5 and therefore image 2 at offset (-16, -29). Steps of sequence 32 and 33
        // use (actionCode - 50) / 4 and (actionCode - 16) / 4, which yield 6 and 12 steps, the
        // lengths of those rows.
        sequenceTable = new byte[][]{
                {0}, {1}, {2},
                {3}, {4, 5, 4, 6}, {7, 8, 7, 9}, {10, 11, 12, 11}, {13, 14, 15, 14}, {2, 2, 16, 17, 18, 19, 20, 21},
                {3, 3, 22, 23, 24, 25, 26, 27}, {30, 28, 28, 28, 29, 29, 29, 29, 30, 30, 30, 30, 31, 31, 31, 31, 32, 32, 32, 32, 33, 33, 33, 33, 34, 34, 34, 34, 35, 35, 35, 35, 36, 36, 36, 36, 37, 37, 37, 37, 38, 38, 38, 38, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42, 39, 0, 40, 0, 41, 0, 42},
                {43, 44, 45, 46}, {47, 48, 49, 50}, {51, 53, 54, 55}, {56, 57, 58, 59}, {60, 61, 60, 62}, {63, 64, 63, 65}, {66, 67, 68, 67}, {69, 70, 71, 70}, {43, 72, 73, 74},
                {47, 75, 76, 77}, {78, 78, 79, 79, 80, 80, 81, 81}, {82, 82, 83, 83, 84, 84, 85, 85}, {86, 87}, {88, 89}, {90, 91}, {92}, {93}, {94, 95},
                {96, 97}, {98, 99}, {100, 101}, {102, 103, 104, 105, 106, 106}, {107, 107, 108, 108, 108, 109, 109, 109, 110, 110, 111, 111},};
        // Eight entries cover the image indices runSequences can produce: 0 to 3 from row 0 with
        // the +2 variant, and 4 to 7 from row 1.
        effectImages = new Image[8];
        effects = new SpriteFrame[20];
        runSequences = new byte[][]{{0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1}, {4, 5, 6, 7, 4, 5, 6}};


        byte[][] hitBoxes = new byte[][]{{-5, -5, 7, 11}, {-2, -5, 7, 11}, {-4, -5, 14, 16}};
        standSequences = new byte[][]{{8, 0}, {4, -1}, {5, -2}, {4, -1}, {3, -1}, {4, 0}, {3, 0}, {4, 0}, {2, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 1}, {2, 1}, {1, 1}, {2, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {0, 2}, {0, 3}, {0, 2}, {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 0}};
        crouchSequences = new byte[][]{{8, 0}, {8, -1}, {8, -1}, {8, -1}, {8, -1}, {8, 0}, {8, 0}, {8, 0}, {3, 1}, {3, 2}, {3, 1}, {3, 2}, {1, 1}, {2, 1}, {1, 1}, {2, 1}, {1, 1}, {1, 2}, {1, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {0, 2}, {1, 3}, {0, 2}, {1, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 0}};
        queuedState = -1;
        inputFlags = 0;
        attackCounters = new int[1];
        jumpCounters = new int[1];
        introCounter = 0;
        // -1 lets the first triggerAttack call arm the attack.
        attackDelay = -1;
        this.game = game;
        // Passed to spawnActor when an attack hits an actor.
        moveStep = 1;
    }

    /**
     * Renders nothing unless GameScreen.autoPlay is set, and hides everything during the phase-3
     * countdown (subStep 2). Projectiles are drawn first, so the sprite is painted over them.
     */
    public final void draw() {
        if (!GameScreen.autoPlay) {
            return;
        }

        if (phase == 3 && subStep == 2) {
            return;
        }

        for (int idx = 0; idx < 20; ++idx) {
            if (effects[idx].timeLeft != 0) {
                // Worked example: speedY 2 gives runSequences[0][2] = 1, and endY 2 adds 2, so
                // effectImages[3] is drawn.
                int imageIndex = runSequences[0][effects[idx].speedY] + (effects[idx].endY != 1 ? 2 : 0);
                if (effects[idx].timeLeft == 2) {
                    imageIndex = runSequences[1][effects[idx].speedY];
                }

                // endX holds the facing stored when the projectile was spawned. Facing 0 draws
                // with transform 0, any other facing with transform 2. This matches the 0/2 pairs in
                // frameTable.
                GameUtils.drawRegionAlpha(effectImages[imageIndex], effects[idx].startX, effects[idx].startY, effects[idx].endX == 0 ? 0 : 2, 3, 255);
            }
        }

        // The sprite is skipped on even dashTimer values between 348 and 463, and on even non-zero
        // frameTimer values. This produces the blink for both timers.
        if ((!dashing || dashTimer < 348 || dashTimer >= 464 || dashTimer % 2 != 0) && (frameTimer == 0 || frameTimer % 2 != 0)) {
            System.out.println("ShowFrame=====*****************=========" + frameImageIndex);

            // Frames whose image index is 30, 31, 39 to 43, or 52 to 62 are not drawn by this
            // call.
            if ((frameImageIndex <= 29 || frameImageIndex >= 32) && (frameImageIndex <= 38 || frameImageIndex >= 44) && (frameImageIndex <= 51 || frameImageIndex >= 63)) {
                GameUtils.drawRegionAlpha(frameImages[frameImageIndex], posX + frameOffsetX, posY + frameOffsetY, frameTransform, frameAnchor, frameAlpha);
            }
        }
    }

    /**
     * Runs one tick, and the order of its steps matters: each early return skips the later steps.
     * It checks the autoPlay gate, then paused, the phase-3 script, the frameTimer decrement,
     * holding, dashing, and the intro. After those come gravity and ground contact, phase
     * movement, the attack countdown, the cooldown decrement and the bottom wrap.
     */
    public final void update() {
        if (!GameScreen.autoPlay) {
            return;
        }

        if (paused) {
            // Sequence 30 has two steps, so this alternates between them every 4 ticks of the
            // global counter.
            setFrame(30, GameUtils.tickCount / 4 % 2);
            return;
        }
        if (phase == 3) {
            if (subStep == 2) {
                animCounter += 16;
                // Counts even actionCode values from 2 up and wraps at 100.
                if (actionCode % 2 == 0 && actionCode != 0) {
                    ++walkCounter;
                    if (walkCounter > 99) {
                        walkCounter = 0;
                    }
                }

                // Starting with ladderTimer at 0, it climbs on actionCode 4, 8, … 72 to reach 18.
                // It then falls on 76 … 144, so the check below fires when actionCode is 144.
                if (actionCode % 4 == 0 && actionCode != 0) {
                    if (climbDirUp == 0) {
                        ++ladderTimer;
                        if (ladderTimer >= 18) {
                            climbDirUp = 1;
                        }
                    } else {
                        --ladderTimer;
                    }
                }
                if (climbDirUp == 1 && ladderTimer <= 0) {
                    int rank;
                    inputFlags = 0;
                    // With no credits, the branches below either open name entry or clear the
                    // total score and end the game. Otherwise one credit is spent and the level
                    // restarts.
                    if (GameScreen.credits <= 0) {
                        for (rank = 0; rank < 5; ++rank) {
                        }
                        if (rank < 5) {
                            game.gameState.letterIndex = 0;
                            game.gameState.rankIndex = (byte) rank;
                            game.gameState.entryTimer = 0;
                            game.gameState.entryStep = 0;
                            for (int letter = 0; letter < 3; ++letter) {
                                // Fills the three letters with 'A', 'B', 'C'.
                                game.gameState.nameLetters[letter] = (char) (65 + letter);
                            }
                            GameScreen.nameEntry = true;
                            return;
                        } else {
                            GameScreen.totalScore = 0;
                            // Level 50 sets game.finished instead of showing the end screen.
                            if (game.level == 50) {
                                game.finished = true;
                            } else {
                                game.showEndScreen();
                            }
                            return;
                        }
                    } else {
                        // Clears the three mode flags before restarting, so the retry begins
                        // without them. resetLevelStart then switches to phase 100.
                        --GameScreen.credits;
                        airborne = false;
                        fastMode = false;
                        slowMode = false;
                        resetLevelStart();
                    }
                }
            } else if (actionCode < 16) {
                // The first 16 ticks of phase 3 blink sequence 31 every 2 ticks, whichever subStep
                // is set.
                setFrame(31, actionCode / 2 % 2);
            } else if (subStep == 0) {
                // subStep 0 route: ticks 16 to 29 rise 2 px each (28 px in total). Ticks 30 to 49
                // blink more slowly, ticks 50 to 73 play sequence 32, and tick 74 starts the
                // countdown with the sprite 8 px higher.
                if (actionCode < 30) {
                    setFrame(31, actionCode / 2 % 2);
                    moveBy( 0, -2);
                } else if (actionCode < 50) {
                    setFrame(31, actionCode / 4 % 2);
                } else if (actionCode < 74) {
                    setFrame(32, (actionCode - 50) / 4);
                } else if (actionCode == 74) {
                    subStep = 2;
                    actionCode = -1;
                    climbDirUp = 0;
                    posY -= 8;
                }
            } else if (subStep == 1) {
                // subStep 1 route: ticks 16 to 63 step through the 12 entries of sequence 33, then
                // tick 64 starts the countdown with the sprite 8 px lower.
                if (actionCode < 64) {
                    setFrame(33, (actionCode - 16) / 4);
                } else if (actionCode == 64) {
                    subStep = 2;
                    actionCode = -1;
                    climbDirUp = 0;
                    posY += 8;
                }
            }
            ++actionCode;
            return;
        }


        // Decremented before the holding and dashing branches, so the blink window also runs out
        // during those states.
        if (frameTimer > 0) {
            --frameTimer;
        }

        // Holding bypasses gravity, input and attacks: the sprite just follows the held actor each
        // tick.
        if (holding) {
            // If the held actor's slot is empty, the sprite is released into a jump using its
            // facing and gets a 96-tick blink window.
            if (game.gameState.actors[holdIndex] == null) {
                startJump(facing);
                holding = false;
                frameTimer = 96;
                return;
            }
            // While holding, the sprite is pinned 3 px to one side of the held actor: +3 when the
            // actor's moveDir is 0, otherwise -3.
            setPosition(
                    game.gameState.actors[holdIndex].posX + (game.gameState.actors[holdIndex].moveDir == 0 ? 3 : -3),
                    game.gameState.actors[holdIndex].posY);
            // Sequences 28 and 29 each have two frames, which switch every 4 ticks.
            setFrame(facing == 0 ? 28 : 29, GameUtils.tickCount / 4 % 2);
            return;
        }
        // A dash moves freely in four directions at 3 px per tick, clamped to x between 24 and
        // baseWidth - 24 and to y between 32 and baseHeight - 16. It skips gravity and everything
        // that follows in update().
        if (dashing) {
            if (inputFlags != 0 && (inputFlags & 6) != 6) {
                if ((inputFlags & 2) == 2) {
                    if (facing != 0) {
                        facing = 0;
                    }
                    moveBy(-3, 0);
                    if (posX < 24) {
                        posX = 24;
                    }
                    setFrame(24, dashTimer / 4 % 2);
                } else if ((inputFlags & 4) == 4) {
                    if (facing != 1) {
                        facing = 1;
                    }
                    moveBy( 3, 0);
                    if (posX > SnowCanvas.baseWidth - 24) {
                        posX = SnowCanvas.baseWidth - 24;
                    }
                    setFrame(25, dashTimer / 4 % 2);
                } else {
                    setFrame(23, dashTimer / 4 % 2);
                }
            } else {
                setFrame(23, dashTimer / 4 % 2);
            }
            if ((inputFlags & 8) == 8) {
                moveBy( 0, -3);
                if (posY < 32) {
                    posY = 32;
                }
            } else if ((inputFlags & 16) == 16) {
                moveBy( 0, 3);
                if (posY > SnowCanvas.baseHeight - 16) {
                    posY = SnowCanvas.baseHeight - 16;
                }
            }
            if (dashTimer < 32) {
                // Entry animation: dashTimer / 4 walks through all 8 steps of sequence 21 or 22
                // over the first 32 ticks.
                setFrame(facing == 0 ? 21 : 22, dashTimer / 4);
            }
            if (dashTimer >= 464) {
                // Exit animation played backwards: at 464, (496 - 464) / 4 = 8 wraps to step 0,
                // then 465 to 495 give steps 7 down to 0.
                setFrame(facing == 0 ? 21 : 22, (496 - dashTimer) / 4);
            }
            if (dashTimer >= 496) {
                // The timer is still incremented after this, and it is not reset here.
                dashing = false;
            }
            ++dashTimer;
            return;
        }
        // Intro: introCounter is incremented before use, so the first tick shows step 1
        // (resetLevelStart already showed step 0). Once the sequence is exhausted, faceDirection
        // moves to phase 2, and the sprite gets a 96-tick blink.
        if (phase == 100) {
            ++introCounter;
            if (introCounter < sequenceTable[10].length) {
                setFrame(10, introCounter);
                return;
            }
            faceDirection(facing);
            frameTimer = 96;
            return;
        }


        // Ground handling for every phase except the jump. The sprite first drops 1 px, then the
        // code decides whether it stands on an actor, on tiles or a slope, or keeps falling.
        if (phase != 4) {
            int onActor;
            moveBy(0, 1);
            moveDir = 0;
            onActor = 0;
            for (int idx = 0; idx < 20; ++idx) {
                // Only actors with flags 0 and energy above 252 can be stood on. The feet must lie
                // within 6 px of the actor's x and less than 24 px above its y, and the 1 px drop
                // is then undone.
                if (game.gameState.actors[idx] != null && game.gameState.actors[idx].getFlags() == 0 && game.gameState.actors[idx].energy > 252) {
                    int actorX = game.gameState.actors[idx].getX();
                    int actorY = game.gameState.actors[idx].getY();
                    if (posX > actorX - 6 && posX < actorX + 6 && posY > actorY - 24 && posY < actorY) {
                        onActor = 1;
                        --posY;
                        if (phase == 1) {
                            faceDirection(facing);
                        }
                        break;
                    }
                }
            }

            if (onActor == 0) {
                // Samples the tiles 4 px either side of the centre, on the row that holds the
                // point 3 px above the feet.
                int leftCol = (posX - 4) / game.stage.tileWidth;
                int rightCol = (posX + 4) / game.stage.tileWidth;
                int row = (posY - 3) / game.stage.tileHeight;
                int leftTile = game.stage.getTile(leftCol, row);
                int rightTile = game.stage.getTile(rightCol, row);
                // Tile 8 on the left with tile 9 on the right snaps the feet to 4 px below the
                // row's top edge.
                if (leftTile == 8 && rightTile == 9) {
                    if (phase == 1) {
                        faceDirection(facing);
                    }
                    posY = row * game.stage.tileHeight + 3 + 1;
                } else if (rightTile != 8 && (leftTile != 8 || rightTile != 81) && (rightTile != 82 || posY - 3 - row * game.stage.tileHeight > 3)) {
                    if (leftTile != 9 && (rightTile != 9 || leftTile != 91) && (leftTile != 92 || posY - 3 - row * game.stage.tileHeight > 3)) {
                        // The sprite falls unless a tile accepted by isSlopeTile sits 7 px to
                        // either side and the feet are at most 4 px into the row. Falling undoes
                        // the probe step, sets phase 1 through startStanding, and then descends by
                        // an amount chosen from the drop.
                        if (!isSlopeTile(leftTile, posX - 7) && !isSlopeTile(rightTile, posX + 7) || posY - 3 - row * game.stage.tileHeight > 4) {
                            moveBy(0, -1);
                            startStanding();
                            if (fallStartY == -1) {
                                fallStartY = posY;
                            }

                            climbStep = 2;
                            if (fallStartY != -1) {
                                // Fall speed grows with the distance fallen. For example, a drop
                                // of 20 px moves 2 px per tick, and 40 px moves 3. Values that
                                // alternate by tick parity average between the two steps. When the
                                // sprite is above its start, a drop down to -158 gives 4 px,
                                // easing to 1 px below -204.
                                int drop = posY - fallStartY;
                                if (drop < 0) {
                                    if (drop < -204) {
                                        moveBy(0, 1);
                                    } else if (drop < -192) {
                                        moveBy(0, GameUtils.tickCount % 2 == 0 ? 1 : 2);
                                    } else if (drop < -180) {
                                        moveBy(0, 2);
                                    } else if (drop < -170) {
                                        moveBy(0, GameUtils.tickCount % 2 == 0 ? 2 : 3);
                                    } else if (drop < -158) {
                                        moveBy(0, 3);
                                    } else {
                                        moveBy(0, 4);
                                    }
                                } else if (drop < 6) {
                                    moveBy(0, 1);
                                } else if (drop < 18) {
                                    moveBy(0, GameUtils.tickCount % 2 == 0 ? 1 : 2);
                                } else if (drop < 30) {
                                    moveBy(0, 2);
                                } else if (drop < 36) {
                                    moveBy(0, GameUtils.tickCount % 2 == 0 ? 2 : 3);
                                } else if (drop < 48) {
                                    moveBy(0, 3);
                                } else {
                                    moveBy(0, 4);
                                }
                            }
                        } else {
                            if (phase == 1) {
                                faceDirection(facing);
                            }
                            // Landing on flat tiles sets the feet 2 px below the row's top edge
                            // and clears fallStartY, so the next fall measures from here.
                            posY = row * game.stage.tileHeight + 3;
                            --posY;
                            climbStep = 1;
                            fallStartY = -1;
                        }
                    } else {
                        // These tile combinations treat the slope as starting one row higher and
                        // lift the sprite 1 px to match.
                        if (rightTile == 9 && leftTile == 91 || leftTile == 92) {
                            --row;
                            moveBy(0, -1);
                        }
                        // The surface height rises by 1 px per pixel of x across the tile. For
                        // example, with tileWidth 16, leftCol 2 and posX 45, the height is rowTop
                        // + 3 + (38 - 32) = rowTop + 9.
                        int slopeY = row * game.stage.tileHeight + 3 + (posX - 7 - leftCol * game.stage.tileWidth);
                        // Coming from a fall (climbStep not 1), the sprite sinks 1 px per tick
                        // until it reaches the surface; otherwise it snaps onto it.
                        if (posY < slopeY && climbStep != 1) {
                            ++posY;
                        } else {
                            posY = slopeY;
                            moveDir = 2;
                            if (phase == 1) {
                                faceDirection(facing);
                            }

                            climbStep = 0;
                        }
                    }
                } else {
                    // Mirror case of the slope below: the height falls as x grows. For example,
                    // with tileWidth 16, rightCol 3 and posX 50, the height is rowTop + 3 + 16 -
                    // (57 - 48) = rowTop + 10.
                    if (leftTile == 8 && rightTile == 81 || rightTile == 82) {
                        --row;
                        moveBy(0, -1);
                    }
                    int slopeY = row * game.stage.tileHeight + 3 + (game.stage.tileWidth - (posX + 7 - rightCol * game.stage.tileWidth));
                    if (posY < slopeY && climbStep != 1) {
                        ++posY;
                    } else {
                        posY = slopeY;
                        moveDir = 1;
                        if (phase == 1) {
                            faceDirection(facing);
                        }

                        climbStep = 0;
                    }
                }
            }
        }

        int target;

        // Horizontal control while in phase 1. A change of facing resets the frame through
        // startStanding. A step is taken only when handlePlayerCollision returns false and
        // canStepTo allows the edge.
        if (phase == 1) {
            if (inputFlags != 0 && (inputFlags & 6) != 6) {
                if ((inputFlags & 2) == 2) {
                    if (facing != 0) {
                        facing = 0;
                        startStanding();
                    }

                    if (!game.gameState.handlePlayerCollision() && canStepTo(0)) {
                        moveBy(-moveSpeed, 0);
                    }
                } else if ((inputFlags & 4) == 4) {
                    if (facing != 1) {
                        facing = 1;
                        startStanding();
                    }

                    if (!game.gameState.handlePlayerCollision() && canStepTo(1)) {
                        moveBy(moveSpeed, 0);
                    }
                }
            }
        } else if (phase == 2) {
            // On a slope, the sprite slides 1 px diagonally downhill every third tick, in the
            // direction given by moveDir.
            if (moveDir == 1) {
                if (GameUtils.tickCount % 3 == 1) {
                    moveBy(-1, 1);
                }
            } else if (moveDir == 2 && GameUtils.tickCount % 3 == 1) {
                moveBy(1, 1);
            }

            if (inputFlags != 0 && (inputFlags & 6) != 6) {
                if ((inputFlags & 2) == 2) {
                    if (facing != 0) {
                        facing = 0;
                    }

                    if (airborne) {
                        if (GameUtils.tickCount % 2 == 0) {
                            // The push animation advances every 2 ticks when airborne. The other
                            // branch advances it every 8.
                            attackCounters[0] = ++attackCounters[0] % 4;
                        }
                        // An actor directly adjacent is pushed. It gets a state matching the
                        // direction and the mode, and attackCooldown keeps the push frame for
                        // another tick. When moveActor reports non-zero, the chain of blocking
                        // actors is walked to its end and only the last actor is moved.
                        if ((target = findFreeEnemy(0)) != -1) {
                            game.gameState.actors[target].setState(2);
                            attackCooldown = 2;
                            setAnimFrame(17, attackCounters);
                            if (game.gameState.moveActor(target, 0, true) != 0) {
                                int chain = target;
                                while (chain != -1) {
                                    int last = chain;
                                    if ((chain = game.gameState.findBlockingActor(chain, 0, true)) == -1) {
                                        game.gameState.actors[last].updateMovement();
                                    }
                                }
                            } else {
                                // A push that moveActor refuses pauses the target and moves it
                                // once. The sprite still steps forward if its own edge is free.
                                game.gameState.actors[target].paused = true;
                                game.gameState.actors[target].updateMovement();
                                if (canStepTo(2)) {
                                    moveBy(-moveSpeed, moveDir == 1 ? moveSpeed : (moveDir == 2 ? -moveSpeed : 0));
                                }
                            }
                        }

                        // Cooldown 1 means contact ended on the previous tick, so the push frame
                        // is held once more. At 0, the normal move and animation resume.
                        if (attackCooldown == 1) {
                            setAnimFrame(17, attackCounters);
                        } else if (attackCooldown == 0) {
                            if (canStepTo(2)) {
                                // Airborne walking moves 2 × moveSpeed. Its vertical part follows
                                // the slope in moveDir, so the sprite tracks the surface while
                                // moving left.
                                moveBy( -moveSpeed << 1, moveDir == 1 ? moveSpeed << 1 : (moveDir == 2 ? -moveSpeed << 1 : 0));
                            }
                            setAnimFrame(6, attackCounters);
                        }
                    } else {
                        if (GameUtils.tickCount % 8 == 0) {
                            attackCounters[0] = ++attackCounters[0] % 4;
                        }
                        if ((target = findFreeEnemy(0)) != -1) {
                            game.gameState.actors[target].setState(1);
                            attackCooldown = 2;
                            setAnimFrame(15, attackCounters);
                            if (game.gameState.moveActor(target, 0, true) != 0) {
                                int chain = target;


                                while (chain != -1) {
                                    int last = chain;
                                    if ((chain = game.gameState.findBlockingActor(chain, 0, true)) == -1) {
                                        game.gameState.actors[last].updateMovement();
                                    }
                                }
                            } else {
                                game.gameState.actors[target].paused = true;
                                game.gameState.actors[target].updateMovement();
                                // The step after a refused push is taken only while the sprite's
                                // leading point is not already inside the target's strip.
                                if (!canHitEnemy(0, target)) {
                                    moveBy(-moveSpeed,moveDir == 1 ? moveSpeed : (moveDir == 2 ? -moveSpeed : 0));
                                }
                            }
                        }

                        if (attackCooldown == 1) {
                            setAnimFrame(15, attackCounters);
                        } else if (attackCooldown == 0) {
                            if (canStepTo(0)) {
                                moveBy(-moveSpeed, moveDir == 1 ? moveSpeed : (moveDir == 2 ? -moveSpeed : 0));
                            }
                            setAnimFrame(4, attackCounters);
                        }
                    }
                } else if ((inputFlags & 4) == 4) {
                    if (facing != 1) {
                        facing = 1;
                    }
                    if (airborne) {
                        if (GameUtils.tickCount % 2 == 0) {
                            attackCounters[0] = ++attackCounters[0] % 4;
                        }
                        if ((target = findFreeEnemy(1)) != -1) {
                            game.gameState.actors[target].setState(4);
                            attackCooldown = 2;
                            setAnimFrame(18, attackCounters);

                            if (game.gameState.moveActor(target, 1, true) != 0) {
                                int chain = target;
                                while (chain != -1) {
                                    int last = chain;
                                    if ((chain = game.gameState.findBlockingActor(chain, 1, true)) == -1) {
                                        game.gameState.actors[last].updateMovement();
                                    }
                                }
                            } else {
                                game.gameState.actors[target].paused = true;
                                game.gameState.actors[target].updateMovement();
                                if (canStepTo(3)) {
                                    moveBy(moveSpeed, moveDir == 1 ? -moveSpeed : (moveDir == 2 ? moveSpeed : 0));
                                }
                            }
                        }

                        if (attackCooldown == 1) {
                            setAnimFrame(18, attackCounters);
                        } else if (attackCooldown == 0) {
                            if (canStepTo(3)) {
                                moveBy(moveSpeed << 1, moveDir == 1 ? -moveSpeed << 1 : (moveDir == 2 ? moveSpeed << 1 : 0));
                            }
                            setAnimFrame(7, attackCounters);
                        }
                    } else {
                        if (GameUtils.tickCount % 8 == 0) {
                            attackCounters[0] = ++attackCounters[0] % 4;
                        }
                        if ((target = findFreeEnemy(1)) != -1) {
                            game.gameState.actors[target].setState(3);
                            attackCooldown = 2;
                            setAnimFrame(16, attackCounters);
                            if (game.gameState.moveActor(target, 1, true) != 0) {
                                int chain = target;
                                while (chain != -1) {
                                    int last = chain;
                                    if ((chain = game.gameState.findBlockingActor(chain, 1, true)) == -1) {
                                        game.gameState.actors[last].updateMovement();
                                    }
                                }
                            } else {
                                game.gameState.actors[target].paused = true;
                                game.gameState.actors[target].updateMovement();
                                if (!canHitEnemy(1, target)) {
                                    moveBy(moveSpeed, moveDir == 1 ? -moveSpeed : (moveDir == 2 ? moveSpeed : 0));
                                }
                            }
                        }

                        if (attackCooldown == 1) {
                            setAnimFrame(16, attackCounters);
                        } else if (attackCooldown == 0) {
                            if (canStepTo(1)) {
                                moveBy(moveSpeed, moveDir == 1 ? -moveSpeed : (moveDir == 2 ? moveSpeed : 0));
                            }

                            setAnimFrame(5, attackCounters);
                        }
                    }
                }
            } else {
                // With no usable horizontal input, airborne sprites keep cycling sequence 6 or 7,
                // while others show a single still frame.
                if (airborne) {
                    if (GameUtils.tickCount % 2 == 0) {
                        attackCounters[0] = ++attackCounters[0] % 4;
                    }
                    setAnimFrame(facing == 0 ? 6 : 7, attackCounters);
                } else {
                    setFrame(facing == 0 ? 0 : 1, 0);
                }
            }
        } else if (phase == 4) {
            // Horizontal control during a jump, doubled when airborne. canStepTo also blocks tile
            // 8 going left and tile 9 going right while in phase 4.
            if (inputFlags != 0 && (inputFlags & 6) != 6) {
                if ((inputFlags & 2) == 2) {
                    if (airborne) {
                        if (canStepTo(2)) {
                            moveBy(-moveSpeed << 1, 0);
                        }
                    } else if (canStepTo(0)) {
                        moveBy(-moveSpeed, 0);
                    }
                } else if ((inputFlags & 4) == 4) {
                    if (airborne) {
                        if (canStepTo(3)) {
                            moveBy( moveSpeed << 1, 0);
                        }
                    } else if (canStepTo(1)) {
                        moveBy( moveSpeed, 0);
                    }
                }
            }
            // Rise per tick, given by jumpTimer. When airborne: 4×4 + 2×3 + 3×2 + 6×1 = 34 px.
            // Otherwise: 9×2 + 11×1 + 6 odd ticks between 20 and 31 = 35 px, on top of the 4 px
            // lift in startJump.
            if (airborne) {
                if (jumpTimer < 4) {
                    moveBy(0, -4);
                } else if (jumpTimer < 6) {
                    moveBy(0, -3);
                } else if (jumpTimer < 9) {
                    moveBy(0, -2);
                } else if (jumpTimer < 15) {
                    moveBy(0, -1);
                }
            } else if (jumpTimer < 9) {
                moveBy(0, -2);
            } else if (jumpTimer < 20) {
                moveBy(0, -1);
            } else if (jumpTimer < 32 && jumpTimer % 2 == 1) {
                moveBy(0, -1);
            }
            if (airborne) {
                if (GameUtils.tickCount % 4 == 0) {
                    // The jump ends when jumpCounters passes 7. That takes 4 steps of 2 every 4
                    // ticks when airborne, or 8 steps of 1.
                    jumpCounters[0] = jumpCounters[0] + 2;
                }
            } else if (GameUtils.tickCount % 4 == 0) {
                ++jumpCounters[0];
            }
            // Ending the jump sets phase 1, so gravity takes over on the next tick.
            if (jumpCounters[0] > 7) {
                startStanding();
                subState = -1;
            } else if (subState != 4) {
                setAnimFrame(facing == 0 ? 8 : 9, jumpCounters);
            } else {
                setFrame(facing == 0 ? 2 : 3, 0);
            }
            ++jumpTimer;
        }




        // Attack timeline: the hit test and projectile spawn happen only at attackDelay 3. Values
        // 3 down to 0 then pick animation steps 0 to 3 via 3 - attackDelay.
        if (attackDelay != -1) {
            if (attackDelay == 3) {
                GameScreen screen = game.gameState;
                boolean hit = false;

                int hitX = posX;
                int hitY = posY;
                // The hit box is 16×19, ending at the sprite's posX when its facing is not
                // 1 and starting there when it is. Each actor's box is 14×30 above its feet.
                hitX -= facing == 1 ? 0 : 16;
                hitY -= 19;

                for (int idx = 0; idx < 20; ++idx) {
                    if (screen.actors[idx] != null && screen.actors[idx].getFlags() == 0 && screen.actors[idx].energy >= 252) {
                        int actorX = screen.actors[idx].getX();
                        int actorY = screen.actors[idx].getY();
                        actorX -= 7;
                        actorY -= 30;
                        if (GameUtils.rectsIntersect(hitX, hitY, 16, 19, actorX, actorY, 14, 30)) {
                            hit = true;
                            // Each hit increments screen.phase, spawns an actor from the struck
                            // actor's index, and adds popup 10 near it. Every overlapping actor is
                            // processed in the same tick.
                            ++screen.phase;
                            screen.spawnActor(screen.actors[idx].index, moveStep);
                            screen.addPopup(10, screen.actors[idx].getX(), screen.actors[idx].getY() - 15 + GameUtils.nextRandom(3));
                            // For kind 8 actors, the actor's mode selects the entry in game.scores
                            // that is set to 1.
                            if (screen.actors[idx].kind == 8) {
                                screen.game.scores[screen.actors[idx].mode] = 1;
                            }
                        }
                    }
                }

                hitFlag = hit;
                // Without a hit, the first free slot gets a projectile 4 px ahead of the sprite
                // and 12 px above its feet. If all 20 slots are busy, none is fired.
                if (!hitFlag) {
                    for (int idx = 0; idx < 20; ++idx) {
                        if (effects[idx].timeLeft == 0) {
                            effects[idx].startX = posX + (facing == 0 ? -4 : 4);
                            effects[idx].startY = posY - 12;
                            effects[idx].endX = facing;
                            effects[idx].timeLeft = 1;
                            effects[idx].endY = fastMode ? 2 : 1;
                            effects[idx].speedX = slowMode ? 2 : 1;
                            effects[idx].speedY = 0;
                            break;
                        }
                    }
                }
            }

            if (hitFlag) {
                setFrame(facing == 0 ? 19 : 20, 3 - attackDelay);
            } else if (phase == 4 || phase == 1) {
                setFrame(facing == 0 ? 13 : 14, 3 - attackDelay);
                // On the last attack step in phase 1, the jump-start frame 2/3 replaces the attack
                // frame.
                if (attackDelay == 0 && phase == 1) {
                    setFrame(facing == 0 ? 2 : 3, 0);
                }
            } else if (phase == 2) {
                setFrame(facing == 0 ? 11 : 12, 3 - attackDelay);
            }
            --attackDelay;
        }
        if (attackCooldown > 0) {
            --attackCooldown;
        }
        // Once the feet are more than 32 px below baseHeight, the sprite reappears at the top with
        // posY 0.
        if (posY - 16 > SnowCanvas.baseHeight + 16) {
            posY = 0;
        }

        ++tickCount;
    }

    private void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Sets phase 1. The ground code in update() calls this every falling tick, and the end of a
     * jump calls it too.
     */
    public final void startStanding() {
        setFrame(facing == 0 ? 2 : 3, 0);
        phase = 1;
    }

    /**
     * Picks the idle, airborne or walking frame from the current input and mode, then sets phase
     * 2.
     */
    public final void faceDirection(int dir) {
        facing = dir;
        if (!airborne && (inputFlags == 0 || (inputFlags & 6) == 6)) {
            setFrame(facing == 0 ? 0 : 1, 0);
        } else if (airborne) {
            setFrame(facing == 0 ? 6 : 7, 0);
        } else {
            setFrame(facing == 0 ? 4 : 5, 0);
        }
        phase = 2;
    }

    /**
     * From any other phase, this lifts the sprite 4 px and resets both jump counters before
     * entering phase 4. During a jump it only refreshes the frame. The argument is not read.
     */
    public final void startJump(int seq) {
        if (phase == 4) {
            setAnimFrame(facing == 0 ? 8 : 9, jumpCounters);
        } else {
            setFrame(facing == 0 ? 8 : 9, 0);
            moveBy(0, -4);
            jumpCounters[0] = 0;
            jumpTimer = 0;
            phase = 4;
        }
    }

    /**
     * Puts the sprite at (104, 208) and starts the phase-100 intro at step 0.
     */
    public final void resetLevelStart() {
        paused = false;
        setPosition(104, 208);
        introCounter = 0;
        setFrame(10, introCounter);
        phase = 100;
        walkCounter = 0;
    }

    /**
     * Calls made while an attack is running are ignored. Only an idle sprite (attackDelay -1)
     * starts a new attack, and hitFlag is cleared first.
     */
    public final void triggerAttack() {
        if (attackDelay == -1) {
            if (hitFlag) {
                hitFlag = false;
            }

            attackDelay = 3;
        }
    }

    /**
     * Same lookup as setFrame, but the step comes from counter[0] and is wrapped in place. For
     * example, counter 5 on a 4-step sequence is stored back as 1. A negative counter leaves the
     * current frame unchanged.
     */
    private void setAnimFrame(int seq, int[] counter) {
        if (counter[0] < 0) {
            return;
        }
        if (counter[0] >= sequenceTable[seq].length) {
            counter[0] %= sequenceTable[seq].length;
        }

        short[] frame = frameTable[sequenceTable[seq][counter[0]]];
        frameImageIndex = frame[0];
        frameOffsetX = frame[1];
        frameOffsetY = frame[2];
        frameTransform = frame[3];
        frameReserved = frame[4];
        frameAnchor = frame[5];
        frameAlpha = frame[6];
    }

    /**
     * A negative step keeps the previous frame. A step past the end wraps: setFrame(31, 3) uses
     * step 1, which is frameTable row 101, image 33 at offset (-16, -29).
     */
    public final void setFrame(int seq, int idx) {
        if (idx < 0) {
            return;
        }
        if (idx >= sequenceTable[seq].length) {
            idx %= sequenceTable[seq].length;
        }
        short[] frame = frameTable[sequenceTable[seq][idx]];

        frameImageIndex = frame[0];
        frameOffsetX = frame[1];
        frameOffsetY = frame[2];
        frameTransform = frame[3];
        frameReserved = frame[4];
        frameAnchor = frame[5];
        frameAlpha = frame[6];
    }

    /**
     * Directions 0 and 2 test the left edge (posX - 7); 1 and 3 test the right edge (posX + 7).
     * The test uses the tile row 7 px above the feet. Any other direction tests column 0.
     */
    private boolean canStepTo(int dir) {
        int col = 0;
        int x = 0;
        int row = (posY - 7) / game.stage.tileHeight;

        switch (dir) {
            case 0:
                x = posX - 7;
                col = x / game.stage.tileWidth;
                break;
            case 1:
                x = posX + 7;
                col = x / game.stage.tileWidth;
                break;
            case 2:
                x = posX - 7;
                col = x / game.stage.tileWidth;
                break;
            case 3:
                x = posX + 7;
                col = x / game.stage.tileWidth;
                break;
            default:
                break;
        }
        int tile = game.stage.getTile(col, row);
        // These tile values block the edge outright.
        if (tile == 3 || tile == 2 || tile == 7 || tile == 81 || tile == 83 || tile == 91) {
            return false;
        } else {
            // Tile 4 and tiles 41 to 49 block only the left half of their cell, and tile 5 and
            // tiles 51 to 59 only the right half. For example, with tileWidth 16, x 35 in column 2
            // falls strictly between 32 and 40 and is blocked.
            if (tile == 4 || tile > 40 && tile < 50) {
                if (x > col * game.stage.tileWidth && x < col * game.stage.tileWidth + game.stage.tileWidth / 2) {
                    return false;
                }
            } else if (tile == 5 || tile > 50 && tile < 60) {
                if (x > col * game.stage.tileWidth + game.stage.tileWidth / 2 && x < col * game.stage.tileWidth + game.stage.tileWidth) {
                    return false;
                }
            }

            if (phase != 4 || (tile != 8 || dir != 0 && dir != 2) && (tile != 9 || dir != 1 && dir != 3)) {
                // The world-edge check uses facing rather than dir: the sprite stops within 8 px
                // of either end of the stage.
                if (facing == 0 && posX < 8 || facing == 1 && posX > game.stage.tileWidth * game.stage.columns - 8) {
                    return false;
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Projectiles with timeLeft 2 use a 16×16 box. Others use 8×12 when endY is 1 and 12×14
     * otherwise. Frozen actors use a flat 24×8 box near their top. Only the first overlapping
     * actor is tested, with takeHit using 36 or 96. If none is hit, the first finished
     * pickup is reported.
     */
    public final boolean hitsEnemy(SpriteFrame frame) {
        // Worked box: a projectile with endY 1 at (100, 50) tests the rectangle (96, 45, 8, 12).
        // With endY 2 it tests (94, 43, 12, 14).
        boolean result = false;

        int left;
        int top;
        int width;
        int height;

        if (frame.timeLeft == 2) {
            left = frame.startX - 8;
            top = frame.startY - 8;
            width = 16;
            height = 16;
        } else {
            left = frame.startX + (frame.endY == 1 ? -4 : -6);
            top = frame.startY + (frame.endY == 1 ? -5 : -7);
            width = frame.endY == 1 ? 8 : 12;
            height = frame.endY == 1 ? 12 : 14;
        }
        int targetX;
        int targetY;
        int targetW;
        int targetH;

        for (int idx = 0; idx < 20; ++idx) {
            if (game.gameState.actors[idx] != null && game.gameState.actors[idx].getFlags() == 0) {
                if (game.gameState.actors[idx].energy > 252) {
                    // The box is centred on the actor's x, with its top 10 px above posY.
                    targetX = game.gameState.actors[idx].getX() - 12;
                    targetY = game.gameState.actors[idx].posY + 2 - 12;
                    targetW = 24;
                    targetH = 8;
                } else {
                    // The box comes from the four offset getters, used in order as x offset, y
                    // offset, width and height.
                    targetX = game.gameState.actors[idx].getX() + game.gameState.actors[idx].getOffsetUp();
                    targetY = game.gameState.actors[idx].posY + game.gameState.actors[idx].getOffsetDown();
                    targetW = game.gameState.actors[idx].getOffsetLeft();
                    targetH = game.gameState.actors[idx].getOffsetRight();
                }

                if (GameUtils.rectsIntersect(targetX, targetY, targetW, targetH,  left, top, width, height)) {
                    // The projectile's result is whatever takeHit returns for the first
                    // overlapping actor, even if that is false.
                    result = game.gameState.actors[idx].takeHit(frame.endY == 1 ? 36 : 96);
                    break;
                }
            }
        }
        if (!result) {
            // isDone is called on each non-null pickup in slot order until one returns true.
            for (int idx = 0; idx < 20; ++idx) {
                if (game.gameState.pickups[idx] != null && (result = game.gameState.pickups[idx].isDone())) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first actor whose 4×24 strip meets a 4×19 probe at the sprite's side. On the
     * left side the probe is at posX - 8 and the strip at the actor's posX + 6. On the right side
     * the probe is at posX + 4 and the strip at posX - 6. Returns -1 when none does. Actors in
     * state 5 qualify only once stateTimer reaches 18.
     */
    private int findFreeEnemy(int side) {
        int probeX = 0;
        int probeY = posY - 19;
        if (side == 0) {
            probeX = posX - 8;
        } else if (side == 1) {
            probeX = posX + 4;
        }
        int targetX = 0;
        int found = -1;
        for (int idx = 0; idx < 20; ++idx) {
            if (game.gameState.actors[idx] != null
                    && game.gameState.actors[idx].getFlags() == 0
                    && game.gameState.actors[idx].energy >= 252
                    && (game.gameState.actors[idx].state != 5
                    || game.gameState.actors[idx].stateTimer >= 18)
            ) {
                if (side == 0) {
                    targetX = game.gameState.actors[idx].posX + 6;
                } else if (side == 1) {
                    targetX = game.gameState.actors[idx].posX - 6;
                }

                if (GameUtils.rectsIntersect(probeX, probeY, 4, 19, targetX, game.gameState.actors[idx].posY - 24, 4, 24)) {
                    found = idx;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Tests one point, 4 px toward the given side and 16 px above the feet, against the target's
     * 4×24 strip. The target slot must hold an actor, because it is dereferenced without a check.
     */
    private boolean canHitEnemy(int side, int targetIndex) {
        int hitX = 0;
        int hitY = posY - 16;
        int targetX = 0;
        boolean result = false;

        if (side == 0) {
            hitX = posX - 4;
        } else if (side == 1) {
            hitX = posX + 4;
        }

        if (game.gameState.actors[targetIndex].getFlags() == 0
                && game.gameState.actors[targetIndex].energy >= 252)
        {
            if (side == 0) {
                targetX = game.gameState.actors[targetIndex].posX + 6;
            } else if (side == 1) {
                targetX = game.gameState.actors[targetIndex].posX - 6;
            }

            if (GameUtils.pointInRect(hitX, hitY, targetX, game.gameState.actors[targetIndex].posY - 24, 4, 24))
            {
                result = true;
            }
        }
        return result;
    }
    /**
     * Bit 1 means the blink timer is running, bit 2 dashing, and bit 4 holding. Any bit set in
     * mask is cleared. For example, blinking while holding gives 5, and mask 4 turns that into 1.
     */
    public final int getStateMask(int mask) {
        boolean timerActive = false;
        int base;
        if (frameTimer > 0) {
            timerActive = true;
        }
        int state = base = timerActive ? 1 : 0;
        if (dashing) {
            state = base | 2;
        }

        if (holding) {
            state |= 4;
        }

        if (mask != 0) {
            state ^= state & mask;
        }

        return state;
    }

    /**
     * Tiles 1, 7, 41, 51 and 83 count regardless of x. Tile 42 counts only in the right half of
     * its cell, and tile 52 only in the left half. For example, with tileWidth 16, x = 41 lies in
     * the right half of a tile-42 cell (cell start 32, midpoint 40).
     */
    private boolean isSlopeTile(int tile, int x) {
        int tileStart;
        switch (tile) {
            case 1:
            case 7:
            case 41:
            case 51:
            case 83:
                return true;
            case 42:
                tileStart = x / game.stage.tileWidth * game.stage.tileWidth;
                if (x > tileStart + game.stage.tileWidth / 2 && x <= tileStart + game.stage.tileWidth) {
                    return true;
                }
                break;
            case 52:
                tileStart = x / game.stage.tileWidth * game.stage.tileWidth;
                if (x >= tileStart && x < tileStart + game.stage.tileWidth / 2) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }
}
