import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static String statusText;
    public static int[] entryOffsets;
    public static int currentChunk;
    public static int chunkEntryCount;
    public static int[] highScores;
    public static int delay;
    public static long frameTime;
    public static long elapsedTime;
    private static long lastInputTime;
    private static boolean paused;
    private static long keysMaskSaved;
    public static int keyFlags2;
    private static long savedTime;
    private static Graphics screenGraphics;
    public static Random random;
    public static int frameCounter;
    private static byte phase2;
    public static boolean soundOn;
    public static boolean cheatMode;
    public static int mapWidth;
    public static byte[] mapData;
    public static int columnOffset;
    public static int delay2;
    public static short mapHeight;
    public static boolean isFiring;
    public static int bonusScore;
    public static int cursorX;
    public static int cursorY;
    public static int offsetY2;
    public static int playerFrame;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int anchorX;
    public static int anchorY;
    public static byte[] levelBytes;
    public static int keyState;
    public static int[] animFrames;
    public static int stateT;
    public static int dragX;
    public static int[] actorStates;
    public static int[] actorFlags;
    public static int menuIndex;
    public static int activeIndex;
    public static int lastX;
    public static int blockedTimer;
    public static boolean fixedStep;
    public static long lastEffectTime;
    public static int pendingHit;
    public static int auxCounter;
    public static int groupCount;
    public static int[] blockedCounts;
    public static boolean fireHeld;
    public static int fireMode;
    public static int fireStep;
    public static int selectedIndex;
    public static Actor enemy;
    public static boolean pendingFire;
    public static int bonusCount;
    public static byte levelCleared;
    public static int gameTicks;
    public static long frameDuration;
    public static int activeActorIndex;
    public static int currentState;
    public static boolean isPlaying;
    public static boolean sfxPlaying;
    public static byte pendingFlag;
    public static int stageIndex;
    public static int transitionMode;
    public static int cameraShift;
    public static Actor[] actors;
    public static byte firstRun;
    public static int actionCount;
    public static int[] actionTypes;
    public static int[] actionArgs;
    public static int[] cycleHist;
    public static int anchorX2;
    public static int anchorY2;
    public static int actorRange;
    public static int[] actorMasks;
    public static int[] actorX;
    public static int[] actorY;
    public static boolean hasPendingSound;
    public static int missCount;
    public static int comboCount;
    public static int labelY;
    public static int highlightCell;
    public static Actor[] ghostSprites;
    public static int bestScore;
    public static int[] cursorPos;
    public static int choiceIndex;
    public static int choiceCount;
    public static int[] choiceTable;
    public static int phaseType;
    public static int menuHeight;
    public static int itemCount;
    public static int idleTicks;
    public static int[] dirDx;
    public static int[] dirDy;
    public static int[] dirFlags;
    public static int[] pelletX;
    public static int[] keySequence;
    public static int[] bonusX;
    public static int[] bonusY;
    public static int[] keyCodesA;
    public static int[] keyCodesB;
    public static int countdown;
    public static int deathAnim;
    public static int playerState;
    public static int difficulty;
    public static int cachedScore;
    public static byte cheatStep;
    public static byte houseState;
    public static byte cheatCount;
    public static byte houseCount;
    public static int[] orderArray;
    public static int[] colorSlots;

    /**
     * Positions are fixed point with 10 fractional bits, so 65536 is 64 pixels and 71680 is 70.
     * The view starts at (64, 70) with anchors 64 and 70 pixels further on, and the camera starts
     * 20 pixels above the view top (51200 is 50 pixels).
     */
    private static void initCamera(int stage) {
        stageIndex = stage;
        offsetY2 = 65536;
        playerFrame = 71680;
        targetX = offsetY2;
        targetY = playerFrame;
        anchorX = offsetY2 + 65536;
        anchorY = playerFrame + 71680;
        cameraX = offsetY2 - 0;
        cameraY = playerFrame - 20480;
        currentState = 0;
    }

    // Two-way choice: fire confirms, left/right toggle between option 1 and 2
    private static void updateChoice() {
        // Confirming with option 1 runs the last queued action. Option 2 drops that action and
        // goes back to state 4 for the next one.
        if (isPressed(16416L, 16416L)) {
            if (fireStep == 1) {
                int index = actionCount - 1;
                Actor actor = actionActor(index);
                actor.select();
                startAction(actionTypes[index], actor.getX(), actor.getY());
                setState(5);
            } else {
                actionCount--;
                setState(4);
            }
        } else if (isPressed(131076L, 131136L)) {
            // fireStep only takes the values 1 and 2: stepping left from 1 wraps to 2, and
            // stepping right from 2 wraps to 1.
            fireStep--;
            if (fireStep == 0) {
                fireStep = 2;
            }
        } else if (isPressed(262400L, 262160L)) {
            fireStep++;
            if (fireStep == 3) {
                fireStep = 1;
            }
        }
        MenuScreen.overlay.update();
    }

    public static void moveMarker(int cell) {
        // While selectedIndex is not -1, nextActorTurn holds the turn. updateGame sets it back to
        // -1 once the marker reports it has arrived.
        selectedIndex = cell;
        enemy.reset();
        enemy.setPosition(actorX[cell], actorY[cell]);
    }

    public static void finishStage() {
        clearKeys();
        if (isPlaying) {
            pendingFlag = 1;
        } else {
            sfxPlaying = true;
        }
        transitionMode = 0;
        startTransition(60);
    }

    private static void applyRoundResult() {
        pendingFire = false;
        if (isPlaying) {
            if (bonusCount == 0) {
                // After the increment cheatStep is 1 to 3, so bits 1 to 3 of unlockedMask are the
                // ones set here.
                cheatStep++;
                MenuScreen.unlockedMask |= 1 << cheatStep;
                if (cheatStep >= 3) {
                    cheatStep = 0;
                    cheatCount = 0;
                    completeStages();
                    refreshScores();
                } else {
                    pendingFire = true;
                    pendingFlag = 1;
                }
            } else if (cheatStep == 0) {
                cheatCount = 0;
            } else {
                pendingFlag = 1;
            }
        } else {
            houseState = 0;
            houseCount = 0;
        }
        resetRound();
        MenuScreen.refreshLayer(0);
        MenuScreen.refreshLayer(1);
        MenuScreen.refreshLayer(2);
        MenuScreen.refreshLayer(3);
        if (isPlaying && cheatStep >= 3) {
            isPlaying = false;
        }
    }

    // Centers the view on the highlighted board cell and places the label above or below it
    private static void positionTutorialView() {
        if (highlightCell == -1) {
            labelY = 67;
            return;
        }
        // Board cells are 8 pixels high. A cell in the upper half of the board gets its label
        // below it, and one in the lower half gets its label above it.
        int boardHeight = mapHeight * 8;
        // Puts the cell 64 pixels right of the view's left edge.
        targetX = (actorX[highlightCell] - 64) << 10;
        int top;
        if (actorY[highlightCell] < boardHeight / 2) {
            labelY = actorY[highlightCell] + 24;
            top = actorY[highlightCell] - 32;
        } else {
            labelY = actorY[highlightCell] - 46 - 24;
            top = actorY[highlightCell] - 140 + 32;
        }
        targetY = top << 10;
        // Turns labelY from board coordinates into view coordinates. Example: cell y 40 on a
        // 160-pixel board gives label 64 and top 8, so labelY = 64 + 20 - 8 = 76.
        labelY += 20;
        labelY -= targetY >> 10;
        // The anchor stays 64 by 70 pixels from the target, as set up by initCamera.
        anchorX = targetX + 65536;
        anchorY = targetY + 71680;
        cursorX = -1;
        cursorY = -1;
    }

    public static void setState(int state) {
        int previous = currentState;
        currentState = state;
        switch (state) {
            case 0:
                refreshScores();
                for (int i = 0; i < 3; i++) {
                    // Snaps every actor to its cell point before layoutAllActors spreads any that
                    // share a cell.
                    int cell = actors[i].getCell();
                    actors[i].setPosition(actorX[cell], actorY[cell]);
                    actors[i].setAnimation(1);
                }
                layoutAllActors();
                actors[0].select();
                // Entering state 0 goes through transition state 18 first. The refreshView below
                // therefore runs while currentState is already 18.
                enterTransition(previous, 0);
                break;
            case 1:
                isFiring = false;
                resetSpinner();
                initSpinner();
                startSpinner();
                break;
            case 2:
                activeActorIndex = 0;
                actors[0].startTurn(animFrames[0]);
                // Only actors 1 and 2 are spread here, so the moving actor 0 is left at its own
                // position.
                layoutActors(1);
                break;
            case 6:
                // Masking off the sign bit keeps the modulo non-negative, so the index is always 1
                // or 2.
                comboCount = colorSlots[1 + (random.nextInt() & 0x7fffffff) % 2];
                // The message is picked before applyRoundResult runs, because the choice depends
                // on isPlaying and on bonusCount as they are before the round is reset.
                showMessage(isPlaying ? bonusCount == 0 ? dirFlags[stageIndex * 8 + 7] : 43 : bonusCount == 0 ? 44 : 45);
                applyRoundResult();
                // Re-asserts state 6 whatever the reset calls inside applyRoundResult left in
                // currentState.
                currentState = state;
                break;
            case 10: {
                frameDuration = System.currentTimeMillis();
                int cell = actors[activeActorIndex].getCell();
                int mask = actorMasks[cell];
                if ((mask & 2) != 0) {
                    // choiceTable holds pairs: the entry at (choice - 1) * 2 is shown first, and
                    // the entry after it second. choiceCount is how many pairs can be picked.
                    choiceTable = keyCodesA;
                    choiceCount = 3;
                } else if ((mask & 8) != 0) {
                    choiceTable = keyCodesB;
                    choiceCount = cell == activeIndex ? 3 : 4;
                }
                bestScore = choiceTable[0];
                break;
            }
            case 11:
                showMessagePair(choiceTable[(choiceIndex - 1) * 2], choiceTable[(choiceIndex - 1) * 2 + 1]);
                break;
            case 12:
                for (int i = 0; i < 3; i++) {
                    actors[i].setAnimation(-1);
                }
                missCount = 0;
                // comboCount comes from colorSlots and is used as a 1-based index, so those slots
                // must hold values of 1 or more.
                comboCount = colorSlots[1 + (random.nextInt() & 0x7fffffff) % 2];
                // Page 1 of the eight intro pages is replaced by one of two pellet messages,
                // chosen at random.
                keySequence[1] = pelletX[comboCount - 1];
                showMessage(keySequence[missCount]);
                break;
            case 13:
                hasPendingSound = true;
                for (int i = 0; i < 3; i++) {
                    ghostSprites[i] = new Actor(0, 2);
                    ghostSprites[i].setAnimation(12);
                }
                missCount = 0;
                highlightCell = -1;
                positionTutorialView();
                // bonusX holds pairs of message id and the cell mask to highlight, one pair for
                // each of the eight tutorial pages. Page 0 highlights nothing.
                showMessage(bonusX[missCount * 2]);
                break;
            case 15:
                hasPendingSound = true;
                break;
            case 17:
                showMessage(69);
                break;
            default:
                break;
        }
        refreshView();
    }

    private static void enterTransition(int previous, int next) {
        // Guard against recursion. When state 18 ends it calls setState(menuHeight) with previous
        // equal to 18, and this check stops a second transition from starting.
        if (previous != 18) {
            setState(18);
            // Set after setState(18) returns, so the target state survives until updateGame reads
            // it.
            menuHeight = next;
            itemCount = 0;
        }
    }

    // Spreads actors that share a board cell so they do not overlap
    public static void layoutActors(int first) {
        for (int i = first; i < 3; i++) {
            blockedCounts[i] = 0;
            for (int j = first; j < 3; j++) {
                // Only actors from first onward are counted. An actor below first can still
                // overlap the others.
                if (i != j && actors[i].getCell() == actors[j].getCell()) {
                    blockedCounts[i]++;
                }
            }
        }
        int offsetIndex = 0;
        // Actors that share a cell take successive dirDx/dirDy offsets, starting from actor 2.
        // With at most three actors, only offsets 0 to 2 are used. Example: actors 1 and 2 on one
        // cell gives actor 2 offset 0 and actor 1 offset 1.
        for (int i = 2; i >= first; i--) {
            int cell = actors[i].getCell();
            int x = actorX[cell];
            int y = actorY[cell];
            if (blockedCounts[i] != 0) {
                actors[i].setPosition(x + dirDx[offsetIndex], y + dirDy[offsetIndex]);
                offsetIndex++;
            } else {
                actors[i].setPosition(x, y);
            }
        }
    }

    private static void layoutAllActors() {
        layoutActors(0);
    }

    private static void nextActorTurn() {
        // A turn only passes on after the marker has settled and no cell is selected.
        if (!enemy.isArrived()) {
            return;
        }
        if (selectedIndex != -1) {
            return;
        }
        currentState = 2;
        activeActorIndex++;
        if (activeActorIndex < 3) {
            actors[activeActorIndex].startTurn(animFrames[activeActorIndex]);
            return;
        }
        // All three actors have moved, so the turn is settled.
        resolveTurn();
    }

    private static void updateGame() {
        gameTicks = 0;
        // Opening the menu returns before endFrame for this frame.
        if (isPressed(8192L, 8192L)) {
            MenuScreen.openMenu(17);
            return;
        }
        updateTimers();
        if (pendingHit != -1 && System.currentTimeMillis() - lastEffectTime > 1000L) {
            pendingHit = -1;
        }
        enemy.update();
        if (enemy.isArrived()) {
            selectedIndex = -1;
        }
        // State 1 (spinner) skips the overlay, animation and camera updates. State 18 skips only
        // the animation and camera updates.
        if (currentState != 1) {
            if (handleOverlay()) {
                return;
            }
            if (currentState != 18) {
                updateAnimations();
                resetSpinner();
                updateCamera(false);
            }
        }
        switch (currentState) {
            case 0:
            case 3:
                if (isHeld(32784L, 32772L)) {
                    scrollY(-32768);
                }
                if (isHeld(65600L, 65792L)) {
                    scrollY(32768);
                }
                if (isHeld(131076L, 131136L)) {
                    scrollX(-32768);
                }
                if (isHeld(262400L, 262160L)) {
                    scrollX(32768);
                }
                break;
            case 18: {
                // Transition state 18 redraws layers 0 and 1 on its first frame and layers 2 and 3
                // on its second. From the third frame on it switches to the stored target state.
                if (itemCount >= 2) {
                    setState(menuHeight);
                }
                switch (itemCount) {
                    case 0:
                        MenuScreen.refreshLayer(0);
                        MenuScreen.refreshLayer(1);
                        break;
                    case 1:
                        MenuScreen.refreshLayer(2);
                        MenuScreen.refreshLayer(3);
                        break;
                    default:
                        break;
                }
                itemCount++;
                break;
            }
            default:
                break;
        }
        // Only state 2, and state 14 once fire is pressed, fall through to the current actor's
        // input below. Every other state leaves the block.
        actorInput: {
            switch (currentState) {
                case 0:
                    if (isPressed(16416L, 16416L)) {
                        setState(1);
                    }
                    break actorInput;
                case 1:
                    if (spinnerDone()) {
                        isFiring = false;
                        resetSpinner();
                        setState(2);
                    }
                    break actorInput;
                case 2:
                    break;
                case 3:
                    if (isPressed(16416L, 16416L)) {
                        if (MenuScreen.gameMode == 1 && !fixedStep) {
                            computeRanking();
                            prepareAwards();
                            for (int i = 0; i < 3; i++) {
                                actors[i].setPosition(-1000, -1000);
                            }
                            showRanking();
                            setState(16);
                        } else {
                            difficulty = 0;
                            playerState = chooseEvent();
                            cycleHist[playerState]++;
                            transitionMode = 1;
                            startEvent();
                        }
                    }
                    break actorInput;
                case 4: {
                    // Queued actions are handled from the last one back. State 0 is reached only
                    // when the queue is empty.
                    if (actionCount <= 0) {
                        setState(0);
                        break actorInput;
                    }
                    int index = actionCount - 1;
                    Actor actor = actionActor(index);
                    actor.select();
                    // An action of type 0 or 1 with argument 0 asks for confirmation first, in
                    // state 15, with option 1 preselected.
                    if (actionArgs[index] == 0) {
                        int messageId = -1;
                        if (actionTypes[index] == 0) {
                            messageId = 101;
                        }
                        if (actionTypes[index] == 1) {
                            messageId = 100;
                        }
                        if (messageId != -1) {
                            fireStep = 1;
                            showMessage(messageId);
                            setState(15);
                            break actorInput;
                        }
                    }
                    startAction(actionTypes[index], actor.getX(), actor.getY());
                    setState(5);
                    break actorInput;
                }
                case 5:
                    if (!isBusy()) {
                        if (actionStepDone()) {
                            // The finished action is removed from the end of the list before the
                            // list is checked again.
                            removeAction(actionCount - 1);
                            actionCount--;
                        }
                        if (actionFinished()) {
                            endAction();
                            setState(4);
                        } else {
                            updateAction();
                        }
                    }
                    break actorInput;
                case 6:
                    if (isPressed(4096L, 4096L)) {
                        clearKeys();
                        if (pendingFire) {
                            // Remembers cheatStep before the transition starts.
                            cachedScore = cheatStep;
                            transitionMode = 0;
                            startTransition(60);
                            break actorInput;
                        }
                        openScreen(25, false, true, true);
                        break actorInput;
                    }
                    updateMessage();
                    break actorInput;
                case 10: {
                    boolean waiting = true;
                    // The human player's choice opens after 1.5 s. A computer player takes 2.5 s
                    // and stops rerolling after 1.125 s, so its pick shows steadily before it is
                    // applied.
                    long extraDelay = activeActorIndex == 0 ? 0L : 1000L;
                    if (System.currentTimeMillis() - frameDuration > 1500L + extraDelay) {
                        if (activeActorIndex == 0) {
                            setState(11);
                        } else {
                            waiting = false;
                        }
                    } else if (activeActorIndex == 0 || activeActorIndex != 0 && System.currentTimeMillis() - frameDuration < 1125L) {
                        // Picks uniformly from 1 to choiceCount.
                        choiceIndex = 1 + (random.nextInt() & 0x7fffffff) % (choiceCount - 1 + 1);
                        bestScore = choiceTable[(choiceIndex - 1) * 2];
                    }
                    if (waiting) {
                        break actorInput;
                    }
                }
                // a computer player's pick is final: apply it as in state 11
                case 11: {
                    updateMessage();
                    // The human player must confirm with fire. A computer player's pick is applied
                    // at once.
                    if (activeActorIndex == 0 && !isPressed(16416L, 16416L)) {
                        break actorInput;
                    }
                    Actor actor = actors[activeActorIndex];
                    int cell = actor.getCell();
                    int mask = actorMasks[cell];
                    // When a cell has both bits, item choices (bit 8) win over event choices (bit
                    // 2).
                    if ((mask & 8) != 0) {
                        applyItemChoice(choiceIndex);
                    } else if ((mask & 2) != 0) {
                        applyEventChoice(choiceIndex);
                    }
                    if (actor.isTurnDone()) {
                        nextActorTurn();
                        break actorInput;
                    }
                    blockedTimer = -1;
                    currentState = 2;
                    break actorInput;
                }
                case 12:
                    updateMessage();
                    if (isPressed(16416L, 16416L)) {
                        missCount++;
                        if (missCount < 8) {
                            showMessage(keySequence[missCount]);
                        }
                    }
                    // There are eight intro pages. The tutorial follows only while levelCleared is
                    // 0.
                    if (missCount >= 8) {
                        if (levelCleared == 0) {
                            setState(13);
                        } else {
                            setState(0);
                        }
                    }
                    break actorInput;
                case 13:
                    if (isBusy()) {
                        break actorInput;
                    }
                    if (hasPendingSound) {
                        playSound(3);
                        hasPendingSound = false;
                    }
                    for (int i = 0; i < 3; i++) {
                        ghostSprites[i].update();
                    }
                    updateMessage();
                    if (isPressed(16416L, 16416L)) {
                        missCount++;
                        if (missCount < 8) {
                            showMessage(bonusX[missCount * 2]);
                            int cellMask = bonusX[missCount * 2 + 1];
                            // Only the first cell that matches the page mask is highlighted. For
                            // mask 16, the three cells from that cell onward are marked, so cell +
                            // 2 must be a valid cell.
                            for (int cell = 0; cell < actorRange; cell++) {
                                if ((actorMasks[cell] & cellMask) != 0) {
                                    if (cellMask == 16) {
                                        for (int j = 0; j < 3; j++) {
                                            ghostSprites[j].setPosition(actorX[cell + j] - 8, actorY[cell + j] - 8);
                                            ghostSprites[j].setAnimation(13);
                                        }
                                    } else {
                                        for (int j = 0; j < 3; j++) {
                                            ghostSprites[j].setPosition(-1000, -1000);
                                            ghostSprites[j].setAnimation(12);
                                        }
                                        ghostSprites[0].setPosition(actorX[cell] - 8, actorY[cell] - 8);
                                    }
                                    highlightCell = cell;
                                    positionTutorialView();
                                    hasPendingSound = true;
                                    playSound(3);
                                    break;
                                }
                            }
                        }
                    }
                    if (missCount >= 8) {
                        playSound(3);
                        for (int i = 0; i < 3; i++) {
                            actors[i].setAnimation(1);
                        }
                        for (int i = 0; i < 3; i++) {
                            ghostSprites[i] = null;
                        }
                        // Set so that later intro runs go straight to state 0 instead of repeating
                        // the tutorial.
                        levelCleared = 1;
                        setState(0);
                    }
                    break actorInput;
                case 14:
                    if (isPressed(16416L, 16416L)) {
                        currentState = 2;
                        MenuScreen.refreshLayer(0);
                        MenuScreen.refreshLayer(1);
                        MenuScreen.refreshLayer(2);
                        // Plain break: after confirming, the same frame continues with actor input
                        // in state 2.
                        break;
                    }
                    updateMessage();
                    break actorInput;
                case 15:
                    if (isBusy()) {
                        break actorInput;
                    }
                    if (hasPendingSound) {
                        playSound(3);
                        hasPendingSound = false;
                    }
                    updateChoice();
                    break actorInput;
                case 16:
                    refreshView();
                    animateAwards();
                    if (isPressed(16416L, 16416L)) {
                        setState(0);
                        clearAwards();
                        nextRound();
                    }
                    break actorInput;
                case 17:
                    updateMessage();
                    if (isPressed(16416L, 16416L)) {
                        firstRun = 1;
                        MenuScreen.refreshLayer(0);
                        MenuScreen.refreshLayer(1);
                        MenuScreen.refreshLayer(2);
                        finishGame();
                    }
                    break actorInput;
                default:
                    break actorInput;
            }
            Actor actor = actors[activeActorIndex];
            // An actor in state 8 only waits for fire to confirm. Otherwise, holding fire selects
            // fireMode 8 instead of 4.
            if (actor.state == 8) {
                if (isPressed(16416L, 16416L)) {
                    actor.confirm();
                }
            } else {
                if (isHeld(16416L, 16416L)) {
                    fireHeld = true;
                    fireMode = 8;
                } else {
                    fireHeld = false;
                    fireMode = 4;
                }
                if (enemy.isArrived() && selectedIndex == -1 && actor.isTurnDone()) {
                    int cell = actor.getCell();
                    int mask = actorMasks[cell];
                    // Any of the low five cell bits counts as a landing. While playing, each of
                    // the five bonusY hints is shown once and then flagged so it does not repeat.
                    if ((mask & 0x1f) != 0) {
                        countLanding(1);
                        if (isPlaying) {
                            // bonusY holds triples: cell mask, message id, already-shown flag
                            boolean shown = false;
                            for (int i = 0; i < 5; i++) {
                                if ((mask & bonusY[i * 3]) == 0 || bonusY[i * 3 + 2] != 0) {
                                    continue;
                                }
                                playSound(3);
                                showMessage(bonusY[i * 3 + 1]);
                                bonusY[i * 3 + 2] = 1;
                                setState(14);
                                shown = true;
                                break;
                            }
                            if (shown) {
                                break actorInput;
                            }
                        }
                    }
                    // Bit 1 gives 5 points and a count of 1. Bits 2 and 8 open the choice in state
                    // 10 instead.
                    if ((mask & 1) != 0) {
                        actor.addScore(5);
                        actor.addCount(1);
                    } else if ((mask & 0xa) != 0) {
                        setState(10);
                        break actorInput;
                    }
                    if (actor.isTurnDone()) {
                        nextActorTurn();
                    }
                }
            }
        }
        endFrame();
    }

    public static void showMessage(int messageId) {
        TextRenderer.setStyle(0);
        int x;
        int y;
        if (currentState == 13) {
            x = 118;
            y = 46;
        } else if (currentState == 1) {
            x = menuIndex;
            y = 56;
        } else if (currentState != 4 && currentState != 15) {
            x = 118;
            y = 70;
        } else {
            x = 86;
            y = 7 * TextRenderer.lineHeight;
        }
        showText(messageId, x, y);
        lastX = messageId;
        // -1 means no second message. showMessagePair stores the second id here instead.
        blockedTimer = -1;
    }

    private static void showMessagePair(int first, int second) {
        cursorPos[0] = first;
        cursorPos[1] = second;
        showTextList(2, cursorPos, 118, 70);
        lastX = first;
        blockedTimer = second;
    }

    // Sorts players by score, then swaps neighbours at random (20%) to vary the order
    private static void computeRanking() {
        // Sorts by score, highest first. The strict comparison keeps the lower index ahead on a
        // tie.
        orderArray[0] = 0;
        orderArray[1] = 1;
        orderArray[2] = 2;
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                int first = orderArray[i];
                int second = orderArray[j];
                if (actors[first].getScore() < actors[second].getScore()) {
                    orderArray[i] = second;
                    orderArray[j] = first;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            int first = orderArray[i];
            int second = orderArray[i + 1];
            // The modulo gives 0 to 100, so a swap happens for 20 of 101 values, about 19.8%. Both
            // swaps can happen, so the top scorer can end up third.
            if (0 + (random.nextInt() & 0x7fffffff) % 101 < 20) {
                orderArray[i] = second;
                orderArray[i + 1] = first;
            }
        }
    }

    private static void finishGame() {
        // In game mode 2 the ranking is shown and the next round starts straight away. Otherwise
        // the game waits in state 3 for fire.
        if (MenuScreen.gameMode == 2 && !fixedStep) {
            computeRanking();
            nextRound();
            showRanking();
            return;
        }
        setState(3);
    }

    // After all moves: players that passed others take points from them
    private static void resolveTurn() {
        boolean scoresChanged = false;
        for (int i = 0; i < 3; i++) {
            if (actors[i].movedThisTurn()) {
                int gained = 0;
                int start = actors[i].startPosition();
                // end is start plus the distance moved this turn.
                int end = start + (actors[i].progress() - actors[i].previousProgress());
                for (int j = 0; j < 3; j++) {
                    if (i != j) {
                        int otherStart = actors[j].startPosition();
                        int otherEnd = otherStart + (actors[j].progress() - actors[j].previousProgress());
                        // Passing means starting level with or behind the other actor and ending
                        // strictly ahead of it. What takePoints returns is what gets added.
                        if (start <= otherStart && end > otherEnd) {
                            gained += actors[j].takePoints(3);
                        }
                    }
                }
                actors[i].addScore(gained);
                // Only actor 0's gains go to the bonus and trigger a score refresh.
                if (i == 0) {
                    addBonus(gained);
                    scoresChanged = true;
                }
            }
        }
        int leaderProgress = actors[0].progress();
        for (int i = 1; i < 3; i++) {
            // Actor 0 leading any other actor by actorRange or more ends the game by lead.
            // Example: with actorRange 40, progress 85 against 45 triggers it. Only the first such
            // actor is handled.
            if (leaderProgress - actors[i].progress() >= actorRange) {
                endByLead();
                scoresChanged = true;
                break;
            }
        }
        if (scoresChanged) {
            refreshScores();
        }
        layoutAllActors();
        if (isGameOver()) {
            // On the first game while playing, message 69 is shown in state 17 before finishGame.
            // Confirming there sets firstRun so it does not show again.
            if (isPlaying && firstRun == 0) {
                setState(17);
                return;
            }
            finishGame();
            return;
        }
        nextRound();
    }
}
