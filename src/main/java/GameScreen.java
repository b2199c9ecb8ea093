/*
 * Drives one level of play. It loads enemy actors from a level file, then on each frame moves the
 * player's projectiles, updates enemies, collects map items, scores popups and decides whether the
 * level is complete or ready to advance. reset must run first for each level: it clears the slot
 * table and the item and popup pools, then calls loadLevel, which fills the actors array in file
 * order. That array is shared by index with slotActorIds, the push helpers moveActor and
 * findBlockingActor, and the player collision check. Each update rebuilds byte tallies from the
 * actor, item, popup, trail and pickup passes, and the game starts the next stage only when all of
 * them are zero and no bonus time is running. Scores are static, so they carry across levels.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameScreen
{
    SnowCanvas game;
    PlayerSprite player;
    /**
     * Level actors, indexed by their record order in the level file. loadLevel reallocates this
     * array to 20 entries, and update nulls an entry once its actor reports finished.
     */
    Actor[] actors;
    Image[] otherIcons;
    Image[] extraIcons;
    /**
     * Each entry holds an index into actors, or -1 for a free slot. A slot whose actor has become
     * null also counts as free in findFreeSlot, and update resets it to -1.
     */
    int[] slotActorIds = new int[20];
    int effectCount;
    /**
     * Pool of 20 preallocated items the player can collect. Only the first effectCount entries are
     * live, and updateStateEffects keeps the live ones packed at the front.
     */
    ActorState[] effects = new ActorState[20];
    private int trailCount;
    private OptionFlags[] trails = new OptionFlags[20];
    Image[][] tileImages = new Image[30][];
    /**
     * Score and bonus popups share a pool of 40 preallocated objects. The first popupCount entries
     * are live, and addPopup writes the next one at index popupCount.
     */
    private ActorState[] popups = new ActorState[40];
    private int popupCount;
    boolean levelComplete;
    public static int credits;
    /**
     * Running score for the session. addScore is its only writer here, and it keeps bestScore at
     * the highest total seen.
     */
    public static long totalScore;
    public static boolean autoPlay;
    public static boolean nameEntry;
    public char[] nameLetters = new char[] { 'A', 'B', 'C' };
    public byte letterIndex;
    public byte rankIndex;
    public byte entryStep;
    public short entryTimer;
    public static int continues;
    private static long bestScore;
    Task[] pickups = new Task[20];
    private Image[][] spriteSheets = new Image[20][];
    /**
     * Per-frame tallies that are rebuilt at the start of each update. All of them, together with
     * bonusMode, must be zero before the stage can advance.
     */
    private byte activeCount;
    private byte blockedCount;
    private byte effectChanges;
    private byte popupChanges;
    private byte trailChanges;
    private byte pickupCount;
    private boolean gameOverFlag;
    int[] spawnDelays = new int[] { 64, 64, 128 };
    /**
     * Level completion is recognised only while phase is 1; reset returns it to 0.
     */
    public byte phase;
    boolean bonusMode;
    private int bonusTimer;
    /**
     * Gate for updatePickups: while it is zero the pickups array is not counted at all, and reset
     * clears it.
     */
    private byte hasPickups;

    /**
     * The pools are filled once here and reused afterwards, so reset and update only toggle flags
     * instead of allocating.
     */
    public GameScreen(final SnowCanvas game) {
        this.game = game;
        for (int i = 0; i < 20; ++i) {
            this.effects[i] = new ActorState();
            this.trails[i] = new OptionFlags();
        }
        for (int j = 0; j < 40; ++j) {
            this.popups[j] = new ActorState();
        }
    }

    /**
     * Must run before update for each level. It frees every slot, empties the item and popup
     * lists, rebuilds actors through loadLevel, and clears the completion and game-over flags.
     */
    public final void reset() {
        for (int i = 0; i < 20; ++i) {
            this.slotActorIds[i] = -1;
        }
        for (int j = 0; j < 20; ++j) {
            this.pickups[j] = null;
        }
        for (int k = 0; k < 20; ++k) {
            this.spriteSheets[k] = null;
        }
        this.hasPickups = 0;
        for (int l = 0; l < 20; ++l) {
            this.effects[l].active = false;
            this.popups[l].active = false;
        }
        // Live entries are bounded by effectCount and popupCount, so zeroing them here makes both
        // lists start empty.
        this.effectCount = 0;
        this.popupCount = 0;
        this.loadLevel(this.game.level);
        this.levelComplete = false;
        this.phase = 0;
        this.gameOverFlag = false;
        // The icon images are loaded only the first time reset runs and are kept for later levels.
        // otherIcons takes resources Other8 to Other22, and extraIcons takes Other23 to Other26.
        if (this.otherIcons == null) {
            this.otherIcons = new Image[15];
            for (int i = 0; i < 15; ++i) {
                this.otherIcons[i] = GameUtils.loadImage("Other/Other" + (i + 8));
            }
        }
        if (this.extraIcons == null) {
            this.extraIcons = new Image[4];
            for (int i = 0; i < 4; ++i) {
                this.extraIcons[i] = GameUtils.loadImage("Other/Other" + (i + 23));
            }
        }
    }

    /**
     * One game frame, and the order of steps matters. Projectiles move first, then slot actors
     * update, items are collected, popups rise, and actors get contact checks and tick. Only after
     * that are the tallies used to decide completion and stage advance. Finished actors are
     * dropped last, so this frame's checks still see them.
     */
    public final void update() {
        this.player.update();
        boolean hit = false;
        // Each of the player's 20 projectile records uses timeLeft as its state (0 free, 1 flying,
        // 2 bursting) and speedY as a frame counter within that state.
        for (int s = 0; s < 20; ++s) {
            if (player.effects[s].timeLeft != 0) {
                if (player.effects[s].timeLeft == 1) {
                    hit = player.hitsEnemy(player.effects[s]);
                    if (!hit) {
                        // Probes 5 pixels below and 5 pixels above the projectile. Tile 1 stops it
                        // only when the probe lands in the top 5 pixels of that row; tile 3 stops
                        // it anywhere. Example with tileHeight 16 and startY 30: the lower probe
                        // is at 35, row 2 starts at 32, and 35 lies between 32 and 37, so a tile 1
                        // there is a hit. A nonzero tile below that differs from the tile above
                        // also counts as a hit.
                        final int belowCol = player.effects[s].startX / player.game.stage.tileWidth;
                        final int belowRow = (player.effects[s].startY + 5) / player.game.stage.tileHeight;
                        final int tileBelow = player.game.stage.getTile(belowCol, belowRow);
                        if ((tileBelow == 1 && player.effects[s].startY + 5 > belowRow * player.game.stage.tileHeight && player.effects[s].startY + 5 < belowRow * player.game.stage.tileHeight + 5) || tileBelow == 3) {
                            hit = true;
                        }
                        final int aboveCol = player.effects[s].startX / player.game.stage.tileWidth;
                        final int aboveRow = (player.effects[s].startY - 5) / player.game.stage.tileHeight;
                        final int tileAbove = player.game.stage.getTile(aboveCol, aboveRow);
                        if ((tileAbove == 1 && player.effects[s].startY - 5 > aboveRow * player.game.stage.tileHeight && player.effects[s].startY - 5 < aboveRow * player.game.stage.tileHeight + 5) || tileAbove == 3) {
                            hit = true;
                        }
                        if (tileBelow != 0 && tileBelow != tileAbove) {
                            hit = true;
                        }
                    }
                    if (!hit) {
                        // Tiles 4 and 5 are half-blocked cells. A projectile moving left (endX 0)
                        // stops in the left half of a tile 4, and one moving right (endX 1) stops
                        // in the right half of a tile 5.
                        final int col = player.effects[s].startX / player.game.stage.tileWidth;
                        final int row = player.effects[s].startY / player.game.stage.tileHeight;
                        final int tile = player.game.stage.getTile(col, row);
                        if (player.effects[s].endX == 0 && tile == 4 && player.effects[s].startX < col * player.game.stage.tileWidth + player.game.stage.tileWidth / 2) {
                            hit = true;
                        }
                        else if (player.effects[s].endX == 1 && tile == 5 && player.effects[s].startX > col * player.game.stage.tileWidth + player.game.stage.tileWidth / 2) {
                            hit = true;
                        }
                    }
                    // Switching to state 2 with the counter at 0 starts the burst; the increment
                    // at the end of this loop makes the counter 1 on this same frame.
                    if (hit) {
                        player.effects[s].timeLeft = 2;
                        player.effects[s].speedY = 0;
                    }
                }
                if (player.effects[s].timeLeft == 1) {
                    // Each step comes from row speedY of the stand table when speedX is 1, and of
                    // the crouch table otherwise. Column 0 is the horizontal step, negated for
                    // leftward flight, and column 1 is the vertical step. The tables need rows for
                    // counter values 0 to 31, because flight ends only after a move has been made
                    // at 31.
                    final byte stepX = (player.effects[s].speedX != 1) ? player.crouchSequences[player.effects[s].speedY][0] : player.standSequences[player.effects[s].speedY][0];
                    final byte stepY = (player.effects[s].speedX != 1) ? player.crouchSequences[player.effects[s].speedY][1] : player.standSequences[player.effects[s].speedY][1];
                    player.effects[s].startX += ((player.effects[s].endX == 0) ? (-stepX) : stepX);
                    player.effects[s].startY += stepY;
                }
                // A burst clears the whole record once its counter reaches 6, which returns the
                // slot to the free state.
                if (player.effects[s].timeLeft == 2 && player.effects[s].speedY >= 6) {
                    final SpriteFrame spent = player.effects[s];
                    spent.startX = 0;
                    spent.startY = 0;
                    spent.endX = 0;
                    spent.endY = 0;
                    spent.speedX = 0;
                    spent.speedY = 0;
                    spent.timeLeft = 0;
                }
                // A projectile still flying at counter 31 bursts on its own. The counter is set to
                // -1 so that the increment below starts the burst at 0, and hitsEnemy gets one
                // last check at that point.
                if (player.effects[s].timeLeft == 1 && player.effects[s].speedY >= 31) {
                    player.effects[s].timeLeft = 2;
                    player.effects[s].speedY = -1;
                    player.hitsEnemy(player.effects[s]);
                }
                ++player.effects[s].speedY;
            }
        }
        this.activeCount = 0;
        this.blockedCount = 0;
        this.effectChanges = 0;
        this.popupChanges = 0;
        this.trailChanges = 0;
        this.pickupCount = 0;
        // Slot actors with flag bit 0x4 are skipped and not counted. An index whose actor is gone
        // frees its slot here.
        for (int slot = 0; slot < 20; ++slot) {
            if (this.slotActorIds[slot] != -1) {
                if (this.actors[this.slotActorIds[slot]] == null) {
                    this.slotActorIds[slot] = -1;
                }
                else {
                    if ((this.actors[this.slotActorIds[slot]].getFlags() & 0x4) == 0x4) {
                        continue;
                    }
                    this.actors[this.slotActorIds[slot]].updateState();
                    ++this.activeCount;
                }
            }
        }
        for (int idx = 0; idx < this.effectCount; ++idx) {
            final ActorState item = this.effects[idx];
            // An item marked visible is ignored while the player has a queued state. The player
            // box is 16 by 19 with its bottom edge at posY; the item box is 16 by 16, centred on
            // the item.
            if (item.visible && this.player.queuedState != 0) {
                continue;
            }
            if (GameUtils.rectsIntersect(this.player.posX - 8, this.player.posY - 19, 16, 19, item.posX - 8, item.posY - 8, 16, 16)) {
                // Kinds below 10 award the popup of the same kind, kinds 10 to 14 are power-ups,
                // and kind 15 awards popup 20. The item is deactivated in every case and removed
                // later by updateStateEffects.
                if (item.kind < 10) {
                    this.addPopup(item.kind, item.posX, item.posY);
                }
                else if (item.kind < 15) {
                    switch (item.kind - 10) {
                        case 0: {
                            // Kinds 10, 11 and 12 apply their effect only while the player is not
                            // airborne; otherwise they turn into popup 19, worth 1000 points.
                            if (!this.player.airborne) {
                                this.player.airborne = true;
                                break;
                            }
                            this.addPopup(19, item.posX, item.posY);
                            break;
                        }
                        case 1: {
                            if (!this.player.airborne) {
                                this.player.slowMode = true;
                                break;
                            }
                            this.addPopup(19, item.posX, item.posY);
                            break;
                        }
                        case 2: {
                            if (!this.player.airborne) {
                                this.player.fastMode = true;
                                break;
                            }
                            this.addPopup(19, item.posX, item.posY);
                            break;
                        }
                        case 3: {
                            // The modes array starts as 0,1,2,3. Each draw takes a random unused
                            // entry and then moves the last unused one into its place. As a
                            // result, the kind-8 actors get distinct modes, with no repeats, for
                            // the first four of them; every fifth draw starts over on four entries.
                            final byte[] modes = new byte[4];
                            modes[1] = 1;
                            modes[2] = 2;
                            modes[3] = 3;
                            int assigned = 0;
                            for (int slot = 0; slot < 20; ++slot) {
                                if (this.actors[slot] != null && this.actors[slot].kind == 8) {
                                    final int nextRandom = GameUtils.nextRandom(4 - assigned % 4);
                                    this.actors[slot].mode = modes[nextRandom];
                                    modes[nextRandom] = modes[3 - assigned % 4];
                                    this.actors[slot].stuck = true;
                                    ++assigned;
                                }
                            }
                            // Bonus time starts counting from 0 and is checked at the end of this
                            // same update.
                            this.bonusMode = true;
                            this.bonusTimer = 0;
                            break;
                        }
                        // A dash restarts both the dash timer and the player's frame timer.
                        case 4: {
                            this.player.dashing = true;
                            this.player.dashTimer = 0;
                            if (this.player.frameTimer != 0) {
                                this.player.frameTimer = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                else if (item.kind == 15) {
                    this.addPopup(20, item.posX, item.posY);
                }
                item.active = false;
            }
        }
        for (int idx = 0; idx < this.popupCount; ++idx) {
            final ActorState popup = this.popups[idx];
            // Score popups and popup 19 rise one pixel on every second frame, when the timer is
            // odd. Other kinds stay in place while their timer runs.
            if ((popup.kind < 10 || popup.kind == 19) && popup.timer % 2 == 1) {
                --popup.posY;
            }
            ++popup.timer;
        }
        for (int slot = 0; slot < 20; ++slot) {
            if (this.actors[slot] != null) {
                this.actors[slot].checkPlayerContact();
            }
        }
        int hiddenFound = 0;
        byte actorIndex = 0;
        // In bonus mode only kind-8 actors and actors whose counter is 4 tick, and their results
        // are not added to blockedCount. Otherwise every tick result is summed there.
        for (int slot = 0; slot < 20; ++slot) {
            if (this.actors[slot] != null && (this.actors[slot].getFlags() & 0x1) != 0x1) {
                if (this.bonusMode) {
                    if (this.actors[slot].kind == 8 || this.actors[slot].counter == 4) {
                        this.actors[slot].tick();
                    }
                }
                else {
                    this.blockedCount += this.actors[slot].tick();
                    // The slot is read again after tick before its fields are used. The last
                    // visible kind-9 actor found is the one remembered.
                    if (this.actors[slot] != null && this.actors[slot].kind == 9 && this.actors[slot].visible) {
                        actorIndex = (byte)slot;
                        hiddenFound = 1;
                    }
                }
            }
        }
        // A visible kind-9 actor is hidden once nothing else is blocking. If something is
        // blocking, blockedCount is forced to -120, which keeps it nonzero, so the level cannot
        // complete or advance on this frame.
        if (hiddenFound != 0) {
            if (this.blockedCount == 0) {
                this.actors[actorIndex].visible = false;
            }
            else {
                this.blockedCount = -120;
            }
        }
        // effectChanges starts at 0, so it equals the return value: -1 while a kind-20 item is
        // active, otherwise the number of live items.
        this.effectChanges += this.updateStateEffects(this.blockedCount);
        if (this.effectChanges == -1 && !this.gameOverFlag) {
            this.gameOverFlag = true;
        }
        this.popupChanges += this.updatePopups();
        // Completion needs no counted slot actors, no blocking, phase 1 and no bonus time. It also
        // needs gameOverFlag to be unset, meaning the item pass has never returned -1 since reset.
        if (this.activeCount == 0 && this.blockedCount == 0 && !this.levelComplete && !this.gameOverFlag && this.phase == 1 && !this.bonusMode) {
            this.levelComplete = true;
        }
        this.trailChanges += this.updateTrails();
        this.pickupCount += this.updatePickups();
        // Multiples of 10 are handled here instead of through the normal advance. Level 50 wraps
        // to 0 and shows the end screen, and levels 30 and 40 reload through the game. Levels 10
        // and 20 take neither branch, so startStage is not reached from them.
        if (this.game.level != 0 && this.game.level % 10 == 0) {
            if (this.game.level == 50) {
                this.game.level = 0;
                this.game.showEndScreen();
            }
            else if (this.game.level == 30) {
                this.game.loadLevel();
            }
            else if (this.game.level == 40) {
                this.game.loadLevel();
            }
            else if (this.game.level == 50) {
                this.game.loadLevel();
            }
        }
        else if (this.activeCount == 0 && this.blockedCount == 0 && this.effectChanges == 0 && this.popupChanges == 0 && this.pickupCount == 0 && this.trailChanges == 0 && !this.bonusMode) {
            if (this.player.dashing) {
                if (this.player.dashTimer < 348) {
                    this.player.dashTimer = 348;
                }
            }
            else if (this.player.phase != 3 && (!GameScreen.nameEntry || GameScreen.autoPlay)) {
                this.game.startStage();
            }
        }
        if (this.bonusMode) {
            // When the bonus time runs out, every kind-8 actor that is still stuck is knocked
            // away before bonus mode ends.
            if (this.bonusTimer > 405) {
                for (int slot = 0; slot < 20; ++slot) {
                    if (this.actors[slot] != null && this.actors[slot].kind == 8 && this.actors[slot].counter != 4 && this.actors[slot].stuck) {
                        this.actors[slot].knockAway(0, 0);
                    }
                }
                this.bonusMode = false;
            }
            else {
                // Bonus time also ends early as soon as this scan finds no kind-8 actor that is
                // still stuck and whose counter is not 4.
                int slot;
                for (slot = 0; slot < 20 && (this.actors[slot] == null || this.actors[slot].kind != 8 || this.actors[slot].counter == 4 || !this.actors[slot].stuck); ++slot) {}
                if (slot == 20) {
                    this.bonusMode = false;
                }
            }
            // Because the check above is against 405, bonus time lasts 406 increments after the
            // frame on which the item was collected.
            ++this.bonusTimer;
        }
        for (int slot = 0; slot < 20; ++slot) {
            if (this.actors[slot] != null && this.actors[slot].finished) {
                this.actors[slot] = null;
            }
        }
        // Until maxSpeed is set, it latches the first nonzero speedLevel seen while globalTimer is
        // 0; a latch at speedLevel 0 leaves it still waiting. While waiting past speedLevel 7, the
        // global timer advances by 4 each frame. loadLevelAssets sets both back to 0.
        if (Actor.maxSpeed == 0) {
            if (Actor.speedLevel > 7) {
                Actor.globalTimer += 4;
            }
            if (Actor.globalTimer == 0) {
                Actor.maxSpeed = Actor.speedLevel;
            }
        }
        ++Actor.speedLevel;
    }

    /**
     * Prepares the start of a level: it resets the player, the speed counters and the game tick.
     * The level banner and the ten digit images are loaded only on first use.
     */
    public final void loadLevelAssets() {
        this.player.resetLevelStart();
        Actor.speedLevel = Actor.maxSpeed = 0;
        this.game.tick = 0;
        if (this.game.levelBanner == null) {
            this.game.levelBanner = GameUtils.loadImage("Menu/ChangLevel");
        }
        if (this.game.digitImages == null) {
            this.game.digitImages = new Image[10];
            for (int i = 0; i < 10; ++i) {
                this.game.digitImages[i] = GameUtils.loadImage("Num/Pink_" + i);
            }
        }
    }

    /**
     * Tries to move actor index one step in direction (0 left, 1 right). It returns 1 when blocked
     * by the map edge, a blocking tile, or an overlapping actor in a state that does not yield. It
     * returns 2 when it pushes or waits behind an overlapping actor, which pauses the mover, and 0
     * when the way is clear.
     */
    public final int moveActor(final int index, final int direction, final boolean flag) {
        // The edge test uses the actor's own moveDir, not the direction argument. Moving left is
        // refused within 8 pixels of x 0, and moving right within 8 pixels of the map's pixel
        // width.
        if ((actors[index].moveDir == 0 && actors[index].getX() - 8 < 0) || (actors[index].moveDir == 1 && actors[index].getX() + 8 > game.stage.columns * game.stage.tileWidth)) {
            return 1;
        }
        // The probe point is 6 pixels ahead of the actor and 7 pixels above its feet. Example with
        // tileWidth 16: an actor at x 40 moving left probes x 34, which falls in column 2.
        final int col = (actors[index].getX() + ((direction == 0) ? -6 : 6)) / game.stage.tileWidth;
        final int row = (actors[index].getY() - 7) / game.stage.tileHeight;
        if (isTileBlocked(game.stage.getTile(col, row), actors[index].getX() + ((direction == 0) ? -6 : 6))) {
            return 1;
        }
        final int left = actors[index].getX() - (Actor.getWidth() >> 1);
        final int top = actors[index].getY() - Actor.getHeight();
        // Only actors with flags 0 and energy of at least 252 can obstruct. An overlapping actor
        // behind the mover is ignored and the scan continues; the first overlapping actor ahead
        // decides the result.
        for (int i = 0; i < 20; ++i) {
            if (actors[i] != null && actors[i].getFlags() == 0 && actors[i].energy >= 252 && i != index) {
                final int otherLeft = actors[i].getX() - (Actor.getWidth() >> 1);
                final int otherTop = actors[i].getY() - Actor.getHeight();
                if (GameUtils.rectsIntersect(left, top, Actor.getWidth(), Actor.getHeight(), otherLeft, otherTop, Actor.getWidth(), Actor.getHeight())) {
                    // Moving left onto an actor at rest (state 0) sets it to state 2, and an actor
                    // in state 3 or 4 is reset to 0. An actor already in state 1 or 2 is left as
                    // it is. In all three cases the mover pauses; any other state blocks.
                    if (direction == 0 && otherLeft < left) {
                        if (actors[i].state == 0) {
                            actors[i].setState(2);
                            actors[index].paused = true;
                            return 2;
                        }
                        if (actors[i].state == 3 || actors[i].state == 4) {
                            actors[i].setState(0);
                            actors[index].paused = true;
                            return 2;
                        }
                        if (actors[i].state == 1 || actors[i].state == 2) {
                            actors[index].paused = true;
                            return 2;
                        }
                        return 1;
                    }
                    else if (direction == 1 && otherLeft > left) {
                        if (actors[i].state == 0) {
                            actors[i].setState(4);
                            actors[index].paused = true;
                            return 2;
                        }
                        if (actors[i].state == 1 || actors[i].state == 2) {
                            actors[i].setState(0);
                            actors[index].paused = true;
                            return 2;
                        }
                        if (actors[i].state == 3 || actors[i].state == 4) {
                            actors[index].paused = true;
                            return 2;
                        }
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Uses the same probe and push rules as moveActor but returns the index of the actor that was
     * pushed or waited on. It returns -1 both for a blocking tile and for a clear path, and it has
     * no map-edge test.
     */
    public final int findBlockingActor(final int index, final int direction, final boolean flag) {
        final int col = (actors[index].getX() + ((direction == 0) ? -6 : 6)) / game.stage.tileWidth;
        final int row = (actors[index].getY() - 7) / game.stage.tileHeight;
        if (isTileBlocked(game.stage.getTile(col, row), actors[index].getX() + ((direction == 0) ? -6 : 6))) {
            return -1;
        }
        final int left = actors[index].getX() - (Actor.getWidth() >> 1);
        final int top = actors[index].getY() - Actor.getHeight();
        for (int i = 0; i < 20; ++i) {
            if (actors[i] != null && actors[i].getFlags() == 0 && actors[i].energy >= 252 && i != index) {
                final int otherLeft = actors[i].getX() - (Actor.getWidth() >> 1);
                final int otherTop = actors[i].getY() - Actor.getHeight();
                if (GameUtils.rectsIntersect(left, top, Actor.getWidth(), Actor.getHeight(), otherLeft, otherTop, Actor.getWidth(), Actor.getHeight())) {
                    if (direction == 0 && otherLeft < left) {
                        if (actors[i].state == 0) {
                            actors[i].setState(2);
                            actors[index].paused = true;
                            return i;
                        }
                        if (actors[i].state == 3 || actors[i].state == 4) {
                            actors[i].setState(0);
                            actors[index].paused = true;
                            return i;
                        }
                        if (actors[i].state == 1 || actors[i].state == 2) {
                            actors[index].paused = true;
                            return i;
                        }
                        return -1;
                    }
                    else if (direction == 1 && otherLeft > left) {
                        if (actors[i].state == 0) {
                            actors[i].setState(4);
                            actors[index].paused = true;
                            return i;
                        }
                        if (actors[i].state == 1 || actors[i].state == 2) {
                            actors[i].setState(0);
                            actors[index].paused = true;
                            return i;
                        }
                        if (actors[i].state == 3 || actors[i].state == 4) {
                            actors[index].paused = true;
                            return i;
                        }
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks the player's 16 by 19 box against each active actor's 12-pixel-wide box. An actor to
     * the right of the player is set to state 4, and one to the left is set to state 2. If the
     * player's facing is 0 with the actor on the right, or 1 with it on the left, the method
     * returns false at once and later actors are not checked. An actor with the same left edge
     * changes no state but still counts as touching.
     */
    public final boolean handlePlayerCollision() {
        final int left = this.player.posX - 8;
        final int top = this.player.posY - 19;
        final int width = 16;
        final int height = 19;
        boolean touching = false;
        for (int i = 0; i < 20; ++i) {
            if (this.actors[i] != null && this.actors[i].getFlags() == 0 && this.actors[i].energy >= 252) {
                int actorLeft = this.actors[i].getX() - 6;
                int actorTop = this.actors[i].getY() - Actor.getHeight();
                final int actorWidth = 12;
                final int actorHeight = Actor.getHeight();
                if (GameUtils.rectsIntersect(left, top, width, height, actorLeft, actorTop, actorWidth, actorHeight)) {
                    if (left < actorLeft) {
                        this.actors[i].setState(4);
                        if (this.player.facing == 0) {
                            return false;
                        }
                    }
                    else if (actorLeft < left) {
                        this.actors[i].setState(2);
                        if (this.player.facing == 1) {
                            return false;
                        }
                    }
                    touching = true;
                }
            }
        }
        return touching;
    }

    /**
     * A slot counts as free when it holds -1 or points at an actor that has since been removed.
     * The method returns -1 when all 20 slots are taken.
     */
    public final int findFreeSlot() {
        for (int i = 0; i < 20; ++i) {
            if (this.slotActorIds[i] == -1 || this.actors[this.slotActorIds[i]] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With no free slot the call does nothing, so the actor is not spawned. Otherwise the actor
     * spawns with the player's facing and is recorded in the slot, which makes update call its
     * updateState each frame.
     */
    public final void spawnActor(final int index, final int speedOffset) {
        final int freeSlot = this.findFreeSlot();
        if (freeSlot == -1) {
            return;
        }
        this.actors[index].spawn(this.player.facing);
        this.slotActorIds[freeSlot] = index;
        this.actors[index].speedOffset = speedOffset;
        this.actors[index].eatCount = 1;
    }

    // Drops expired effects and compacts the list; returns -1 while a kind-20 effect is still active.
    private int updateStateEffects(final int blocked) {
        int removed = 0;
        boolean kind20Active = false;
        // Kind-14 items are cleared while nothing is blocking. An item expires when it is inactive
        // or once its timer passes 406.
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.effects[i].kind == 14 && this.effects[i].active && blocked == 0) {
                this.effects[i].active = false;
            }
            if (this.effects[i].kind == 20 && this.effects[i].active) {
                kind20Active = true;
            }
            if (this.effects[i].active && this.effects[i].timer <= 406) {
                continue;
            }
            this.effects[i].active = false;
            ++removed;
            // After the first dead entry, the inner loop swaps each later live entry forward to
            // index i and counts each dead one, so live items end up packed at the front. Example
            // with four entries live, dead, live, dead: i is 1, j 2 is swapped to 1, j 3 is dead,
            // and effectCount becomes 4 - 2 = 2.
            if (i == this.effectCount - 1) {
                --this.effectCount;
                return kind20Active ? -1 : this.effectCount;
            }
            for (int j = i + 1; j < this.effectCount; ++j) {
                if (this.effects[j].kind == 14 && this.effects[j].active && blocked == 0) {
                    this.effects[j].active = false;
                }
                if (this.effects[j].kind == 20 && this.effects[j].active) {
                    kind20Active = true;
                }
                if (this.effects[j].active && this.effects[j].timer <= 406) {
                    final ActorState swapped = this.effects[i];
                    this.effects[i] = this.effects[j];
                    this.effects[j] = swapped;
                    ++i;
                }
                else {
                    this.effects[j].active = false;
                    ++removed;
                }
            }
            this.effectCount -= removed;
            return kind20Active ? -1 : this.effectCount;
        }
        return kind20Active ? -1 : this.effectCount;
    }

    /**
     * Static, so the score can be added without a screen instance; bestScore only ever rises.
     */
    public static void addScore(final int points) {
        GameScreen.totalScore += points;
        if (GameScreen.totalScore > GameScreen.bestScore) {
            GameScreen.bestScore = GameScreen.totalScore;
        }
    }

    /**
     * Awards points by kind, then appends a popup at index popupCount of the 40-entry pool. Kinds
     * 0 to 9 give 100, 200, 300, 400, 600, 800, 1000, 1200, 1500 and 2000 points. Kind 10 gives
     * 500, kind 19 gives 1000 and kind 20 gives 10000. Other kinds give no points but still get a
     * popup.
     */
    public final void addPopup(final int kind, final int x, final int y) {
        switch (kind) {
            case 0: {
                addScore(100);
                break;
            }
            case 1: {
                addScore(200);
                break;
            }
            case 2: {
                addScore(300);
                break;
            }
            case 3: {
                addScore(400);
                break;
            }
            case 4: {
                addScore(600);
                break;
            }
            case 5: {
                addScore(800);
                break;
            }
            case 6: {
                addScore(1000);
                break;
            }
            case 7: {
                addScore(1200);
                break;
            }
            case 8: {
                addScore(1500);
                break;
            }
            case 9: {
                addScore(2000);
                break;
            }
            case 10: {
                addScore(500);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                // Kinds 11 to 18 give 1000 points per step: 11 gives 1000, 14 gives 4000 and 18
                // gives 8000.
                addScore((kind - 11 + 1) * 1000);
                break;
            }
            case 19: {
                addScore(1000);
                break;
            }
            case 20: {
                addScore(10000);
                break;
            }
        }
        this.popups[this.popupCount].kind = (byte)kind;
        this.popups[this.popupCount].posX = (short)x;
        this.popups[this.popupCount].posY = (short)y;
        this.popups[this.popupCount].timer = 0;
        this.popups[this.popupCount].active = true;
        ++this.popupCount;
    }

    // Drops expired popups and compacts the list; returns the remaining count.
    private int updatePopups() {
        int removed = 0;
        for (int i = 0; i < this.popupCount; ++i) {
            // Kinds below 10 and kind 19 stay live while the timer is at most 68. Kinds 10 to 18
            // stay live up to 156, and kind 20 up to 87. Kinds above 20 never expire by time.
            // Compaction works as in updateStateEffects.
            if (this.popups[i].active && (this.popups[i].kind >= 10 || this.popups[i].timer <= 68) && (this.popups[i].kind >= 19 || this.popups[i].timer <= 156) && (this.popups[i].kind != 19 || this.popups[i].timer <= 68) && (this.popups[i].kind != 20 || this.popups[i].timer <= 87)) {
                continue;
            }
            this.popups[i].active = false;
            ++removed;
            if (i == this.popupCount - 1) {
                --this.popupCount;
                return this.popupCount;
            }
            for (int j = i + 1; j < this.popupCount; ++j) {
                if (this.popups[j].active && (this.popups[j].kind >= 10 || this.popups[j].timer <= 68) && (this.popups[j].kind >= 19 || this.popups[j].timer <= 156) && (this.popups[j].kind != 19 || this.popups[j].timer <= 68) && (this.popups[j].kind != 20 || this.popups[j].timer <= 87)) {
                    final ActorState swapped = this.popups[i];
                    this.popups[i] = this.popups[j];
                    this.popups[j] = swapped;
                    ++i;
                }
                else {
                    this.popups[j].active = false;
                    ++removed;
                }
            }
            this.popupCount -= removed;
            return this.popupCount;
        }
        return this.popupCount;
    }

    // Once the level is complete every trail is disabled and the count drops to zero.
    private int updateTrails() {
        // Returns 0 in every path: 0 before completion, and 0 after completion too, once all
        // trails are disabled and trailCount has dropped to 0.
        if (!this.levelComplete) {
            return 0;
        }
        int removed = 0;
        for (int i = 0; i < this.trailCount; ++i) {
            this.trails[i].enabled = false;
            ++removed;
            if (i == this.trailCount - 1) {
                --this.trailCount;
                return this.trailCount;
            }
            for (int j = i + 1; j < this.trailCount; ++j) {
                this.trails[j].enabled = false;
                ++removed;
            }
            this.trailCount -= removed;
            return this.trailCount;
        }
        return this.trailCount;
    }

    private int updatePickups() {
        int count = 0;
        // Counts the non-null pickup entries on each frame, but only while hasPickups is nonzero.
        if (this.hasPickups != 0) {
            for (int i = 0; i < 20; ++i) {
                if (this.pickups[i] != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    public final boolean isTileBlocked(final int tile, final int x) {
        // Tiles 2, 3 and 7 are solid. Tiles 4 and 41 to 49 block only strictly inside the left
        // half of the cell, and tiles 5 and 51 to 59 only strictly past the cell's midpoint.
        // Example with tileWidth 16: x 37 is blocked by a tile 4 (range 33 to 39), x 44 by a tile
        // 5 (range 41 to 47), and x 32 or x 40 by neither.
        if (tile == 3 || tile == 2 || tile == 7) {
            return true;
        }
        if (tile == 4 || (tile > 40 && tile < 50)) {
            final int cellLeft = x / this.game.stage.tileWidth * this.game.stage.tileWidth;
            if (x > cellLeft && x < cellLeft + this.game.stage.tileWidth / 2) {
                return true;
            }
        }
        else if (tile == 5 || (tile > 50 && tile < 60)) {
            final int halfStart = x / this.game.stage.tileWidth * this.game.stage.tileWidth + this.game.stage.tileWidth / 2;
            if (x > halfStart && x < halfStart + this.game.stage.tileWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds actors from the resource /DataMap/<levelNumber>.kmd. It returns 1 when the resource
     * is missing, before actors is reallocated, so the array keeps its cleared entries or stays
     * null on a first load. It returns 2 when the file is empty, and 0 after a successful read and
     * also after an IOException. reset does not look at the result.
     */
    private int loadLevel(final int levelNumber) {
        if (this.actors != null) {
            for (int i = 0; i < 20; ++i) {
                this.actors[i] = null;
            }
        }
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/DataMap/" + levelNumber + ".kmd");
        if (resourceAsStream == null) {
            return 1;
        }
        try {
            // The whole file of available() bytes is read, as TileMap.loadMap reads the map.
            final int available = resourceAsStream.available();
            if (available == 0) {
                resourceAsStream.close();
                return 2;
            }
            final byte[] data = TileMap.readFully(resourceAsStream, available);
            final int[] cursor = { 0 };
            // Header: the first byte is the actor count, and the next three bytes are read and
            // skipped.
            final byte actorCount = TileMap.readByte(data, cursor);
            TileMap.readByte(data, cursor);
            TileMap.readByte(data, cursor);
            TileMap.readByte(data, cursor);
            if (this.actors != null) {
                for (int j = 0; j < 20; ++j) {
                    this.actors[j] = null;
                }
            }
            this.actors = new Actor[20];
            for (int k = 0; k < actorCount; ++k) {
                // Each record holds x and y as shorts, then a type byte, two skipped bytes and a
                // variant byte. The record index k is both the slot in actors and the id passed to
                // the constructor.
                final short x = TileMap.readShort(data, cursor);
                final short y = TileMap.readShort(data, cursor);
                final byte type = TileMap.readByte(data, cursor);
                TileMap.readByte(data, cursor);
                TileMap.readByte(data, cursor);
                final byte variant = TileMap.readByte(data, cursor);
                if (this.actors[k] != null) {
                    this.actors[k] = null;
                }
                // Each type from 0 to 9 builds a RedMon that receives its type.
                switch (type) {
                    case 0: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 1: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 2: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 3: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 4: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 5: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 6: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 7: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 8: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                    case 9: {
                        this.actors[k] = new RedMon(this.game, type, k);
                        break;
                    }
                }
                this.actors[k].place(x, y, variant);
            }
            return 0;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
