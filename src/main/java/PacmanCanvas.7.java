import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so every instance of this canvas shares one game.
 */
public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static String    statusText;
    public static int[]     highScores;
    public static int       delay;
    public static long      frameTime;
    public static long      elapsedTime2;
    private static long     lastInputTime;
    private static boolean  paused;
    private static long     keysMaskSaved;
    private static long     currentTime;
    private static long     baseTime;
    public static Random    random;
    public static short     currentSound;
    private static final short[] SIN_TABLE;
    public static pacmanparty  game;
    public static SpriteSheet[] sprites;
    public static int       phase;
    public static int       gameMode;
    public static int       bonusCount2;
    public static int       levelWidth;
    public static short[]   frameData;
    public static int       effectCount;
    public static int       activeCount;
    public static byte[]    mapData;
    public static int       pelletCount;
    public static int       columnCount;
    public static int       columnOffset;
    public static boolean   isFiring;
    public static short     bonusValue;
    public static int       currentMap;
    public static int       bonusScore;
    public static int       offsetY2;
    public static int       playerFrame;
    public static int       centerX;
    public static int       centerY;
    public static int       cameraX;
    public static int       cameraY;
    public static int       anchorX;
    public static int       anchorY;
    public static int       readPos;
    public static int       dataPos;
    public static int[]     blockedCounts;
    public static Actor[]   actors;
    public static int       actionCount;
    public static int[]     actionTypes;
    public static Actor[]   actionTargets;
    public static int[]     actionArgs;
    public static int[]     cycleDurations;
    public static int       queueCount;
    public static Actor[]   houseFlags;
    public static int[][]   queueLanes;
    public static int[]     cycleIndex;
    public static Actor[]   groupPieces;
    public static int[]     cycleHist;
    public static int       anchorX2;
    public static int       anchorY2;
    public static int       actorRange;
    public static int[]     actorMasks;
    public static Actor[]   routeNodes;
    public static int[]     actorX;
    public static int       mergeCount;
    public static int       edgeCount;
    public static int       missCount;
    public static int       comboCount;
    public static int       labelY;
    public static int       labelX;
    public static int       bestScore;
    public static int       choiceIndex;
    public static int       choiceCount;
    public static int       phaseType;
    public static boolean   menuDirty;
    public static boolean   pauseDirty;
    public static Actor     pacmanSprite;
    public static int       idleTicks2;
    public static int       menuOffset;
    public static int       itemCount;
    public static int       menuY;
    public static int       idleTicks;
    public static int       shotCount;
    public static int       choicesLeft;
    public static int       choicesMade;
    public static int       countdown;
    public static byte      cycleMode;
    public static boolean   isMultiplayer;
    public static int       deathAnim;
    public static int       playerState;
    public static long      startNanos;
    public static int       gameState;
    public static int       slotCount;
    public static int[]     slotIds;
    public static int[]     slotParams;
    public static boolean[] cycleDone;
    public static Actor[]   chaseSprites;
    public static Actor[]   eyeSprites;
    public static int       difficulty;
    public static long      elapsedNanos;
    public static long      delayTimer;
    public static boolean   gameOverFlag;
    public static long      introTimer;
    public static Actor     introSprite;
    public static int       progressWidth;
    public static Image     backBuffer;
    public static Graphics  buffer;
    public static int       livesLeft;
    public static int       fillStep;
    public static int       choiceA;
    public static int       choiceB;
    public static int       choiceC;
    public static int       focusChoice;
    public static boolean   levelCompleteFlag;
    public static int       bonusIndex;
    public static int[]     previousCounts;
    public static int[]     orderArray;
    public static int[]     colorSlots;
    public static final int[] charTable;


    /**
     * Rebuilds the contest queue from cycleIndex. Each lane whose value is 1 gets its own entry
     * ending in -1. All lanes at 2 or more share one entry, headed by the best-placed of them.
     * Each lane lands in at most one entry, so there are never more than three.
     */
    private static void buildTargetList() {
        queueCount = 0;

        int lane;
        for (lane = 0; lane < 3; ++lane) {
            if (cycleIndex[lane] == 1) {
                houseFlags[queueCount] = groupPieces[lane];
                queueLanes[queueCount][0] = lane;
                queueLanes[queueCount][1] = -1;
                ++queueCount;
            }
        }

        int index;
        // Rank of each player by its place in the order
        for (lane = 0; lane < 3; ++lane) {
            // Inverts orderArray from place-to-player into player-to-place. For example, {2,0,1}
            // gives cycleDurations[2]=0, [0]=1 and [1]=2. This needs orderArray to hold 0, 1 and 2
            // once each, or some ranks keep old values.
            index = orderArray[lane];
            cycleDurations[index] = lane;
        }

        // 3 is one past the last place and means no lane reached 2.
        index = 3;

        int count;
        for (lane = 0; lane < 3; ++lane) {
            if (cycleIndex[lane] >= 2 && cycleDurations[lane] < index) {
                index = cycleDurations[lane];
            }
        }

        if (index != 3) {
            lane = orderArray[index];
            count = 0;
            // The shared entry takes the piece of its best-placed lane.
            houseFlags[queueCount] = groupPieces[lane];
            int[] lanes = queueLanes[queueCount];
            lanes[count++] = lane;

            for (index = 0; index < 3; ++index) {
                if (index != lane && cycleIndex[index] >= 2) {
                    queueLanes[queueCount][count++] = index;
                }
            }

            // Lists shorter than three end in -1. Readers stop at 3 slots or at the first -1.
            if (count < 3) {
                queueLanes[queueCount][count] = -1;
            }

            ++queueCount;
        }

    }

    /**
     * No bounds check here. planMoves adds at most one action per queue entry, so the arrays need
     * room for three.
     */
    private static void addAction(int type, Actor target, int arg) {
        actionTypes[actionCount] = type;
        actionTargets[actionCount] = target;
        actionArgs[actionCount] = arg;
        ++actionCount;
    }

    /**
     * Settles each queued piece. An unowned piece may be attacked by its first lane. An owned
     * piece is either kept, with fees paid to the owner, or passed to a better-placed lane.
     * Ownership changes and upgrades are only queued here and happen later in runAction.
     */
    private static void planMoves() {
        buildTargetList();
        actionCount = 0;

        for (int entry = 0; entry < queueCount; ++entry) {
            int receiver = -1;
            Actor piece = houseFlags[entry];
            int owner = piece.getOwner();
            int level = piece.getLevel();
            int laneCount = 0;

            // Counts lanes up to the -1 end marker or three, whichever comes first.
            for (int lane = 0; lane < 3 && queueLanes[entry][lane] != -1; ++lane) {
                ++laneCount;
            }

            int collected = 0;
            // An owner of -1 means unowned, and only the first lane may try to take it.
            if (owner == -1) {
                int first = queueLanes[entry][0];
                if (actors[first].getPoints() > 5) {
                    addAction(0, piece, first);
                }
            } else if (laneCount >= 2) {
                int start = 1;
                int first = queueLanes[entry][0];
                if (first == owner) {
                    receiver = owner;
                    if (level < 3 && actors[owner].getPoints() > 5) {
                        addAction(1, piece, owner);
                    }
                } else if (first != owner) {
                    // A lower place value ranks higher, so the challenger takes over only when
                    // placed ahead of the owner.
                    if (cycleDurations[first] < cycleDurations[owner]) {
                        receiver = first;
                        if (first == 0) {
                            onPlayerOutranked();
                            showNotice();
                        }

                        addAction(3, piece, first);
                    } else {
                        receiver = owner;
                        // The owner holds, so the first lane pays as well, not only the lanes
                        // behind it.
                        start = 0;
                    }
                }

                for (int lane = start; lane < laneCount; ++lane) {
                    int other;
                    // The owner never pays a fee on its own piece.
                    if ((other = queueLanes[entry][lane]) != owner) {
                        // The fee scales with level. A level-2 piece costs 6 points from each
                        // paying lane, and whatever takePoints returns goes into the total.
                        int fee = 3 * piece.getLevel();
                        collected += actors[other].takePoints(fee);
                    }
                }
            } else {
                int first = queueLanes[entry][0];
                if (first != owner) {
                    // A challenger that is not placed ahead pays the owner instead of taking the
                    // piece.
                    if (cycleDurations[first] >= cycleDurations[owner]) {
                        receiver = owner;
                        int fee = 3 * piece.getLevel();
                        collected += actors[first].takePoints(fee);
                    } else {
                        if (first == 0) {
                            onPlayerOutranked();
                            showNotice();
                        }

                        addAction(3, piece, first);
                    }
                } else if (level < 3 && actors[owner].getPoints() > 5) {
                    addAction(1, piece, owner);
                }
            }

            // Fees go only to a settled receiver. When ownership passes, receiver stays -1 in the
            // single-lane case, so nothing is paid.
            if (receiver != -1) {
                if (collected != 0) {
                    actors[receiver].addPoints(collected);
                }

                if (owner == 0 && receiver == 0) {
                    onPlayerDefended();
                    showNotice();
                }
            }
        }

        // Picks state 4 only when at least one action is waiting, and 0 otherwise.
        setState2(actionCount == 0 ? 0 : 4);
    }

    private static Actor getActionTarget(int index) {
        Actor target = actionTargets[index];
        switch (actionTypes[index]) {
            case 0:
                return target;
            case 1:
                return target;
            case 2:
                return target;
            case 3:
                return target;
            case 4:
                // A type 4 action targets the paid player, not the piece.
                return actors[actionArgs[index]];
            default:
                return target;
        }
    }

    private static void runAction(int index) {
        Actor target = actionTargets[index];
        int arg = actionArgs[index];
        int amount;
        switch (actionTypes[index]) {
            case 0:
                attemptAttack(target, arg);
                break;
            case 1:
                queueInput(16);
                attemptSpecial(target);
                break;
            case 2:
                target.clearOwner();
                break;
            case 3:
                target.setOwner(arg);
                break;
            case 4:
                // Pays the player 3 points per level of the piece, so a level-3 piece pays 9.
                amount = 3 * target.getLevel();
                actors[arg].grantPoints(amount);
                break;
            default:
                break;
        }

    }

    /**
     * The attack needs more than 5 points, so exactly 5 is not enough, and it costs 5 points.
     */
    private static void attemptAttack(Actor target, int player) {
        if (actors[player].getPoints() > 5) {
            queueInput(16);
            actors[player].takePoints(5);
            target.setOwner(player);
            if (player == 0) {
                onPlayerAttacked();
                int allTaken = 1;

                // Every marked node must already belong to the player
                for (int node = 0; node < actorRange; ++node) {
                    if ((actorMasks[node] & 16) != 0 && routeNodes[node].getOwner() != player) {
                        allTaken = 0;
                        break;
                    }
                }

                if (allTaken != 0) {
                    onAllTargetsTaken();
                }

                showNotice();
            }

        }
    }

    /**
     * The piece must have an owner, since actors[-1] would throw. planMoves only queues type 1 for
     * owned pieces.
     */
    private static void attemptSpecial(Actor target) {
        int owner = target.getOwner();
        if (actors[owner].getPoints() > 5) {
            queueInput(16);
            actors[owner].takePoints(5);
            target.upgrade();
        }
    }

    /**
     * Types 0, 1 and 3 use animation 8 and type 2 uses 9. Any other type gets -1. The sprite is
     * created once and reused by later phases.
     */
    private static void startPhase(int type, int x, int y) {
        phaseType = type;
        menuDirty = false;
        pauseDirty = false;
        int animation = -1;
        switch (phaseType) {
            case 0:
                animation = 8;
                break;
            case 1:
                animation = 8;
                break;
            case 2:
                animation = 9;
                break;
            case 3:
                animation = 8;
                break;
            default:
                break;
        }

        if (pacmanSprite == null) {
            pacmanSprite = new Actor(0, 2);
        }

        pacmanSprite.setPosition(x, y);
        pacmanSprite.setAnimation(animation);
    }

    private static void resetTimer() {
        if (pacmanSprite != null) {
            pacmanSprite.setAnimation(0);
            pacmanSprite.setAnimation(-1);
        }

    }

    private static boolean isTimeUp() {
        return pauseDirty;
    }

    private static boolean isHitFlag() {
        return menuDirty;
    }

    private static void updateTimer() {
        pauseDirty = false;
        switch (phaseType) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (pacmanSprite == null) {
                    return;
                }

                // Halfway through the current animation
                if (pacmanSprite.animation >= 0 && pacmanSprite.frame == sprites[2].frameCounts[pacmanSprite.animation] / 2) {
                    pauseDirty = true;
                }

                // Read before update(), so this reports the state from before this tick advances
                // the animation.
                menuDirty = pacmanSprite.isAnimationDone();
                pacmanSprite.update();
                return;
            case 4:
                // Type 4 has no animation and reports both events at once.
                menuDirty = true;
                pauseDirty = true;
                break;
            default:
                break;
        }

    }

    private static void drawTimer(Graphics graphics) {
        switch (phaseType) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (pacmanSprite == null) {
                    return;
                }

                // Shifts into screen space only for painting, then moves back so the stored
                // position stays in world coordinates.
                pacmanSprite.move(-cameraX, -cameraY);
                pacmanSprite.paint(graphics);
                pacmanSprite.move(cameraX, cameraY);
                break;
            default:
                break;
        }
    }

    private static void scheduleDelay() {
        // updateTimerTick fires once this drops below 1000, which is 3000 units of elapsed time
        // after it is set.
        delayTimer = 4000L;
        gameOverFlag = true;
    }

    /**
     * Fills orderArray from the back, so successive calls take places 2, 1 and 0. Calling it with
     * choicesLeft at 0 would index -1.
     */
    public static void addPlayerChoice(int player) {
        releaseGhost(player);
        --choicesLeft;
        orderArray[choicesLeft] = player;
        if (player == 0 && !isIntro()) {
            gameOverFlag = true;
            if (choicesLeft > 0 && difficulty != 1) {
                scheduleDelay();
            }
        }

    }

    /**
     * Fills orderArray from the front and ignores calls once all three places are taken.
     */
    private static void addChoice(int player) {
        if (choicesMade < 3)
        {
            orderArray[choicesMade] = player;
            ++choicesMade;
            if (player == 0 && choicesMade < 3) {
                scheduleDelay();
            }

        }
    }

    public static void startRound() {
        if (!isRoundActive())
        {
            resetBoard();
            applyBonus();
            playStartSound();
            setState(5);
        }

    }

    /**
     * Ghosts are released even when a round is already active. The given order is applied only
     * when it is not.
     */
    private static void setupRound(int first, int second, int third) {
        for (int player = 0; player < 3; ++player) {
            releaseGhost(player);
        }

        if (!isRoundActive())
        {
            orderArray[0] = first;
            orderArray[1] = second;
            orderArray[2] = third;
            resetBoard();
            applyBonus();
            playStartSound();
            setState(5);
        }

    }

    private static void playStartSound() {
        TextRenderer.stopAll();
        TextRenderer.setEnabled(true);
        TextRenderer.load(32773);
        MenuScreen.beginUpdate();
        TextRenderer.play(32773, 1);
        MenuScreen.endUpdate();
        updateFrameTime();
    }

    private static void applyBonus() {
        if (isMultiplayer) {
            // Only first and second place get a bonus, 10 and 5 points. Third gets nothing.
            int first = orderArray[0];
            actors[first].addPoints(10);
            int second = orderArray[1];
            actors[second].addPoints(5);
        }

    }

    private static void resetBoard() {
        int player;
        int place;
        for (place = 0; place < 3; ++place) {
            player = orderArray[place];
            Actor actor;
            int animation;
            if (place == 0) {
                actor = actors[player];
                animation = 41;
            } else if (place == 1) {
                actor = actors[player];
                animation = 1;
            } else {
                actor = actors[player];
                animation = 8;
            }

            actor.setAnimation(animation);
        }

        for (place = 0; place < 3; ++place) {
            // Here the loop index is the player, not the place. charTable holds four values per
            // color slot, and the third one is the palette.
            player = colorSlots[place];
            actors[place].setPalette(charTable[player * 4 + 2]);
        }

        // countdown is restarted to 6 here, and the reveal below waits until it drops to 0.
        setDirection(0);
        livesLeft = 0;
        fillStep = 0;
        choiceA = -1;
        choiceB = -1;
        choiceC = -1;
        focusChoice = -1;
        delayTimer = -1L;
    }

    private static void updateRound() {
        int player;
        if (!isCountingDown() && livesLeft < 3) {
            // Each of the three reveal steps takes 15 ticks. After the last one, fillStep stays at
            // 15, so a finished reveal always reads livesLeft 3 and fillStep 15.
            ++fillStep;
            if (fillStep == 15) {
                ++livesLeft;
                if (livesLeft < 3) {
                    fillStep = 0;
                }
            }
        }

        for (int place = 0; place < 3; ++place) {
            player = orderArray[place];
            actors[player].update();
            if (actors[player].isAnimationDone()) {
                actors[player].nextAnimation();
            }
        }

        if (isHeld(16416L, 16416L)) {
            // First press finishes the reveal, the next one continues
            if (isCountingDown() || livesLeft != 3 || fillStep != 15) {
                countdown = 0;
                livesLeft = 3;
                fillStep = 15;
                onRevealSkipped();
                return;
            }

            // In game mode 80 the press does not change state, but updateFrameTime2 still runs.
            if (gameMode != 80) {
                if (hasNextRound()) {
                    setState(6);
                } else {
                    showGameOver();
                }
            }

            updateFrameTime2();
        }

    }

    public static void trackScores() {
        for (int player = 0; player < 3; ++player) {
            // A zero entry means no snapshot was taken, so a real saved score of 0 is also
            // skipped. For player 0, the gain since the snapshot goes to the total before the
            // score is set back. For example, 40 earlier and 55 now adds 15.
            if (previousCounts[player] != 0) {
                if (player == 0) {
                    int gained = actors[player].getScore() - previousCounts[player];
                    addTotalScore(gained);
                }

                actors[player].setScore(previousCounts[player]);
            }

            previousCounts[player] = actors[player].getScore();
        }

    }

    private static void loadLevelAssets() {
        chaseSprites = new Actor[3];
        eyeSprites = new Actor[3];

        for (int index = 0; index < 3; ++index) {
            eyeSprites[index] = new Actor(1, 9);
        }

        if (isMultiplayer) {
            trackScores();
        }

        switch (playerState) {
            case 0:
                MenuRenderer.loadLevel1();
                break;
            case 1:
                MenuRenderer.loadLevel2();
                break;
            case 2:
                MenuRenderer.loadLevel3();
                break;
            case 3:
                MenuRenderer.loadLevel4();
                break;
            default:
                break;
        }

        if (!isMultiplayer) {
            setAllCounters(1);
        }

    }

    /**
     * step counts from first. Steps 0 to slotCount-1 add the plain layers, and the next slotCount
     * steps add them again with slotParams. With slotCount 3, step 4 uses slot 1. The booleans
     * mark the first and last step of each pass. Any other step adds nothing.
     */
    private static void moveCursor(int first, int current) {
        int step;
        if ((step = current - first) == 0) {
            initLayers(false);
        }

        if (step >= 0 && step < slotCount) {
            addLayerWithSound(slotIds[step], step == 0, step == slotCount - 1);
            return;
        } else if (step >= slotCount && step < 2 * slotCount) {
            int slot = step - slotCount;
            int param = slotParams[slot];
            addLayerSlotSound(slotIds[slot], param, step == slotCount, step == 2 * slotCount - 1);
        }

    }

    private static void resetGame(boolean keepLevel) {
        choicesLeft = 3;
        choicesMade = 0;
        delayTimer = -1L;
        introTimer = -1L;
        progressWidth = 160;
        if (introSprite != null) {
            introSprite = null;
        }

        gameOverFlag = false;
        // A snapshot of isIdle(). updateState2 leaves for state 95 as soon as the live value
        // differs from it.
        levelCompleteFlag = isIdle();
        markAllDirty();

        for (int index = 0; index < 3; ++index) {
            eyeSprites[index].setAnimation(0);
            releaseGhost(index);
        }

        switch (playerState) {
            case 0:
                // keepLevel skips the level reset, and the level is started again either way.
                if (!keepLevel) {
                    MenuRenderer.resetLevel1();
                }

                MenuRenderer.startLevel1();
                break;
            case 1:
                if (!keepLevel) {
                    MenuRenderer.resetLevel2();
                }

                MenuRenderer.startLevel2();
                break;
            case 2:
                if (!keepLevel) {
                    MenuRenderer.resetLevel3();
                }

                MenuRenderer.startLevel3();
                break;
            case 3:
                if (!keepLevel) {
                    MenuRenderer.resetLevel4();
                }

                MenuRenderer.startLevel4();
                break;
            default:
                break;
        }

    }

    public static void releaseResources() {
        int index;
        introSprite = null;
        chaseSprites = null;
        eyeSprites = null;

        // Clears only the sprite sheets listed in slotIds.
        for (index = 0; index < slotCount; ++index) {
            int sprite = slotIds[index];
            sprites[sprite] = null;
        }

        // Zeroed so the next trackScores takes a fresh snapshot and restores nothing.
        for (index = 0; index < 3; ++index) {
            previousCounts[index] = 0;
        }

        for (index = 0; index < 3; ++index) {
            initSlot(index, colorSlots[index]);
        }

        switch (playerState) {
            case 0:
                MenuRenderer.unloadLevel1();
                break;
            case 1:
                MenuRenderer.unloadLevel2();
                break;
            case 2:
                MenuRenderer.unloadLevel3();
                break;
            case 3:
                MenuRenderer.unloadLevel4();
                break;
            default:
                break;
        }

        backBuffer = null;
        buffer = null;
    }

    private static void updateState2(long elapsed) {
        if (shotCount != -1 && isHeld(512L, 512L)) {
            setupRound(0, 1, 2);
        }

        int proceed = 1;
        if (isIdle() != levelCompleteFlag && gameState != 6) {
            MenuScreen.closePopups();
            setNextState(95);
            proceed = 0;
        }

        if (isHeld(8192L, 8192L) && gameState != 5) {
            MenuScreen.changeStateWith(17, false);
            proceed = 0;
        }

        if (proceed == 0) {
            return;
        }

        switch (gameState) {
            case 1:
                updateScene(elapsed);
                if (deathAnim != 0) {
                    --deathAnim;
                } else {
                    elapsedNanos -= elapsed;
                    // Integer division truncates toward zero, so this holds while the remainder is
                    // between -999 and 999.
                    if (elapsedNanos / 1000L == 0L) {
                        setState(2);
                    }
                }
                break;
            case 2:
                tickCountdown();
                flushAudio();
                if (isHeld(16416L, 16416L)) {
                    // The first press cuts the countdown short, and a later press restarts the
                    // level without resetting it.
                    if (isCountingDown()) {
                        clearCountdown();
                    } else {
                        resetGame(true);
                        setState(3);
                    }
                }
                break;
            case 3:
                updateIntro(elapsed);
                // The value picked here is counted down in state 4, and while it is above zero
                // only updatePlay runs. This case returns early, so eye sprites and ghosts are not
                // updated during the intro.
                deathAnim = playerState != 2 && playerState != 3 && playerState != 6 && playerState != 10 ? 0 : 12;
                return;
            case 4:
                updatePlay();
                if (deathAnim != 0) {
                    --deathAnim;
                    break;
                }
                updateScene(elapsed);
                elapsedNanos -= elapsed;
                updateTimerTick(elapsed);
                break;
            case 5:
                tickCountdown();
                updateRound();
                break;
            case 6:
                tickCountdown();
                if (!isCountingDown()) {
                    changeState2();
                    if (!hasNextRound()) {
                        showGameOver();
                    }
                }
                break;
            default:
                break;
        }

        updateEyeSprites();
        markDirtyGhosts();
    }

    public static void showGameOver()
    {
        if (isMultiplayer)
        {
            changeState(-1);
        }
        else
        {
            addLayer(19, true, false, true);
        }
    }

    // When the choice timer runs out, the remaining places are filled in
    private static void updateTimerTick(long elapsed) {
        if (delayTimer != -1L) {
            delayTimer -= elapsed;
            if (delayTimer < 1000L) {
                int playerPick = 0;
                int cpuPick = 0;
                if (choicesMade != 0) {
                    if (choicesMade == 1) {
                        // Clearing the sign bit keeps the remainder at 0 or 1, so pick is 1 or 2.
                        int pick = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        // The delay is set only after player 0 has chosen, so players 1 and 2
                        // remain, and 3 minus one gives the other. With orderArray {0,2}, cpuPick
                        // is 1.
                        cpuPick = 3 - pick;
                        addChoice(pick);
                    } else if (choicesMade == 2) {
                        if (orderArray[0] != 0) {
                            cpuPick = 3 - orderArray[0];
                        } else {
                            cpuPick = 3 - orderArray[1];
                        }
                    }

                    if (choicesMade != 3) {
                        addChoice(cpuPick);
                    }
                } else if (choicesLeft != 0) {
                    // With two places left, places 1 and 0 get the two opponents in random order.
                    // With one left, the opponent not yet placed gets place 0.
                    if (choicesLeft == 2) {
                        playerPick = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        addPlayerChoice(3 - playerPick);
                    } else if (choicesLeft == 1) {
                        if (orderArray[2] != 0) {
                            playerPick = 3 - orderArray[2];
                        } else {
                            playerPick = 3 - orderArray[1];
                        }
                    }

                    addPlayerChoice(playerPick);
                }

                chaseSprites[1].setAnimation(-1);
                chaseSprites[2].setAnimation(-1);
                startRound();
                delayTimer = -1L;
            }
        }

    }

    private static boolean isOver() {
        if (gameState == 6) {
            return true;
        }
        return false;
    }

    private static boolean isPlaying() {
        if (gameState == 2) {
            return true;
        }
        return false;
    }

    public static boolean isIntro() {
        if (gameState == 1) {
            return true;
        }
        return false;
    }

    private static boolean isUnlocked()
    {
        // One bit per playerState. The shift is done in int, so only states 0 to 30 get distinct
        // bits.
        if ((startNanos & 1 << playerState) == 0L) {
            return true;
        }
        return false;
    }

    private static void unlockLevel()
    {
        startNanos |= (long) (1 << playerState);
    }

    public static boolean isRoundActive() {
        if (gameState == 5) {
            return true;
        }
        return false;
    }

    private static void updateScene(long elapsed) {
        switch (playerState) {
            case 0:
                MenuRenderer.updateLevel1();
                return;
            case 1:
                MenuRenderer.updateLevel2();
                return;
            case 2:
                MenuRenderer.updateLevel3();
                return;
            case 3:
                MenuRenderer.updateLevel4();
                break;
            default:
                break;
        }

    }

    // -1 runs every step from 0 to 5, any other value only that step
    private static void changeState(int target) {
        boolean done = false;
        int step = target;
        if (target == -1) {
            step = 0;
        }

        while (!done) {
            switch (step) {
                case 0:
                    // Must run before playerState is cleared, because it picks which level to
                    // unload from playerState.
                    releaseResources();
                    System.gc();
                    playerState = -1;
                    break;
                case 1:
                    initLayers(true);
                    break;
                case 5:
                    if (gameMode != 45) {
                        setNextState(60);
                    }
                    break;
                default:
                    break;
            }

            if (target == -1) {
                done = ++step == 6;
                continue;
            }

            done = true;
        }

        updateFrameTime();
    }

    public static int getBorderWidth() {
        return 6;
    }

    private static void setDirection(int mode) {
        cycleMode = (byte) mode;
        countdown = 6;
    }

    private static void tickCountdown() {
        // Stops at -1, while isCountingDown already reports false at 0.
        if (countdown >= 0) {
            --countdown;
        }

    }

    private static boolean isCountingDown() {
        if (countdown > 0) {
            return true;
        }
        return false;
    }

    private static void clearCountdown() {
        countdown = 0;
    }

    private static void randomizeBonus(boolean randomize) {
        bonusIndex = 0;
        if (randomize) {
            // Adds 0 to 5.
            bonusIndex += (random.nextInt() & Integer.MAX_VALUE) % 6;
        }

    }

    public static void drawSprite(int item, int width, int height) {
        MenuScreen.bufferTemp[0] = item;
        renderTiles(1, MenuScreen.bufferTemp, width, height);
    }

    public static void renderTiles(int count, int[] items, int width, int height) {
        int border = getBorderWidth();
        // The border is taken off both sides; a width of 100 leaves 88.
        int innerWidth = width - 2 * border;
        int innerHeight = height - 2 * border;
        TextRenderer.stop(0);
        MenuScreen.showItems(count, items, innerWidth, innerHeight);
        randomizeBonus(false);
        clearCountdown();
    }

    private static void flushAudio() {
        MenuScreen.update();
    }

    private static void setState(int state) {
        gameState = state;
        switch (state) {
            case 1:
                resetGame(false);
                // Counted down in state 1, where the move to state 2 happens once it is under 1000
                // in magnitude.
                elapsedNanos = 6000L;
                applyRenderState();
                enableBlend();
                clearCountdown();
                deathAnim = 4;
                return;
            case 2:
                unlockLevel();
                MenuScreen.showPanel(1);
                initMenu();
                setDirection(0);
                gameOverFlag = false;
                randomizeBonus(true);
                return;
            case 3:
                markAllDirty();
                startTimerPhase();

                for (int index = 0; index < 3; ++index) {
                    cycleDone[index] = false;
                }
                return;
            case 5:
                saveLevelResult(playerState);
                updateLevelRecord(playerState);
                // orderArray[0] holds the player in first place. Results are saved before the
                // banners for both outcomes.
                if (orderArray[0] == 0) {
                    showWinBanner(true);
                    showLoseBanner(false);
                    recordLevelWin(playerState);
                    onPlayerWon();
                } else {
                    showWinBanner(false);
                    showLoseBanner(true);
                }

                showNotice();
                gameOverFlag = true;
                setHoldFrames(3);
                if (!isMultiplayer) {
                    MenuScreen.showPanel(2);
                    MenuScreen.showPanel(1);
                }
                break;
            case 6:
                setDirection(0);
                gameOverFlag = true;
                return;
            default:
                break;
        }

    }

    public static void initMenu() {
        MenuScreen.open(120, 128, true);
    }

    private static void startTimerPhase() {
        // 3999 marks the first tick, which updateIntro only steps to 3998 whatever time has
        // passed.
        introTimer = 3999L;
        choicesLeft = 3;
        introSprite = new Actor(1, 19);
        introSprite.setPosition(64, 80);
        introSprite.setAnimation(-1);
        TextRenderer.stopAll();
        TextRenderer.setEnabled(true);
        TextRenderer.load(32774);
        MenuScreen.beginUpdate();
        TextRenderer.play(32774, 1);
        MenuScreen.endUpdate();
        updateFrameTime();
    }

    private static void updateIntro(long elapsed) {
        if (introTimer > 0L) {
            introTimer = introTimer == 3999L ? 3998L : introTimer - elapsed;
            // Width grows over each 1000-unit second and is capped at 80 for its second half. For
            // example, 2250 left gives 250*160/1000 = 40, so the width is 120 and is capped at 80.
            progressWidth = 160 - (int) introTimer % 1000 * 160 / 1000;
            if (progressWidth > 80) {
                progressWidth = 80;
                // The last second ends the countdown early and starts animation 23. When that
                // animation finishes, the game enters state 4.
                if (introTimer < 1000L) {
                    introSprite.setAnimation(23);
                    introTimer = -1L;
                    progressWidth = 160;
                }
            }
        } else if (introSprite != null) {
            introSprite.update();
            if (introSprite.isAnimationDone()) {
                introSprite = null;
                applyRenderState();
                setState(4);
                enableBlend();
            }
        }

    }
}
