import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas
extends GameCanvas
implements Runnable, PlayerListener {
    public static String statusMessage;
    public static int lastKey;
    public static int heldKeys;
    public static int[] keyBuffer;
    public static InputStream resourceStream;
    public static int soundVolume;
    public static int tickCount;
    public static long frameStart;
    public static long frameTime;
    private static long lastTick;
    private static boolean paused;
    private static long pauseStart;
    public static int messageId;
    public static boolean soundEnabled;
    private static long elapsedTime;
    private static long startTime;
    public static Random random;
    public static int gameMode;
    private static byte loadStep;
    public static pacmanparty midlet;
    public static Sprite[] sprites;
    public static int canvasWidth;
    public static int currentState;
    private static int previousState;
    public static boolean initialized;
    public static int loadPhase;
    public static int nextState;
    public static byte language;
    public static short[] mapTiles;
    public static Actor[] effectActors;
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static boolean bufferReady;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image[] tileImages;
    public static int worldId;
    public static int stageId;
    public static int lastCameraX;
    public static int lastCameraY;
    public static int cameraX;
    public static int cameraY;
    public static int scrollSpeed;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static int viewX;
    public static int viewY;
    public static int targetX;
    public static int targetY;
    public static int targetRight;
    public static int targetBottom;
    public static byte[] collisionMap;
    public static byte[] itemMap;
    public static boolean[] eatenFlags;
    public static int pelletCount;
    public static int pelletsEaten;
    public static int[] reelResults;
    public static boolean[] reelSpinning;
    public static boolean[] reelStopped;
    public static int[] reelButtonX;
    public static int[] reelButtonY;
    public static int slotState;
    public static int slotPanelX;
    public static int slotPanelY;
    public static int slotPanelHeight;
    public static int slotPanelWidth;
    public static int reelWidth;
    public static int reelHeight;
    public static int reelTop;
    public static int symbolHeight;
    public static int reelLength;
    public static int[] reelPositions;
    public static int[] reelSpeeds;
    public static int[] reelX;
    public static int[] reelStopOffset;
    public static byte[] reelSymbols;
    public static int[][] symbolX;
    public static int[][] symbolY;
    public static int[][] symbolFrame;
    public static int[] symbolCount;
    public static int promptWidth;
    public static int selectedNode;
    public static int hoveredNode;
    public static boolean hintShown;
    public static int bubbleText;
    public static int bubbleActor;
    public static int groupCount;
    public static int[][] groups;
    public static boolean waitingForRoll;
    public static int menuChoice;
    public static int carriedNode;
    public static Actor carriedActor;
    public static int diceValue;
    public static byte tutorialStep;
    public static int currentPlayer;
    public static int gameState;
    public static boolean storyMode;
    public static boolean resumePending;
    public static byte resumeFlag;
    public static int boardIndex;
    public static int restoreMode;
    public static int effectStart;
    public static Actor[] players;
    public static Actor cursor;
    public static int bonusCount;
    public static Actor[] playerMarkers;
    public static int[] scores;
    public static Actor[] playerShadows;
    public static int roundNumber;
    public static int nodeCount;
    public static int[] nodeFlags;
    public static Actor[] nodeActors;
    public static int[] nodeX;
    public static int[] nodeY;
    public static int[] nodeLinks;
    public static int[] nodeLinkStart;
    public static int[] nodeTypes;
    public static Actor[] nodeItems;
    public static int blinkTick;
    public static int winnerColor;
    public static int bannerY;
    public static Actor[] podiumActors;
    public static int messageTextId;
    public static Actor arrowActor;
    public static int secondOptionY;
    public static int firstOptionY;
    public static int resumeState;
    public static int[] boardTable;
    public static boolean loadingShown;
    public static int loadProgress;
    public static Actor[] playerIcons;
    public static int savedChapter;
    public static byte storyChapter;
    public static byte freeChapter;
    public static byte storyStarted;
    public static byte freeStarted;
    public static int[] playerColors;
    public static final int[] colorTable;

    // Positions the camera so that the actor sits near the middle of the screen (fixed point, 10 bits).
    private static void centerOn(Actor actor) {
        // 64 and 70 pixels are half of the 128 × 140 view below a 20-pixel band, shifted into
        // 10-bit fixed point.
        cameraX = actor.posX - 1024 * 64;
        cameraY = actor.posY - 1024 * 70;
        targetX = cameraX;
        targetY = cameraY;
        targetRight = actor.posX;
        targetBottom = actor.posY;
        // -1 differs from any camera value except -1 itself, so viewChanged() reports a change on
        // the next frame.
        lastCameraX = -1;
        lastCameraY = -1;
    }

    public static boolean viewChanged() {
        if (cameraX == lastCameraX && cameraY == lastCameraY) {
            return false;
        }
        return true;
    }

    private static void setTargetX(int offset) {
        targetX = cameraX + offset;
        // 65536 is 64 << 10, the same half-view width that centerOn uses.
        targetRight = targetX + 65536;
    }

    private static void setTargetY(int offset) {
        targetY = cameraY + offset;
        // 71680 is 70 << 10, matching the 70-pixel offset in centerOn.
        targetBottom = targetY + 71680;
    }

    private static void layoutTiles() {
        int first = 1;
        // Shuffle the symbols 1..8 into slots 1..8 without repeats.
        for (int slot = 0; slot < 9; slot++) {
            if (slot >= 1) {
                while (first != 0) {
                    // Masking off the sign bit keeps the remainder in 0..7. The draw repeats until
                    // the value differs from every earlier slot, and slot 0 is compared too. Slot
                    // 0 is never written here, so it must hold a value outside 1..8. The last slot
                    // has one value left and averages eight tries.
                    reelSymbols[slot] = (byte)(1 + (random.nextInt() & Integer.MAX_VALUE) % 8);
                    first = 0;
                    for (int other = 0; other < slot; other++) {
                        if (reelSymbols[slot] != reelSymbols[other]) continue;
                        first = 1;
                        break;
                    }
                }
                // Re-arms the retry flag for the next slot.
                first = 1;
                continue;
            }
        }
        for (int slot = 1; slot <= 8; slot++) {
            int tileWidth;
            // symbolHeight keeps the tallest symbol and is never lowered here, so a value from an
            // earlier layout carries over.
            if ((tileWidth = sprites[19].getPartHeight(0 + reelSymbols[slot], 0)) <= symbolHeight) continue;
            symbolHeight = tileWidth;
        }
        // A tallest symbol of 20 pixels gives a strip of 8 × 26 = 208 pixels.
        reelLength = 8 * (symbolHeight + 6);
        for (int slot = 0; slot < 3; slot++) {
            // Each reel gets its own speed of 12 to 16 pixels per tick.
            reelSpeeds[slot] = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
        }
        slotPanelHeight = sprites[18].getPartHeight(1, 0);
        slotPanelWidth = sprites[18].getPartWidth(1, 0);
        reelHeight = sprites[18].getPartHeight(2, 0);
        reelWidth = sprites[18].getPartWidth(2, 0);
        layoutPanels();
    }

    private static void layoutPanels() {
        promptWidth = 88;
        if (currentState == 80 || previousState == 80) {
            showMessage(isIdle() ? 197 : 222);
        }
        // Subtraction binds tighter than the shift, so this is (128 - width) / 2, centring on the
        // 128-pixel screen. For example, width 100 gives 14.
        slotPanelX = 128 - slotPanelWidth >> 1;
        // Centres the panel above three text lines on the 160-pixel screen, but never higher than
        // y = 20. Outside idle it is pinned to y = 8.
        slotPanelY = 160 - 3 * TextRenderer.lineHeight - slotPanelHeight >> 1;
        if (slotPanelY < 20) {
            slotPanelY = 20;
        }
        if (!isIdle()) {
            slotPanelY = 8;
        }
        reelTop = slotPanelY + sprites[18].getPartY(2, 0);
        for (int index = 0; index < 3; index++) {
            // The first two reels swap places on screen.
            int slot = index;
            int mapped;
            if (index == 0) {
                mapped = 1;
                slot = mapped;
            } else if (index == 1) {
                mapped = 0;
                slot = mapped;
            }
            // With the swap, reelX[1] takes part position 0 and reelX[0] takes part position 1.
            // Reel 2 stays at 2.
            reelX[slot] = slotPanelX + sprites[18].getPartX(2, index);
            reelButtonX[slot] = reelX[slot] + 2;
            reelButtonY[slot] = reelTop - 5;
        }
        drawPanelBackground(bufferGraphics);
    }

    private static void drawColumn(Graphics graphics, int index) {
        int inset = sprites[18].getPartHeight(7, 0);
        // The clip is inset by the frame height at top and bottom, so symbols outside the window
        // are hidden. The clip stays set after the call.
        graphics.setClip(reelX[index], reelTop + inset, reelWidth, reelHeight - 2 * inset);
        for (int row = 0; row < symbolCount[index]; row++) {
            sprites[19].drawFrame(graphics, symbolFrame[index][row], 0, symbolX[index][row], symbolY[index][row], 0);
        }
    }

    private static void fillColumn(int index) {
        symbolCount[index] = 0;
        int startX = reelPositions[index];
        int baseStart = reelX[index];
        int span = symbolHeight + 6;
        // reelPositions is a pixel offset into a strip of eight cells, each symbolHeight + 6 tall.
        // For example, symbolHeight 20 gives span 26, and position 60 gives cells 2 and offset 8,
        // so symbol 3 starts 8 pixels above reelTop.
        int cells = startX / span;
        int offset = startX % span;
        int tile = 1 + cells;
        int tileY = reelTop - offset;
        // An offset inside the 6-pixel gap means the current symbol lies fully above the window,
        // so drawing starts with the next one. For example, offset 22 of span 26 puts it 4 pixels
        // below reelTop.
        if (offset >= symbolHeight) {
            tileY = reelTop + span - offset;
            if (++tile > 8) {
                tile = 1;
            }
        }
        // Fills cells until one starts 30 pixels below the reel bottom. The symbolX, symbolY and
        // symbolFrame rows must hold that many entries.
        do {
            int tileWidth = sprites[19].getPartHeight(0 + reelSymbols[tile], 0);
            // Remember which symbol is above the middle line while the reel still spins.
            if (tileY < reelTop + reelHeight / 2 && reelSpinning[index]) {
                // Later symbols overwrite these, so after the loop they hold the lowest symbol
                // whose top is still above the middle line and the distance from its top to that
                // line.
                reelStopOffset[index] = reelTop + reelHeight / 2 - tileY;
                reelResults[index] = reelSymbols[tile];
            }
            symbolCount[index]++;
            symbolX[index][symbolCount[index] - 1] = baseStart + reelWidth / 2;
            symbolY[index][symbolCount[index] - 1] = tileY + (symbolHeight - tileWidth) / 2;
            symbolFrame[index][symbolCount[index] - 1] = 0 + reelSymbols[tile];
            tileY += span;
            if (++tile > 8) {
                tile = 1;
            }
        } while (tileY < reelTop + reelHeight + 30);
    }

    private static void scrollColumns() {
        for (int index = 0; index < 3; index++) {
            if (!reelSpinning[index] && reelSpeeds[index] != 0) {
                reelSpeeds[index] = 0;
                reelStopped[index] = true;
                // This snap runs once when a reel is told to stop. Moving the strip back by the
                // stored distance puts the remembered symbol's top on the middle line. Setting the
                // speed to 0 keeps this branch from running again.
                reelPositions[index] -= reelStopOffset[index];
                if (reelPositions[index] < 0) {
                    reelPositions[index] += reelLength;
                }
            } else {
                // A stopped reel has speed 0 and stays put. The single wrap assumes the step is
                // smaller than reelLength.
                reelPositions[index] -= reelSpeeds[index];
                if (reelPositions[index] < 0) {
                    reelPositions[index] += reelLength;
                }
            }
            fillColumn(index);
        }
    }

    private static void drawPanelBackground(Graphics graphics) {
        int shiftX = getScrollPixelX();
        int shiftY = getScrollPixelY();
        graphics.setColor(-1275046895);
        graphics.fillRect(slotPanelX + 1 + shiftX, slotPanelY + 1 + shiftY, slotPanelWidth - 2, slotPanelHeight - 2);
        for (int index = 0; index < 3; index++) {
            graphics.setColor(441599);
            graphics.fillRect(reelX[index] + 2 + shiftX, reelTop + 2 + shiftY, reelWidth - 4, reelHeight - 4);
        }
        sprites[18].drawFrame(graphics, 1, 0, slotPanelX + shiftX, slotPanelY + shiftY, 0);
    }

    private static void drawColumns(Graphics graphics) {
        for (int index = 0; index < 3; index++) {
            PacmanCanvas.drawColumn(graphics, index);
        }
        drawObjects(graphics);
        drawReelFrame(graphics);
        if (!reelStopped[0]) {
            // The prompt box shows only until reel 0 stops.
            drawBox(graphics, 128 - promptWidth >> 1, slotPanelY + slotPanelHeight + 2, promptWidth, 56, 16);
        }
    }

    // Runs one step of level loading; each call handles the current phase.
    private static boolean handlePhase() {
        switch (loadPhase) {
            case 0: {
                System.gc();
                loadingShown = true;
                ensureBuffer();
                break;
            }
            case 1: {
                // boardTable has eight entries per board, and entry 0 is passed to both loadTiles
                // and loadMapData.
                loadTiles(boardTable[boardIndex * 8 + 0]);
                MenuScreen.saveSlot(0);
                MenuScreen.saveSlot(1);
                MenuScreen.saveSlot(2);
                break;
            }
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: {
                // Phases 2..11 load frame sets 0..9.
                loadFrames(worldId, stageId, loadPhase - 2);
                break;
            }
            case 12: {
                System.gc();
                break;
            }
            case 13: {
                loadMapData(boardTable[boardIndex * 8 + 0]);
                break;
            }
            case 14: {
                System.gc();
                break;
            }
            case 15: {
                parseLevel(false);
                break;
            }
            case 16: {
                loadSprites();
                break;
            }
            case 17: {
                loadLinks();
                break;
            }
            case 18: {
                parseLevel(true);
                break;
            }
            case 19: {
                updateEffects();
                selectedNode = -1;
                hoveredNode = -1;
                // restoreMode 0 builds a new round or resumes a saved chapter. Any other value
                // restores a state, and only mode 1 also regroups and plans moves. The mode is
                // cleared afterwards, so the next load starts with mode 0.
                if (restoreMode == 0) {
                    // Loads the four slots unless a chapter resume is pending. A story game with
                    // no saved chapter and tutorial step 0 then opens state 12.
                    if (!resumePending && (!storyMode || resumeFlag != 1)) {
                        MenuScreen.loadSlot(0);
                        MenuScreen.loadSlot(1);
                        MenuScreen.loadSlot(2);
                        MenuScreen.loadSlot(3);
                        if (storyMode && savedChapter == 0 && tutorialStep == 0) {
                            PacmanCanvas.setState2(12);
                        }
                    } else {
                        // Resuming copies the saved chapter into the story or free counters, puts
                        // every player on its node, saves all four slots and clears both resume
                        // markers.
                        if (storyMode) {
                            storyChapter = (byte)savedChapter;
                            storyStarted = 1;
                        } else {
                            freeChapter = (byte)savedChapter;
                            freeStarted = 1;
                        }
                        resumeFlag = 0;
                        PacmanCanvas.resetActors();
                        for (int index = 0; index < 3; ++index) {
                            int actorIndex = players[index].getNodeIndex();
                            // setPosition reads nodeX and nodeY, so these arrays must exist by
                            // now.
                            players[index].setPosition(nodeX[actorIndex], nodeY[actorIndex]);
                        }
                        PacmanCanvas.resetLevelState();
                        int restart = 0;
                        if (storyMode && savedChapter == 0) {
                            restart = 1;
                        }
                        MenuScreen.saveSlot(0);
                        MenuScreen.saveSlot(1);
                        MenuScreen.saveSlot(2);
                        MenuScreen.saveSlot(3);
                        resumePending = false;
                        if (restart != 0) {
                            PacmanCanvas.setState2(12);
                        }
                    }
                    for (int index = 0; index < 3; ++index) {
                        initSlot(index, playerColors[index]);
                    }
                    centerOn(players[0]);
                } else {
                    PacmanCanvas.restoreState();
                    if (restoreMode == 1) {
                        PacmanCanvas.countGroups();
                        PacmanCanvas.planMoves();
                    }
                    restoreMode = 0;
                }
                clearTitle();
                updateCamera();
                break;
            }
            case 20: {
                updateActors();
                applyDifficultyBlend();
                // In state 9 resetBlend is skipped. Every other state reaches it.
                if (gameState == 9) {
                    MenuScreen.loadPrefs();
                    TextRenderer.playSound(32775, 1);
                    MenuScreen.sleepAndSync();
                    break;
                }
                resetBlend();
            }
        }
        return advanceAfter();
    }

    private static void resetRound() {
        // Every reference to the round's data is dropped before System.gc(), so the memory can be
        // reclaimed.
        unloadMap();
        selectedNode = -1;
        hoveredNode = -1;
        TextRenderer.resetCache();
        TextRenderer.setCacheEnabled(true);
        clearTransient();
        for (int index = 0; index < 3; ++index) {
            podiumActors[index] = null;
        }
        carriedActor = null;
        cursor = null;
        arrowActor = null;
        nodeTypes = null;
        nodeItems = null;
        nodeLinks = null;
        nodeLinkStart = null;
        nodeFlags = null;
        nodeActors = null;
        nodeX = null;
        nodeY = null;
        for (int index = 0; index < 3; ++index) {
            playerMarkers[index] = null;
            playerShadows[index] = null;
        }
        bufferImage = null;
        bufferGraphics = null;
        collisionMap = null;
        itemMap = null;
        eatenFlags = null;
        tileImages = null;
        mapData = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        boardIndex = -1;
        System.gc();
    }

    // Moves the actor into screen space, draws it and moves it back.
    private static void drawActor(Graphics graphics, Actor actor) {
        // Actor positions are in 10-bit fixed point, so the scroll shift is moved up by 10 bits.
        // The second translate must undo the first exactly, or the actor stays shifted.
        actor.translate(-drawOffsetX + (PacmanCanvas.getScrollPixelX() << 10), -drawOffsetY + (PacmanCanvas.getScrollPixelY() << 10));
        actor.draw(graphics);
        actor.translate(drawOffsetX - (PacmanCanvas.getScrollPixelX() << 10), drawOffsetY - (PacmanCanvas.getScrollPixelY() << 10));
    }

    private static int drawBanner(Graphics graphics) {
        if (gameState == 13) {
            return drawBox(graphics, 5, bannerY, 118, 46, 2);
        }
        return drawBox(graphics, 5, 55, 118, 70, 2);
    }

    private static void drawMenuLabel(Graphics graphics) {
        TextRenderer.selectFont(0);
        int lineSize = TextRenderer.lineHeight;
        int boxH = 7 * lineSize;
        // The box is seven lines tall and centred on y = 90. The two options fill the third and
        // second lines from its bottom.
        int boxY = 90 - boxH / 2;
        PacmanCanvas.drawFramedBox(graphics, 21, boxY, 86, boxH, 16, false);
        firstOptionY = boxY + boxH - 3 * lineSize;
        secondOptionY = boxY + boxH - 2 * lineSize;
        TextRenderer.drawString(graphics, 123, 64, firstOptionY, 3);
        TextRenderer.drawString(graphics, 124, 64, secondOptionY, 3);
        int labelIndex;
        int labelW = TextRenderer.stringWidth(labelIndex = menuChoice == 1 ? 123 : 124);
        // The marker sits 2 pixels left of whichever label is selected, with the labels centred on
        // x = 64.
        MenuScreen.firstItem.setPosition(64 - labelW / 2 - 2, menuChoice == 1 ? firstOptionY : secondOptionY);
        MenuScreen.firstItem.draw(graphics);
    }

    private static void drawChoiceRows(Graphics graphics) {
        int inset = sprites[11].getPartHeight(7, 0);
        // Each group row is 17 pixels, plus 16 of padding. The box sits at the bottom of the
        // 160-pixel screen above the frame inset.
        int boxH = 17 * groupCount + 16;
        if (MenuScreen.inputMode == 1 && !hintShown) {
            boxH += 2 * TextRenderer.lineHeight;
        }
        int boxY = 160 - boxH - inset;
        PacmanCanvas.drawRoundedPanel(graphics, 16, boxY, 96, boxH, -1266595062);
        if (MenuScreen.inputMode == 1 && !hintShown) {
            TextRenderer.drawString(graphics, 209, 64, boxY + boxH - 8 - TextRenderer.lineHeight, 3);
        }
        boxY += 8;
        for (int group = 0; group < groupCount; ++group) {
            int pieces = groups[group][3];
            // Centres the pieces 32 pixels apart. For three pieces x is 32, 64 and 96, and the
            // separators fall at 48 and 80.
            int pieceX = 64 - (pieces + pieces - 1) * 8 + 8;
            for (int piece = 0; piece < pieces; ++piece) {
                drawPiece(graphics, pieceX, boxY + 8, playerColors[groups[group][piece]]);
                pieceX += 32;
            }
            int sepX = 64 - (pieces + pieces - 1) * 8 + 24;
            for (int sep = 0; sep < pieces - 1; ++sep) {
                sprites[7].drawFrame(graphics, 44, 0, sepX, boxY + 8, 0);
                sepX += 32;
            }
            boxY += 17;
        }
        MenuScreen.paintArrow(graphics, 1, 7);
    }

    private static void drawScoreBar(Graphics graphics) {
        TextRenderer.selectFont(0);
        int barH = TextRenderer.lineHeight * 2;
        int barY = 90 - barH / 2;
        PacmanCanvas.drawRoundedPanel(graphics, 5, barY, 118, barH, -1266595062);
        TextRenderer.drawWrapped(graphics, messageTextId, 10, barY + 5, 108, barH - 10, 0, 3);
    }

    private static void drawPiece(Graphics graphics, int x, int y, int piece) {
        Sprite[] spriteSet;
        int spriteIndex;
        if (piece == 0) {
            spriteSet = sprites;
            spriteIndex = 7;
        } else {
            // colorTable holds four entries per colour, and entry 2 recolours sprites[8]. The
            // frameOffset stays set on sprites[8] after this call.
            sprites[8].frameOffset = (short)colorTable[piece * 4 + 2];
            spriteSet = sprites;
            spriteIndex = 8;
        }
        spriteSet[spriteIndex].drawFrame(graphics, 40, 0, x, y, 0);
    }

    private static void drawHeaderPanel(Graphics graphics, boolean flag) {
        int bannerTop = drawBanner(graphics);
        int hW = sprites[18].getPartHeight(3, 0);
        int hH = sprites[18].getPartWidth(3, 0);
        int boxW = hW * 2 + sprites[8].getPartHeight(40, 0);
        int boxH = hH * 2 + sprites[8].getPartWidth(40, 0);
        int textW = TextRenderer.stringWidth(196);
        int totalW = boxH + 4 * textW;
        Graphics graphics1;
        int textId;
        int textX;
        int textY;
        int textStep;
        // With the flag, the piece sits at x = 32 and the text starts at its right edge. Otherwise
        // the piece sits at x = 96 and the text ends at its left edge.
        if (flag) {
            PacmanCanvas.drawRoundedPanel(graphics, 32 - boxH / 2 - textW, bannerTop - boxW, totalW, boxW, -1266595062);
            int midY = bannerTop - (boxW >> 1);
            PacmanCanvas.drawPiece(graphics, 32, midY, 0);
            graphics1 = graphics;
            textId = 196;
            textX = 32 + (boxH >> 1);
            textY = midY - 2;
            textStep = 4;
        } else {
            PacmanCanvas.drawRoundedPanel(graphics, 96 - boxH - textW, bannerTop - boxW, totalW, boxW, -1266595062);
            int midY = bannerTop - (boxW >> 1);
            PacmanCanvas.drawPiece(graphics, 96, midY, winnerColor);
            graphics1 = graphics;
            textId = 196;
            textX = 96 - (boxH >> 1);
            textY = midY - 2;
            textStep = 8;
        }
        TextRenderer.drawString(graphics1, textId, textX, textY, textStep);
    }

    private static void renderWorld(Graphics graphics) {
        // This is sampled before updateCamera runs, so it reflects the camera at the start of this
        // frame.
        boolean moved = PacmanCanvas.viewChanged();
        if (!bufferReady) {
            PacmanCanvas.updateCamera();
            PacmanCanvas.updateObjects(true);
        }
        drawOffsetX = cameraX - 0;
        // 20480 is 20 << 10, so the world is drawn 20 pixels down, below the top band.
        drawOffsetY = cameraY - 20480;
        drawMap(graphics);
        if (gameState == 1) {
            drawStatus(graphics);
            return;
        }
        drawObjects(graphics);
        if (gameState == 13 && !moved) {
            // Drawn from index 2 down, so podium actor 0 ends up on top.
            for (int index = 2; index >= 0; --index) {
                PacmanCanvas.drawActor(graphics, podiumActors[index]);
            }
        }
        if (gameState != 13 && gameState != 12) {
            for (int index = 0; index < 3; ++index) {
                if (players[index].animationId == -1) continue;
                players[index].translate(-drawOffsetX, -drawOffsetY);
                players[index].translate(drawOffsetX, drawOffsetY);
            }
        }
        PacmanCanvas.drawOverlays(graphics);
        if (gameState == 16) {
            int firstEffect = effectStart;
            int endEffect = effectStart + 3;
            for (int effect = firstEffect; effect < endEffect; ++effect) {
                effectActors[effect].drawMode = 1;
            }
        }
        PacmanCanvas.drawCharacter(graphics);
        PacmanCanvas.drawActor(graphics, cursor);
        if (carriedNode >= 0) {
            PacmanCanvas.drawActor(graphics, carriedActor);
        }
        if (bubbleText != -1) {
            TextRenderer.drawString(graphics, bubbleText, -(drawOffsetX >> 10) + players[bubbleActor].getX(), -(drawOffsetY >> 10) + players[bubbleActor].getY() - 16, 33);
        }
        if (gameState != 1) {
            drawStatus(graphics);
        }
    }

    private static void renderFrame(Graphics graphics) {
        TextRenderer.selectFont(0);
        boolean moved = PacmanCanvas.viewChanged();
        PacmanCanvas.renderWorld(graphics);
        if (gameState != 1 && hasEnded()) {
            PacmanCanvas.drawIntro(graphics);
            return;
        }
        // The timer, menu and podium banner in states 5, 15 and 13 are left out while the camera
        // is still moving.
        switch (gameState) {
            case 2: {
                Actor lb;
                if ((lb = players[currentPlayer]).state == 8) {
                    drawHeaderPanel(graphics, false);
                    MenuScreen.paintArrow(graphics, 1, 9);
                    break;
                }
                if (waitingForRoll) {
                    MenuScreen.paintArrow(graphics, 1, 11);
                    break;
                }
                MenuScreen.paintArrow(graphics, 1, 10);
                break;
            }
            case 5: {
                if (moved) break;
                drawTimer(graphics);
                break;
            }
            case 15: {
                if (moved) break;
                drawMenuLabel(graphics);
                break;
            }
            case 3: {
                drawChoiceRows(graphics);
                break;
            }
            case 10: {
                drawScoreBar(graphics);
                break;
            }
            case 0: {
                MenuScreen.paintArrow(graphics, 1, 8);
                break;
            }
            case 13: {
                if (moved) break;
                drawBanner(graphics);
                MenuScreen.paintArrow(graphics, 1, 9);
                break;
            }
            case 14: {
                drawBanner(graphics);
                MenuScreen.paintArrow(graphics, 1, 9);
                break;
            }
            case 16: {
                drawSubPanel(graphics);
                break;
            }
            case 11: {
                drawBanner(graphics);
                MenuScreen.paintArrow(graphics, 1, 9);
                break;
            }
            case 18: {
                TextRenderer.selectFont(0);
                int blockH = TextRenderer.lineHeight * 2;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16773467);
                graphics.fillRect(0, (160 - blockH) / 2, 128, blockH);
                TextRenderer.drawString(graphics, 104, 64, 80, 3);
                break;
            }
            case 1: {
                drawTimerPanel(graphics);
                break;
            }
            case 6: {
                drawHeaderPanel(graphics, false);
                MenuScreen.paintArrow(graphics, 0, 3);
                break;
            }
            case 12: {
                // The low bit of blinkTick moves the panel between the two sides as it changes
                // parity.
                drawHeaderPanel(graphics, (blinkTick & 1) == 0);
                MenuScreen.paintArrow(graphics, 1, 9);
            }
        }
        PacmanCanvas.drawHud(graphics);
    }

    // Draws the marker of every flagged node that lies inside the visible area.
    private static void drawOverlays(Graphics graphics) {
        int clipId = sprites[2].getPartModule(4, 0);
        int minX = -sprites[2].getModulePivotX(clipId);
        int minY = -sprites[2].getModulePivotY(clipId);
        int maxX = minX + sprites[2].getModuleWidth(clipId);
        int maxY = minY + sprites[2].getModuleHeight(clipId);
        for (int index = 0; index < nodeCount; ++index) {
            // The carried node is skipped here because its actor is drawn separately in
            // renderWorld.
            if ((nodeFlags[index] & 0x40) == 0 || carriedNode == index) continue;
            int nodeLeft = nodeX[index];
            int nodeTop = nodeY[index];
            // Skips markers whose sprite bounds, taken from the module pivot and size, lie wholly
            // outside the 128 × 140 view.
            if (nodeLeft + maxX < viewX || nodeLeft + minX > viewX + 128 || nodeTop + maxY < viewY || nodeTop + minY > viewY + 140) continue;
            sprites[2].drawFrame(graphics, 4, 0, nodeX[index] - (drawOffsetX >> 10) + PacmanCanvas.getScrollPixelX(), nodeY[index] - (drawOffsetY >> 10) + PacmanCanvas.getScrollPixelY(), 0);
        }
    }

    private static void drawStatus(Graphics graphics) {
        drawPanel(graphics, players[0].getPanelValue(), players[1].getPanelValue(), players[2].getPanelValue());
    }

    public static void resetActors() {
        gameState = 0;
        currentPlayer = 0;
        for (int index = 0; index < 3; ++index) {
            for (int step = 0; step < 17; ++step) {
                // Each player has seventeen vars, the same count that saveState writes and
                // loadState reads.
                players[index].setVar(step, 0);
            }
            players[index].setPlayerIndex(index);
        }
    }

    /**
     * Writes resumeState, currentPlayer, three colours, 17 vars per player, then two vars for
     * every node flagged 0x10. loadState reads the same sequence, so both must change together.
     * The node count and flags must also be the same when the data is read back. Any exception
     * ends the write silently.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(resumeState);
            stream.writeInt(currentPlayer);
            for (int index = 0; index < 3; ++index) {
                stream.writeInt(playerColors[index]);
            }
            for (int index = 0; index < 3; ++index) {
                for (int step = 0; step < 17; ++step) {
                    stream.writeInt(players[index].getVar(step));
                }
            }
            for (int index = 0; index < nodeCount; ++index) {
                if ((nodeFlags[index] & 0x10) == 0) continue;
                for (int step = 0; step < 2; ++step) {
                    stream.writeInt(nodeActors[index].getVar(step));
                }
            }
        } catch (Exception ex) {
            // a failed save is ignored
        }
    }

    /**
     * Reads the layout written by saveState, and its first int becomes gameState. nodeX, nodeY,
     * nodeFlags and nodeActors must already be loaded, because player positions and node vars are
     * taken from them. An exception stops reading where it is, so fields read before it keep their
     * new values.
     */
    public static void loadState(DataInputStream stream) {
        try {
            gameState = stream.readInt();
            currentPlayer = stream.readInt();
            for (int index = 0; index < 3; ++index) {
                playerColors[index] = stream.readInt();
            }
            for (int index = 0; index < 3; ++index) {
                for (int step = 0; step < 17; ++step) {
                    int readValue = stream.readInt();
                    players[index].setVar(step, readValue);
                }
                int actorIndex = players[index].getNodeIndex();
                players[index].setPosition(nodeX[actorIndex], nodeY[actorIndex]);
                players[index].setFrame(0);
                players[index].setMode(1);
                int colorIndex = playerColors[index];
                players[index].setPalette(colorTable[colorIndex * 4 + 2]);
                playerIcons[index].setPalette(colorTable[colorIndex * 4 + 2]);
            }
            for (int index = 0; index < nodeCount; ++index) {
                if ((nodeFlags[index] & 0x10) == 0) continue;
                for (int step = 0; step < 2; ++step) {
                    int readValue = stream.readInt();
                    nodeActors[index].setVar(step, readValue);
                }
                nodeActors[index].applyVars();
            }
        } catch (Exception ex) {
            // a broken save leaves the state as far as it was read
        }
    }
}
