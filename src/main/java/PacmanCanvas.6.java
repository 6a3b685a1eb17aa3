import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener
{
    public static String statusText;
    public static int[] libraryPos;
    public static int delay;
    public static long frameTime;
    public static long keysHeld;
    public static long elapsedTime2;
    private static boolean paused;
    public static int keyFlags;
    public static Random random;
    private static byte phase2;
    public static Sprite[] sprites;
    public static int gameState;
    private static int pendingState;
    public static boolean isReady;
    public static boolean isLoaded;
    public static int gameTicks;
    public static int ticksTotal;
    public static int ticksRemaining;
    public static boolean isRunning;
    public static Graphics bufferGraphics;
    public static short imageCount;
    public static int frameCounter;
    public static int playerFrame;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static int keyState;
    public static int bubbleOffsetX;
    public static int bubbleOffsetY;
    public static int[] animFrames;
    public static boolean[] playerActive;
    public static boolean[] playerDone;
    public static int[] playerBaseX;
    public static int[] playerBaseY;
    public static int doneTicks;
    public static int cursorRow;
    public static int cursorCol;
    public static int dragX;
    public static int[] frameIndexes;
    public static byte[] levelBytes;
    public static int specialSquare;
    public static int lastX;
    public static int blockedTimer;
    public static boolean groupHasCharacterZero;
    public static long eventTime;
    public static int eventValue;
    public static int eventPlayer;
    public static int groupCount;
    public static int[][] groups;
    public static boolean turnFlag;
    public static int turnPhase;
    public static int selectedSquare;
    public static Actor marker;
    public static int turnCount;
    public static int roundCount;
    public static int pendingEvents;
    public static int currentPlayer;
    public static int gamePhase;
    public static int roundNumber;
    public static int maxRounds;
    public static int playerLocation;
    public static Actor[] players;
    public static int[] savedState;
    public static Actor cursorActor;
    public static int bonusCount;
    public static int[] sharedCounts;
    public static Actor[] occupiedPieces;
    public static int[] pickCounts;
    public static int startX;
    public static int startY;
    public static int squareCount;
    public static int[] squareFlags;
    public static Actor[] squarePieces;
    public static int[] squareX;
    public static int[] squareY;
    public static int diagonalCount;
    public static boolean diagonalPending;
    public static int nodeCount;
    public static int[] nodeX;
    public static int[] nodeY;
    public static int[] nodeFlags;
    public static Actor[] nodePieces;
    public static Sprite layerSprite;
    public static boolean[] playerFlags;
    public static Actor[] playerIcons;
    public static byte cheatCount;
    public static byte houseCount;
    public static int[] colorSlots;
    public static final int[] charTable;

    // Collects players standing on the same board piece into groups.
    private static boolean findGroups() {
        boolean found = false;
        groupCount = 0;
        countSharedPieces();
        int size = 0;
        for (int p = 0; p < 3; p++) {
            if (sharedCounts[p] == 3) {
                groups[groupCount][size++] = p;
                found = true;
            }
        }
        if (size != 0) {
            // Column 3 of each group row holds its member count.
            groups[groupCount][3] = 3;
            groupCount++;
        }
        int pairSize = 0;
        for (int p = 0; p < 3; p++) {
            if (sharedCounts[p] == 2) {
                groups[groupCount][pairSize++] = p;
                found = true;
            }
        }
        if (pairSize != 0) {
            // Both members stand on the same piece, so the first member's piece gives the owner.
            // An owner standing elsewhere is appended, making the group three.
            int first = groups[groupCount][0];
            int owner = -1;
            if (occupiedPieces[first] != null) {
                owner = occupiedPieces[first].getOwner();
            }
            if (owner != -1) {
                boolean missing = true;
                for (int k = 0; k < pairSize; k++) {
                    if (groups[groupCount][k] == owner) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    groups[groupCount][pairSize++] = owner;
                }
            }
            groups[groupCount][3] = pairSize;
            groupCount++;
        }
        int singleStart = groupCount;
        for (int p = 0; p < 3; p++) {
            int owner;
            // sharedCounts is 1 only for a player on a piece, so occupiedPieces[p] is non-null
            // here. A lone player on a piece owned by another player forms a pair with that owner.
            if (sharedCounts[p] == 1 && (owner = occupiedPieces[p].getOwner()) != -1 && owner != p) {
                groups[groupCount][0] = p;
                groups[groupCount][1] = owner;
                groups[groupCount][3] = 2;
                groupCount++;
                found = true;
            }
        }
        // drop duplicate pairs
        int end = groupCount;
        // Removes a pair that repeats an earlier one in either order by copying the last pair into
        // its slot. Column 3 is not copied, since every pair here holds 2.
        for (int i = groupCount - 1; i >= singleStart; i--) {
            for (int j = singleStart; j < i; j++) {
                if (groups[i][0] == groups[j][0] && groups[i][1] == groups[j][1]
                        || groups[i][0] == groups[j][1] && groups[i][1] == groups[j][0]) {
                    end--;
                    groups[i][0] = groups[end][0];
                    groups[i][1] = groups[end][1];
                    break;
                }
            }
        }
        groupCount = end;
        groupHasCharacterZero = false;
        // Set when any member of any group has character slot 0.
        for (int g = 0; g < groupCount && !groupHasCharacterZero; g++) {
            int members = groups[g][3];
            for (int k = 0; k < members; k++) {
                if (colorSlots[groups[g][k]] == 0) {
                    groupHasCharacterZero = true;
                    break;
                }
            }
        }
        return found;
    }

    private static void suspendBoard() {
        // State is stored before leaving the board, so restoreState can later rebuild positions
        // and square values.
        storeState();
        leaveBoard();
        changeState(70);
    }

    /**
     * Layout is x, y and values 0..16 for each of 3 players (57 ints), then values 0 and 1 of
     * every square flagged 0x10, in square order. restoreState relies on this order.
     */
    private static void storeState() {
        int pos = 0;
        for (int p = 0; p < 3; p++) {
            savedState[pos++] = players[p].getX();
            savedState[pos++] = players[p].getY();
            for (int v = 0; v < 17; v++) {
                int value = players[p].getValue(v);
                savedState[pos++] = value;
            }
        }
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                for (int v = 0; v < 2; v++) {
                    int value = squarePieces[sq].getValue(v);
                    savedState[pos++] = value;
                }
            }
        }
    }

    /**
     * Reads savedState in the order storeState wrote it: 19 ints per player, then two per square
     * flagged 0x10. The set of 0x10 squares must not change between store and restore, or every
     * later offset shifts.
     */
    private static void restoreState() {
        int pos = 0;
        for (int p = 0; p < 3; p++) {
            int x = savedState[pos++];
            int y = savedState[pos++];
            players[p].setPosition(x, y);
            int screenX = players[p].getScreenX();
            int screenY = players[p].getScreenY();
            for (int v = 0; v < 17; v++) {
                int value = savedState[pos++];
                players[p].setValue(v, value);
            }
            // Screen coordinates are read after setPosition and written over saved values 1 and 2,
            // so those two saved entries never survive a restore.
            players[p].values[1] = screenX;
            players[p].values[2] = screenY;
        }
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                for (int v = 0; v < 2; v++) {
                    int value = savedState[pos++];
                    squarePieces[sq].setValue(v, value);
                }
                squarePieces[sq].refresh();
            }
        }
    }

    private static void applyPlayerEffect(int effect) {
        Actor player = players[currentPlayer];
        switch (effect) {
            case 1:
                player.addCoins(-5);
                return;
            case 2:
                {
                    int total = 0;
                    for (int p = 0; p < 3; p++) {
                        if (p != currentPlayer) {
                            // total is the sum of what takeCoins returns for the other two
                            // players.
                            total += players[p].takeCoins(3);
                        }
                    }
                    player.addCoins(total);
                    // Only player 0 gets the gain display and HUD refresh.
                    if (currentPlayer == 0) {
                        showGain(total);
                        updateHud();
                        return;
                    }
                    break;
                }
            case 3:
                {
                    player.applyValue(player.getStoredValue());
                    return;
                }
            case 4:
                player.setSkipTurn(true);
                break;
            default:
                break;
        }
    }

    private static void applyScoreChange(int effect) {
        int amount = 0;
        switch (effect) {
            case 1:
                amount = 5;
                break;
            case 2:
                amount = -5;
                break;
            case 3:
                // Masking the sign bit keeps the remainder non-negative. This gives 1..5, and the
                // sign flip below makes the range -5..-1 or 1..5.
                amount = 1 + (random.nextInt() & 0x7fffffff) % 5;
                if ((random.nextInt() & 0x7fffffff) % 2 == 0) {
                    amount = -amount;
                }
                break;
            default:
                break;
        }
        players[currentPlayer].adjustScore(amount);
    }

    public static void queueEvent(int flag) {
        // A flag is queued only when it maps to a sound.
        if (eventSound(flag) != -1) {
            pendingEvents |= flag;
        }
    }

    // Plays the highest-priority queued event and clears the queue.
    private static void playQueuedEvent() {
        int flag = -1;
        // Priority is 16, 8, 2, 4, 1. Only the winner plays and the rest of the queue is
        // discarded.
        if ((pendingEvents & 0x10) != 0) {
            flag = 16;
        } else if ((pendingEvents & 8) != 0) {
            flag = 8;
        } else if ((pendingEvents & 2) != 0) {
            flag = 2;
        } else if ((pendingEvents & 4) != 0) {
            flag = 4;
        } else if ((pendingEvents & 1) != 0) {
            flag = 1;
        }
        pendingEvents = 0;
        int sound = eventSound(flag);
        if (sound != -1) {
            Feedback.play(sound, 1);
        }
    }

    private static int eventSound(int flag) {
        if (flag == 16) {
            return -1;
        }
        if (flag == 8) {
            return -1;
        }
        if (flag == 2) {
            return -1;
        }
        if (flag == 4) {
            return -1;
        }
        if (flag == 1) {
            return -1;
        }
        return -1;
    }

    public static boolean hasCheats() {
        if (cheatCount != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasHouse() {
        if (houseCount != 0) {
            return true;
        }
        return false;
    }

    public static void rollEvent(int player) {
        // The roll is 0..100, so this fires with a 5 in 101 chance.
        if ((random.nextInt() & 0x7fffffff) % 101 < 5) {
            eventTime = System.currentTimeMillis();
            eventPlayer = player;
            int base;
            switch (colorSlots[player]) {
                case 0:
                    base = 95;
                    break;
                case 1:
                    base = 80;
                    break;
                case 2:
                    base = 75;
                    break;
                case 3:
                    base = 85;
                    break;
                case 4:
                    base = 90;
                    break;
                // For a slot outside 0..4, eventTime and eventPlayer are already set and
                // eventValue keeps its previous value.
                default:
                    return;
            }
            // Base plus 0..4, e.g. slot 2 gives 75..79.
            eventValue = base + (random.nextInt() & 0x7fffffff) % 5;
        }
    }

    // Picks a random index among those with the lowest count.
    private static int pickLeastPicked() {
        int min = pickCounts[0];
        for (int i = 0; i < 4; i++) {
            if (min > pickCounts[i]) {
                min = pickCounts[i];
            }
        }
        int[] candidates = new int[4];
        for (int i = 0; i < 4; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        for (int i = 0; i < 4; i++) {
            if (pickCounts[i] == min) {
                candidates[found++] = i;
            }
        }
        // found is at least 1 because min is one of the counts, so the modulo never divides by
        // zero. Counts are only read here, not incremented.
        return candidates[(random.nextInt() & 0x7fffffff) % found];
    }

    private static void swapNodes(int first, int second) {
        int flags = nodeFlags[first];
        int x = nodeX[first];
        int y = nodeY[first];
        Actor piece = nodePieces[first];
        nodeFlags[first] = nodeFlags[second];
        nodeX[first] = nodeX[second];
        nodeY[first] = nodeY[second];
        nodePieces[first] = nodePieces[second];
        nodeFlags[second] = flags;
        nodeX[second] = x;
        nodeY[second] = y;
        nodePieces[second] = piece;
    }

    // Moves path nodes (0x800) to the front and merges nodes at the same position.
    private static void mergeNodes() {
        // Each non-path node is swapped with the first path node (0x800) after it. The nodes in
        // between are all non-path, so path nodes keep their relative order, which buildBoard
        // walks; non-path nodes may be reordered.
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) == 0) {
                for (int j = i + 1; j < nodeCount; j++) {
                    if ((nodeFlags[j] & 0x800) != 0) {
                        swapNodes(i, j);
                        break;
                    }
                }
            }
        }
        int remaining = nodeCount;
        // A later node at the same position as an earlier one is folded into it: flags are ORed,
        // the earlier piece is kept unless null, and the slot is refilled from the last live
        // entry, which was already checked.
        for (int i = nodeCount - 1; i > 0; i--) {
            int x = nodeX[i];
            int y = nodeY[i];
            int j = 0;
            while (j < i) {
                if (nodeX[j] != x || nodeY[j] != y) {
                    j++;
                    continue;
                }
                nodeFlags[j] |= nodeFlags[i];
                if (nodePieces[j] == null) {
                    nodePieces[j] = nodePieces[i];
                }
                remaining--;
                nodeFlags[i] = nodeFlags[remaining];
                nodeX[i] = nodeX[remaining];
                nodeY[i] = nodeY[remaining];
                nodePieces[i] = nodePieces[remaining];
                nodePieces[remaining] = null;
                break;
            }
        }
        nodeCount = remaining;
    }

    /**
     * Unknown types give 0. Type 162 gives 0x800, the path-node flag.
     */
    private static int nodeFlagFor(short type) {
        int flag = 0;
        switch (type) {
            case 160:
                flag = 1;
                break;
            case 161:
                flag = 2;
                break;
            case 162:
                flag = 2048;
                break;
            case 163:
                flag = 8;
                break;
            case 164:
                flag = 16;
                break;
            default:
                return flag;
        }
        return flag;
    }

    private static int advanceSquare(int square, int fromX, int fromY, int toX, int toY, int node) {
        int dx = toX - fromX > 0 ? toX - fromX : -(toX - fromX);
        int dy = toY - fromY > 0 ? toY - fromY : -(toY - fromY);
        // The square advances by the larger axis distance over 16, e.g. from (0,0) to (48,16)
        // moves three squares.
        int target = square + (dx >= dy ? dx : dy) / 16;
        squareFlags[target] |= nodeFlags[node];
        if (nodePieces[node] != null) {
            squarePieces[target] = nodePieces[node];
        }
        return target;
    }

    // Direction flags: 0x8000 up, 0x10000 down, 0x20000 left, 0x40000 right, 0x80000 second diagonal.
    private static void setDirection(int square, int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0) {
            squareFlags[square] |= dy > 0 ? 0x10000 : 0x8000;
            diagonalPending = false;
            return;
        }
        if (dy == 0) {
            squareFlags[square] |= dx > 0 ? 0x40000 : 0x20000;
            diagonalPending = false;
            return;
        }
        // Two diagonal segments in a row mark the second one's square with 0x80000 and count it.
        // Any straight segment resets the run.
        if (diagonalPending) {
            squareFlags[square] |= 0x80000;
            diagonalCount++;
        }
        diagonalPending = true;
        squareFlags[square] |= dx > 0 ? 0x40000 : 0x20000;
        squareFlags[square] |= dy > 0 ? 0x10000 : 0x8000;
    }

    private static void buildBoard() {
        diagonalPending = false;
        mergeNodes();
        int length = 0;
        int prevX = nodeX[0];
        int prevY = nodeY[0];
        for (int i = 0; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) != 0) {
                int x = nodeX[i];
                int y = nodeY[i];
                int dx = x - prevX > 0 ? x - prevX : -(x - prevX);
                int dy = y - prevY > 0 ? y - prevY : -(y - prevY);
                prevX = x;
                prevY = y;
                length += dx >= dy ? dx : dy;
            }
        }
        // length is the sum of the larger axis distances between consecutive path nodes, starting
        // from node 0. For example, 160 gives 11 squares. The closing step back to node 0 is not
        // counted.
        squareCount = 1 + length / 16;
        squareFlags = new int[squareCount];
        squarePieces = new Actor[squareCount];
        squareX = new int[squareCount];
        squareY = new int[squareCount];
        squareFlags[0] = nodeFlags[0];
        int square = 0;
        int fromX = nodeX[0];
        int fromY = nodeY[0];
        diagonalCount = 0;
        for (int i = 1; i < nodeCount; i++) {
            if ((nodeFlags[i] & 0x800) != 0) {
                int toX = nodeX[i];
                int toY = nodeY[i];
                if (fromX == toX || fromY == toY) {
                    int minY = fromY <= toY ? fromY : toY;
                    int maxY = fromY >= toY ? fromY : toY;
                    int minX = fromX <= toX ? fromX : toX;
                    int maxX = fromX >= toX ? fromX : toX;
                    for (int j = 1; j < nodeCount; j++) {
                        if ((nodeFlags[j] & 0x800) == 0) {
                            int nx = nodeX[j];
                            int ny = nodeY[j];
                            if (minX == maxX && minX == nx && minY <= ny && ny <= maxY
                                    || minY == maxY && minY == ny && minX <= nx && nx <= maxX) {
                                advanceSquare(square, fromX, fromY, nx, ny, j);
                                // Non-path nodes have no 0x800 bit, so this clears their flags to
                                // 0 and keeps them from being applied again from a later segment.
                                nodeFlags[j] &= 0x800;
                            }
                        }
                    }
                }
                setDirection(square, fromX, fromY, toX, toY);
                int previous = square;
                square = advanceSquare(square, fromX, fromY, toX, toY, i);
                for (int k = previous + 1; k < square; k++) {
                    // Squares skipped by a long segment copy the direction bits (0xf8000) of the
                    // segment's first square, so every square has a step to follow.
                    squareFlags[k] |= squareFlags[previous] & 0xf8000;
                }
                fromX = toX;
                fromY = toY;
            }
        }
        // The last square points back towards node 0, closing the loop.
        setDirection(square, fromX, fromY, nodeX[0], nodeY[0]);
        int x = startX;
        int y = startY;
        for (int sq = 0; sq < squareCount; sq++) {
            squareX[sq] = x;
            squareY[sq] = y;
            // A square with a direction, not marked as a second diagonal and carrying none of the
            // flags 0x1f, gets 0x40.
            if ((squareFlags[sq] & 0xf8000) != 0 && (squareFlags[sq] & 0x80000) == 0 && (squareFlags[sq] & 0x1f) == 0) {
                squareFlags[sq] |= 0x40;
            }
            for (int n = 0; n < nodeCount; n++) {
                // Only a node whose coordinates equal the walked position replaces the piece
                // already set by advanceSquare.
                if (nodePieces[n] != null && nodeX[n] == x && nodeY[n] == y) {
                    squarePieces[sq] = nodePieces[n];
                    break;
                }
            }
            int stepX = 0;
            int stepY = 0;
            if ((squareFlags[sq] & 0x8000) != 0) {
                stepY = -16;
            }
            if ((squareFlags[sq] & 0x10000) != 0) {
                stepY = 16;
            }
            if ((squareFlags[sq] & 0x20000) != 0) {
                stepX = -16;
            }
            if ((squareFlags[sq] & 0x40000) != 0) {
                stepX = 16;
            }
            // A diagonal step is 16 across and 8 up or down, e.g. left plus down gives (-16, +8).
            // Diagonal node positions must keep that ratio for the walked coordinates to meet
            // them.
            if (stepX != 0 && stepY != 0) {
                stepY >>= 1;
            }
            x += stepX;
            y += stepY;
        }
        // Every square flagged 0x10 must have a piece, since activate is called without a check.
        // With several squares flagged 8, the last one becomes specialSquare.
        for (int sq = 0; sq < squareCount; sq++) {
            if ((squareFlags[sq] & 0x10) != 0) {
                squarePieces[sq].activate();
            } else if ((squareFlags[sq] & 8) != 0) {
                specialSquare = sq;
            }
        }
        initPlayers();
        for (int p = 0; p < 3; p++) {
            int index = players[p].getSquareIndex();
            players[p].setPosition(squareX[index], squareY[index]);
            players[p].setAnimation(1);
            int location = locate(players[p]);
            if (p == 0) {
                playerLocation = location;
            }
            playerFlags[p] = false;
        }
        players[0].select();
        cursorActor = new Actor(0, 2);
        cursorActor.setAnimation(-1);
        marker = new Actor(0, 2);
        marker.setAnimation(11);
        selectedSquare = -1;
        turnFlag = false;
        turnPhase = 4;
        eventValue = -1;
    }

    private static void initPlayers() {
        for (int p = 0; p < 3; p++) {
            int character = colorSlots[p];
            if (players[p] == null) {
                // charTable holds 4 entries per character: entry 0 is the sprite and entry 2 the
                // palette. Players are created once and reused; later builds reset only palette
                // and speed.
                players[p] = new Actor(149, charTable[character * 4 + 0]);
                players[p].setPlayerIndex(p);
                createPlayerIcon(p, character);
            }
            players[p].setPalette(charTable[character * 4 + 2]);
            playerIcons[p].setPalette(charTable[character * 4 + 2]);
            players[p].moveSpeed = 5;
        }
    }

    public static void updateSelection() {
        byte none;
        if (gameState == 80 || pendingState == 80) {
            if (PacmanCanvas.gamePhase == 13) {
                finishSelection();
            }
            none = -1;
            // -1 in lastX means nothing to show. A blockedTimer of -1 selects the message instead
            // of the cursor.
            if (lastX != none) {
                if (blockedTimer == none) {
                    showMessage(lastX);
                }
                else {
                    showCursor(lastX, blockedTimer);
                }
            }
        }
    }

    private static void drawBoardScene() {
        cameraX = scrollX - 0;
        cameraY = scrollY - 20480;
        drawBoard(bufferGraphics);
        drawPieces(bufferGraphics);
        flushScreen();
    }

    private static void initMinigame() {
        for (int p = 0; p < 3; p++) {
            animFrames[p] = 1;
            playerActive[p] = true;
            playerDone[p] = false;
        }
        System.currentTimeMillis();
        int frame = layerSprite.getFrame(33, 0);
        int module = layerSprite.getModule(frame, 0);
        int left = layerSprite.getModuleX(module);
        int width = layerSprite.getFrameWidth(frame);
        int height = layerSprite.getFrameHeight(frame);
        // The bubble X sits halfway between the module's left edge and the frame width, e.g. left
        // 4 and width 20 give 12.
        bubbleOffsetX = left + (width - left) / 2;
        bubbleOffsetY = height / 2;
        resetMinigame();
    }

    private static boolean updateMinigame() {
        updateMinigameInput();
        boolean allDone = true;
        for (int p = 0; p < 3; p++) {
            allDone = allDone && playerDone[p];
        }
        if (allDone) {
            // doneTicks advances only while all players are done and resets only here, so this
            // returns true on the 21st such frame.
            doneTicks++;
            if (doneTicks > 20) {
                doneTicks = 0;
                return true;
            }
        }
        for (int p = 0; p < 3; p++) {
            if (playerActive[p]) {
                // Each player other than 0 has a 5% chance per frame to stop (roll 96..100).
                if (p != 0 && 1 + (random.nextInt() & 0x7fffffff) % 100 > 95) {
                    playerActive[p] = false;
                }
                // Once player 0 has stopped, every still-active player stops with a 30% chance per
                // frame.
                if (!playerActive[0] && 1 + (random.nextInt() & 0x7fffffff) % 100 > 70) {
                    playerActive[p] = false;
                }
            }
        }
        if (keyPressed(16416L, 16416L)) {
            playerActive[0] = false;
        }
        return false;
    }

    private static void drawMinigame(Graphics graphics) {
        drawMinigameScene(graphics);
    }

    private static void drawPlayers(Graphics graphics) {
        for (int p = 0; p < 3; p++) {
            int character = colorSlots[p];
            // The palette is set on the shared character sprite before each draw, so one sprite
            // serves players with different palettes.
            sprites[charTable[character * 4 + 0]].palette = (short) charTable[character * 4 + 2];
            sprites[charTable[character * 4 + 0]].draw(graphics, 33, 0, playerBaseX[p], playerBaseY[p], 0);
            if (playerDone[p]) {
                sprites[19].draw(graphics, 0 + animFrames[p], 0, playerBaseX[p] + bubbleOffsetX, playerBaseY[p] - bubbleOffsetY, 0);
            }
        }
    }

    // Finds the board piece each player stands on and how many players share it.
    private static void countSharedPieces() {
        for (int p = 0; p < 3; p++) {
            // A player counts himself, so sharedCounts is 1 when alone on a piece, 2 or 3 when
            // shared, and 0 when off any square flagged 0x10. Pieces are compared by reference.
            sharedCounts[p] = 0;
            occupiedPieces[p] = null;
        }
        for (int p = 0; p < 3; p++) {
            int index = players[p].getSquareIndex();
            if ((squareFlags[index] & 0x10) != 0) {
                occupiedPieces[p] = squarePieces[index];
            }
        }
        for (int p = 0; p < 3; p++) {
            if (occupiedPieces[p] != null) {
                for (int other = 0; other < 3; other++) {
                    if (occupiedPieces[p] == occupiedPieces[other]) {
                        sharedCounts[p]++;
                    }
                }
            }
        }
    }
}
