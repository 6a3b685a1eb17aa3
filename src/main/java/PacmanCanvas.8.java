import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas
        implements Runnable, PlayerListener {

    public static String statusText;
    public static int[] valueTable;
    public static InputStream resourceStream;
    public static int loadProgress;
    public static long frameTime;
    private static boolean paused;
    private static long currentTime;
    private static long baseTime;
    private static Graphics screenGraphics;      // Canvas drawing context
    public static Random random;
    public static short currentSound;
    private static byte tickCounter;
    private static final short[] zip;
    public static pacmanparty game;
    public static SpriteSheet[] sprites;
    public static int phase;                     // Frame counter
    public static int screenState;
    public static short[] frameData;
    public static Actor[] activeEffects;
    public static int pelletCount;
    public static int roundCounter;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static short energyTimer;
    public static int targetX;
    public static int targetY;
    public static int anchorX;
    public static int anchorY;
    public static int menuOffset;
    public static int menuSpacing;
    public static int columnOffset;
    public static int menuHeight;
    public static byte[] levelTiles;
    public static boolean fireHeld;
    public static int currentState;
    public static Actor[] actors;
    public static int[] eventTicks;
    public static int[] eventIndex;
    public static int[] idleTicks;
    public static int eventCount;
    public static int ghostCount;
    public static int pending;
    public static int mechanics;
    public static int bonusX;
    public static int bonusY;
    public static int countdown;
    public static byte cycleMode;
    public static boolean isMultiplayer;
    public static int gameMode;
    public static int fLevel;
    public static boolean[] cycleDone;
    public static Actor[] chaseSprites;
    public static Actor[] eyeSprites;
    public static int releaseTimer;
    public static boolean gameOverFlag;
    public static int hudLeft;
    public static int hudTop;
    public static int hudX;
    public static int hudY;
    public static int bonusX2;
    public static int bonusY2;
    public static int[] digitWidths;
    public static Actor[] counterSprites;        // HUD sprites
    public static short[][] pendingBonus;
    public static int[][] bonusTimers;
    public static int readyLivesLeft;
    public static int fillStep;
    public static int choiceA;
    public static int choiceB;
    public static int choiceC;
    public static int headerEffect;
    public static int choiceMask;
    public static int currentMenu;
    public static boolean dirty;
    public static boolean[] dirtyFlags;
    public static int[] orderArray;
    public static int[] colorSlots;
    public static final int[] charTable;
    public static int digitRest;
    public static int digitIndex;
    public static char[] digitChars;

    /**
     * Edges are inclusive: rectangles that only touch, or a zero-size one on the border, count as
     * intersecting.
     */
    public static boolean intersects(int src_x, int src_y, int src_w, int src_h,
                                    int target_x, int target_y, int target_w, int target_h) {

        // SRC variables
        int src_x2 = src_x + src_w;
        int src_y2 = src_y + src_h;

        // TARGET variables
        int target_x2 = target_x + target_w;
        int target_y2 = target_y + target_h;

        // Check collision
        if (target_x > src_x2) { // target AFTER src
            return false;
        }
        if (target_x2 < src_x) { // target BEFORE src
            return false;
        }

        if (target_y > src_y2) { // target below src
            return false;
        }
        if (target_y2 < src_y) { // target above src
            return false;
        }

        return true;
    }

    private static void applyRenderState() {
        TextRenderer.clear();
        TextRenderer.setActive(true);

        // Modes 2 and 3 share a flag. Any other mode adds no flag, but the frame time is still
        // updated.
        switch (gameMode) {
            case 0:
                TextRenderer.addFlag(32770);
                break;

            case 1:
                TextRenderer.addFlag(32772);
                break;

            case 2:
                TextRenderer.addFlag(32771);
                break;
            case 3:
                TextRenderer.addFlag(32771);
                break;
        }

        updateFrameTime();
    }

    public static void enableBlend() {
        TextRenderer.clear();
        // At fLevel 3, 5 and 6, and for an unlisted mode, the renderer is cleared with no layer
        // set.
        if (fLevel != 3 && fLevel != 6 && fLevel != 5) {
            int id;
            switch (gameMode) {
                case 0:
                    id = 32770;
                    break;

                case 1:
                    id = 32772;
                    break;

                case 2:
                    id = 32771;
                    break;
                case 3:
                    id = 32771;
                    break;
                default:
                    return;
            }
            TextRenderer.setLayer(id, -1);
        }
    }

    private static void applyDifficultyBlend() {
        if (currentMenu == 0) {
            TextRenderer.addFlag(32769);
            TextRenderer.addFlag(32775);
        } else if (currentMenu == 1) {
            TextRenderer.addFlag(32769);
            TextRenderer.addFlag(32775);
        } else {
            TextRenderer.addFlag(32769);
            TextRenderer.addFlag(32775);
        }
        updateFrameTime();
    }

    public static void resetBlend() {
        // States 9 and 7 leave the renderer as it is.
        if (currentState != 9 && currentState != 7) {
            TextRenderer.clear();
            TextRenderer.setLayer(32769, -1);
        }
    }

    private static void setAllCounters(int count) {
        for (int i = 0; i < 3; i++) {
            actors[i].setCounter(count);
        }
    }

    public static boolean hasLives(int ghostIndex) {
        if (actors[ghostIndex].getCounter() > 0) {
            return true;
        }

        return false;
    }

    public static boolean tryUseLife(int ghostIndex) {
        boolean result = false;

        // Nothing changes unless the intro is over, the ghost is not already released and its
        // counter is above zero. Only ghost 0 also refreshes difficulty and resets the choices.
        if (!isIntro() && !isGhostReleased(ghostIndex) && hasLives(ghostIndex)) {
            result = true;

            actors[ghostIndex].addCounter(1);
            cycleDone[ghostIndex] = true;

            if (ghostIndex == 0) {
                refreshDifficulty();
                resetChoices();
            }

            markAllDirty();
        }

        return result;
    }

    private static boolean isGhostReleased(int ghostIndex) {
        return cycleDone[ghostIndex];
    }

    public static void releaseGhost(int ghostIndex) {
        cycleDone[ghostIndex] = false;

        markAllDirty();
    }

    // Splits off the lowest decimal digit of a non-negative value without a division
    private static void computeDigits(int magnitude) {
        // The shifted product leaves 4 bits, so digitChars is indexed with 0..15.
        digitIndex = 429496729 * magnitude + (magnitude >>> 1) + (magnitude >>> 3) >>> 28 & 0xff;
        digitIndex = digitChars[digitIndex];
        // -858993459 times 5 is 1 modulo 2^32, so multiplying the even, exact multiple of 10
        // (magnitude minus its last digit), halved, by it gives the exact quotient by 10. For
        // example, 47 - 7 = 40, 40 >> 1 = 20, and 20 times the constant wraps to 4. This holds
        // only if the digitChars lookup yields magnitude mod 10.
        digitRest = (magnitude - digitIndex >> 1) * -858993459;
    }

    private static void updateCounterSprite(int ghostIndex) {
        int dirOffset = 0;
        if (screenState != 80) {
            dirOffset = 1;
        }

        int frame;
        // Frame 34 or 36 is picked, plus one outside state 80.
        if (!cycleDone[ghostIndex] && (!actors[ghostIndex].isActive() || screenState != 80)) {
            frame = 34;
        } else {
            frame = 36;
        }
        counterSprites[ghostIndex].setAnimFrame(frame + dirOffset);
    }

    private static void updateAllCounters() {
        for (int i = 0; i < 3; i++) {
            updateCounterSprite(i);
            counterSprites[i].update();
        }
    }

    // Counts down the bonus values shown in the HUD
    private static void updateTimers(long idle) {
        if (screenState == 80) {
            for (int ghostIndex = 2; ghostIndex >= 0; ghostIndex--) {
                for (int side = 0; side < 2; side++) {
                    // The panel is marked before the timer drops, so the tick that clears the
                    // bonus still redraws it. A bonus added with 5000 shows until the timer falls
                    // below 1000, that is, for 4000 units of idle time.
                    if (pendingBonus[ghostIndex][side] != 0) {
                        markDirtyPrevious(ghostIndex);
                        bonusTimers[ghostIndex][side] -= idle;

                        if (bonusTimers[ghostIndex][side] < 1000) {
                            pendingBonus[ghostIndex][side] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * charTable holds 4 entries per color: entry 0 is the sprite and entry 2 the direction. The
     * actor is created once and reused, and both bonus sides are cleared.
     */
    private static void initSlot(int slot, int colorIndex) {
        if (counterSprites[slot] == null) {
            counterSprites[slot] = new Actor(149, charTable[colorIndex * 4 + 0]);
        }

        counterSprites[slot].spriteIndex = charTable[(colorIndex * 4 + 0)];
        counterSprites[slot].setDirection(charTable[(colorIndex * 4 + 2)]);

        pendingBonus[slot][0] = 0;
        bonusTimers[slot][0] = 0;
        pendingBonus[slot][1] = 0;
        bonusTimers[slot][1] = 0;
    }

    public static void addPendingBonus(int ghostIndex, int bonus, boolean fromPacman) {
        int index = fromPacman ? 1 : 0;
        // Bonuses add up while shown, and each addition restarts the display timer for that side.
        // The sum is kept in a short.
        pendingBonus[ghostIndex][index] += (short) bonus;
        bonusTimers[ghostIndex][index] = 5000;
        markDirty(ghostIndex);
    }

    private static void updateEyeSprites() {
        if( eyeSprites != null ) {
            for( int i = 0; i < 3; i++ ) {
                eyeSprites[ i ].update();
            }
        }
    }

    /**
     * With the slot swap, this also marks the panel drawn to the left on screen: ghost 0 marks
     * ghost 1 and ghost 2 marks ghost 0. Ghost 1, leftmost, marks only itself.
     */
    private static void markDirtyNeighbours(int ghostIndex) {
        markDirty(ghostIndex);

        if (ghostIndex == 0) {
            markDirty(1);
        } else if (ghostIndex == 2) {
            markDirty(0);
        } else {
            return;
        }
    }

    /**
     * This also marks the panel drawn to the right on screen: ghost 1 marks ghost 0 and ghost 0
     * marks ghost 2. Ghost 2, rightmost, marks only itself.
     */
    private static void markDirtyPrevious(int ghostIndex) {
        markDirty(ghostIndex);

        if (ghostIndex == 1) {
            markDirty(0);
        } else if (ghostIndex == 0) {
            markDirty(2);
        } else {
            return;
        }
    }

    private static void markDirtyGhosts() {
        for (int ghostIndex = 2; ghostIndex >= 0; ghostIndex--) {
            if (isGhostReleased(ghostIndex)
                    || (actors[ghostIndex].isActive() && screenState == 80)) {
                markDirtyNeighbours(ghostIndex);
            }
        }
    }

    private static void playSfx() {
        if (isHeld(32L, 32L)) {
            MenuScreen.pushState(17);
            setHoldFrames(3);
        }
    }

    /**
     * Calls setupRound with the argument positions (0 = high, 1 = medium, 2 = low) ordered by
     * value, largest first. For example, (1, 3, 2) gives setupRound(1, 2, 0).
     */
    public static void assignOrder(int high, int medium, int low) {
        int[] idList = new int[3];
        idList[0] = high;
        idList[1] = medium;
        idList[2] = low;

        // Sort the values in descending order
        for (int i = 0; i < 2; i++) {
            if (idList[i] < idList[i + 1]) {
                int aux = idList[i];

                idList[i] = idList[i + 1];
                idList[i + 1] = aux;
            }
        }

        if (idList[0] < idList[1]) {
            int aux = idList[0];

            idList[0] = idList[1];
            idList[1] = aux;
        }

        // Replace each sorted value by the index of its argument
        for (int i = 0; i < 3; i++) {
            if (idList[i] == high) {
                idList[i] = 0;
                high = -100;
            } else if (idList[i] == medium) {
                idList[i] = 1;
                medium = -100;
            } else if (idList[i] == low) {
                idList[i] = 2;
                low = -100;
            }
        }

        setupRound(idList[0], idList[1], idList[2]);
    }

    private static void setChoiceBit(int ghostId) {
        // ghostId must be 0..31 to fit the int mask.
        choiceMask |= (1 << ghostId);
    }

    /**
     * With flag 1 or a locked menu, every choice counts as set whatever the mask holds.
     */
    public static boolean isChoiceSet(int ghostId) {
        if (!hasFlag(1) && !MenuScreen.locked) {
            if ((choiceMask & (1 << ghostId)) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static void markAllDirty() {
        dirty = true;

        for (int i = 0; i < 3; i++) {
            markDirty(i);
        }
    }

    public static void markDirty(int ghostIndex) {
        dirtyFlags[ghostIndex] = true;
    }

    /**
     * The screen is 128 x 160. State 80 and fLevels 3 and 4 leave out the top 20 rows, where the
     * HUD is.
     */
    private static void setPanelClip(Graphics g) {
        if (screenState == 80) {
            g.setClip(0, 20, 128, 140);
        } else {
            switch (fLevel) {
                case 3:
                case 4:
                    g.setClip(0, 20, 128, 140);
                    break;

                default:
                    g.setClip(0, 0, 128, 160);
                    break;
            }
        }
    }

    private static void drawChoiceMenu(Graphics g) {
        int[] cycleOrder = new int[3];
        cycleOrder[0] = 10;
        cycleOrder[1] = 5;
        cycleOrder[2] = 0;

        int arrowBoxWidth = sprites[7].width(1, 0);

        drawTransitionRect(g, 3, 5, 122, 150);

        // The box frame is drawn during the countdown, but its contents only once the countdown
        // ends.
        if (isCountingDown()) {
            return;
        }

        TextRenderer.selectFont(0);

        int height = TextRenderer.textHeight * 2;
        height += 5;

        // Row of the player's own entry
        int cursorIndex = -1;

        for (int row = 0; row < 3; row++) {
            int colorId = orderArray[row];
            height += sprites[actors[colorId].spriteIndex].height(1, 0);
            if (colorId == 0) {
                cursorIndex = row;
            }
        }

        // Centres the block of two text lines, a 5-pixel gap and the three sprite rows on the
        // 160-pixel height.
        int cursor = (160 - height) / 2;

        int border = getBorderWidth();
        int x0 = 3 + border;
        // For example, a border of 2 gives x0 = 5 and a width of 118.
        int textWidth = 128 - ((3 + border) * 2);

        int backgroundColor = 13843456;
        fillBox(g, backgroundColor, x0, cursor - 1, textWidth, TextRenderer.textHeight * 2 + 2);

        int str = 181;

        if (gameMode == 10) {
            str = 185;
        } else if (screenState == 80) {
            str = 103;
        }

        TextRenderer.drawText(g, str, 64, cursor, 17);
        int startY = cursor + TextRenderer.textHeight;

        if (readyLivesLeft >= 3) {
            // If no row holds color 0, cursorIndex stays -1 and text 181 is used.
            TextRenderer.drawText(g, 182 + cursorIndex, 64, startY, 17);

            if (isEffectActive(headerEffect)) {
                headerEffect = -1;
            }

            setEffect(headerEffect, 64, startY + TextRenderer.textHeight / 2);
        }

        int rowY = startY + (TextRenderer.textHeight + 5);

        // Tallest row among the character frames
        int rowHeight = sprites[7].height(1, 0);

        // The flags of sprites[7] are changed during the loop and restored after it.
        short xFrameBak = sprites[7].flags;

        for (int k = 0; k < 4; k++) {
            sprites[7].flags = (short) charTable[1 + k * 4 + 2];
            if (rowHeight < sprites[8].height(1, 0)) {
                rowHeight = sprites[8].height(1, 0);
            }
        }
        sprites[7].flags = xFrameBak;

        int maxDrawableRow = 0 + readyLivesLeft;
        String str2 = " x ";

        // Rows up to readyLivesLeft are drawn. The row equal to it fills in sevenths: fillStep 3
        // on a width of 118 gives 50 pixels, and 7 or more gives the full row.
        for (int i = 0; i < 3 && i <= maxDrawableRow; i++) {
            int colorId = orderArray[i];

            int xCursor = (128 - arrowBoxWidth) / 2;
            int heightCursor = rowHeight * 4 / 5;
            int yCursor = rowY + rowHeight / 2;

            // The last row grows step by step
            int fillWidth = textWidth;
            if (i == maxDrawableRow) {
                fillWidth = textWidth * fillStep / 7;
            }

            if (fillWidth > textWidth) {
                fillWidth = textWidth;
            }

            g.setColor(backgroundColor);
            g.fillRect(x0, yCursor - heightCursor / 2, fillWidth, heightCursor);

            // A partly filled row ends the menu, so later rows stay hidden.
            if (fillWidth != textWidth) {
                break;
            }

            int xText = isMultiplayer ? xCursor : 64;

            actors[colorId].setPosition(xText, yCursor + heightCursor / 2);
            actors[colorId].draw(g);

            int x = xCursor + arrowBoxWidth;
            rowY += rowHeight;
            if (isMultiplayer) {
                sprites[7].drawFrame(g, 42, 0, x, yCursor, 0);
            }

            int x3 = x + (sprites[7].width(42, 0) / 2 + 1);
            String colorsStr = str2 + "" + cycleOrder[i];
            int x2 = x3 - sprites[7].width(42, 0) / 2;
            if (isMultiplayer) {
                TextRenderer.drawText(g, colorsStr, x3, yCursor, 6);
            }

            int effect;
            int effectX;
            if (i == 0) {
                if (isEffectActive(choiceA)) {
                    choiceA = -1;
                }

                if (isEffectActive(choiceB)) {
                    choiceB = -1;
                }

                setEffect(choiceA, x2, yCursor + (heightCursor / 2));
                effect = choiceB;
                effectX = xCursor;
            } else {
                // The third row gets no effect.
                if (i != 1) {
                    continue;
                }
                if (isEffectActive(choiceC)) {
                    choiceC = -1;
                }

                effect = choiceC;
                effectX = 64;
            }
            setEffect(effect, effectX, yCursor + (heightCursor / 2));
        }

        MenuScreen.paintArrow(g, 1, 9);
    }

    private static void drawTitleScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        g.setColor(16777215);

        TextRenderer.selectFont(0);

        if (!gameOverFlag) {
            TextRenderer.drawRegion(g, 200, 5, 0, 118, 80, 0, 3);
        } else {
            TextRenderer.drawRegion(g, 221, 5, 0, 118, 80, 0, 3);
        }

        // Blinking text
        if ((phase % 10) < 5) {
            TextRenderer.drawRegion(g, 106, 5, 80, 118, 80, 0, 3);
        }
    }

    public static void drawGhost(Graphics g, int ghostId) {
        int frameID;

        // A frameNo of -1 draws nothing, eyes included.
        if ((frameID = chaseSprites[ghostId].frameNo) != -1) {
            chaseSprites[ghostId].draw(g);

            if (isGhostReleased(ghostId)) {
                int spriteIndex = charTable[colorSlots[ghostId] * 4 + 0];
                int frameOffset = chaseSprites[ghostId].frameOffset;

                int frame0 = sprites[spriteIndex].frameOf(frameID, frameOffset);

                // The last point of the frame anchors the eyes
                int p = sprites[spriteIndex].frameCount(frame0) - 1;
                int ox = -sprites[spriteIndex].originX(frame0);
                int oy = -sprites[spriteIndex].originY(frame0);

                int fx = ox + sprites[spriteIndex].pointX(frame0, p);
                int fy = oy + sprites[spriteIndex].pointY(frame0, p);

                int ax = fx + chaseSprites[ghostId].offsetX();
                int ay = fy + chaseSprites[ghostId].offsetY();

                eyeSprites[ghostId].setPosition(ax, ay);
                eyeSprites[ghostId].draw(g);
            }
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width) {
        int layout;

        if (isIdle()) {
            layout = 16;
        } else {
            layout = 4;
        }

        drawDirtyPanels(g, x, y, width, layout);
    }

    private static int[] computeLabelPosition(int slot, int layout, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        int[] pos = new int[2];

        // The 0x20 and 4 pair is tested before either bit alone. A layout matching no branch gives
        // (0, 0).
        if ((layout & 0x20) != 0 && (layout & 4) != 0) {
            pos[0] = x + 3;
            pos[1] = 160 - MenuScreen.lineGap - 2 - (2 - slot) * height;
        } else if ((layout & 0x10) != 0) {
            // For example, with width 43 and screen width 128, x = 21 + slot * 42 - hudX / 2.
            pos[0] = x + width / 2 + slot * (screenWidth / 3) - (hudX >> 1);
            pos[1] = y + height;
        } else if ((layout & 0x20) != 0) {
            pos[0] = x + (screenWidth / 3) / 2 + slot * (screenWidth / 3) - (hudX >> 1);
            pos[1] = screenHeight - MenuScreen.lineGap - height / 2;
        } else if ((layout & 4) != 0) {
            pos[0] = x + 3;
            pos[1] = y + (hudY + 2) + slot * height;
        } else if ((layout & 8) != 0) {
            pos[0] = 128 - width - 3;
            pos[1] = y + (hudY + 2) + slot * height;
        }

        return pos;
    }

    public static void drawDirtyPanels(Graphics g, int x, int y, int width, int layout) {
        boolean drawLives = dirty;

        for (int i = 0; i < 3; i++) {
            if (dirtyFlags[i]) {
                drawLives = true;
            }
        }

        if (!drawLives) {
            return;
        }

        g.setClip(0, 0, 128, 20);

        // In these states the number panels are not drawn and the dirty flags stay set, so the HUD
        // is retried on every call until a state that draws it. Only layout 16 repaints the bar
        // and widens the clip.
        if (screenState != 80 && (isRoundActive() || isPlaying() || isIntro() || isOver()) || screenState == 50 || screenState == 55
                || screenState == 80 && (currentState == 12 || currentState == 13
                || currentState == 6 || currentState == 1)) {
            if (layout == 16) {
                g.setColor(5451520);
                g.fillRect(0, 0, 128, 20);

                g.setClip(0, 0, 128, 160);
            }
            return;
        }

        // The x, y and width arguments are drawn as the values for ghosts 0, 1 and 2. A negative
        // value hides that number.
        int[] cycleOrder = new int[3];
        cycleOrder[0] = x;
        cycleOrder[1] = y;
        cycleOrder[2] = width;
        int tracerX = hudY;

        boolean changedY = gameMode == 10;

        g.setColor(5451520);

        // Clear the whole HUD
        if (dirty) {
            g.fillRect(0, 0, 128, 20);
            dirty = false;
        }

        // Slots 0 and 1 are shown swapped
        for (int i = 2; i >= 0; i--) {
            if (dirtyFlags[i]) {
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                g.fillRect(43 * slot, 0, 43, 20);
            }
        }

        // All slot backgrounds are filled before any sprite or number, so a later slot's fill
        // cannot cover something already drawn. The flags are cleared only in the number loop, so
        // this loop still sees them set.
        for (int i = 2; i >= 0; i--) {
            if (dirtyFlags[i]) {
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                int[] pos = computeLabelPosition(slot, layout, 0, 0, 43, tracerX, 128, 160);
                counterSprites[i].setPosition(pos[0], pos[1]);
                updateCounterSprite(i);
                counterSprites[i].draw(g);
            }
        }

        // Draw the numbers
        for (int i = 0; i < 3; i++) {
            if (dirtyFlags[i]) {
                dirtyFlags[i] = false;
                int slot = i;
                if (i < 2) {
                    slot = 1 - slot;
                }

                int[] pos = computeLabelPosition(slot, layout, 0, 0, 43, tracerX, 128, 160);
                int ax = pos[0];
                int ay = pos[1];

                int livesLeft = actors[i].getCounter();

                boolean writePlayer = true;
                boolean useLives = true;

                for (int side = 0; side < 2; side++) {
                    // A pending bonus on side 0 replaces the lives number, and one on side 1
                    // replaces the player value.
                    if (screenState == 80 && pendingBonus[i][side] != 0) {
                        boolean showScore = (side == 0);

                        if (showScore) {
                            useLives = false;
                        } else {
                            writePlayer = false;
                        }

                        int bonusX0 = (showScore ? bonusX2 : hudLeft);
                        int bonusY0 = (showScore ? bonusY2 : hudTop);

                        // Blinking bonus value
                        if ((phase % 10) < 5) {
                            drawNumber(g, pendingBonus[i][side], ax + bonusX0, ay + bonusY0, true, 8, 1);
                        }
                    }
                }

                if (cycleOrder[i] >= 0 && writePlayer) {
                    drawNumber(g, cycleOrder[i], ax + hudLeft, ay + hudTop, false, 8, 1);
                }

                if (!changedY && livesLeft >= 0 && useLives) {
                    drawNumber(g, livesLeft, ax + bonusX2, ay + bonusY2, false, 8, 1);
                }
            }
        }

        setPanelClip(g);
    }

    private static void drawNumber(Graphics g, int value, int x, int y, boolean showSign, int anchor, int spacing) {
        // Extract the digits, lowest first
        int buffer[] = new int[10];
        int digits = 0;

        int backup = value > 0 ? value : -value;

        // Ten passes cover every decimal digit of a non-negative int. digits is one past the
        // highest non-zero digit, and 0 still prints a single digit.
        for (int i = 0; i < 10; i++) {
            computeDigits(backup);
            buffer[i] = digitIndex;
            backup = digitRest;

            if (buffer[i] != 0) {
                digits = i + 1;
            }
        }

        int count = digits == 0 ? 1 : digits;

        int xh = x;

        // Anchored right: write leftwards from x
        if ((anchor & 8) != 0) {
            for (int i = 0; i < count; i++) {
                xh -= digitWidths[buffer[i]];
                sprites[19].drawFrame(g, 10 + buffer[i], 0, xh, y, 0);

                xh += spacing;
            }

            if (showSign) {
                if (value < 0) {
                    xh -= digitWidths[10];
                    sprites[19].drawFrame(g, 20, 0, xh, y, 0);
                    return;
                }
                xh -= digitWidths[11];
                sprites[19].drawFrame(g, 21, 0, xh, y, 0);
                return;
            }
        } else {
            // Anchored left: sign first, then the digits from the highest
            if (showSign) {
                if (value < 0) {
                    sprites[19].drawFrame(g, 20, 0, xh, y, 0);
                    xh += digitWidths[10];
                } else {
                    sprites[19].drawFrame(g, 21, 0, xh, y, 0);
                    xh += digitWidths[11];
                }
            }

            for (int i = count - 1; i >= 0; i--) {
                xh -= spacing;
                sprites[19].drawFrame(g, 10 + buffer[i], 0, xh, y, 0);
                xh += digitWidths[buffer[i]];
            }
        }
    }

    private static void drawTransitionRect(Graphics g, int xx, int yy, int ww, int hh) {
        drawTransitionRectDefault(g, xx, yy, ww, hh);
    }

    private static void drawTransitionRectDefault(Graphics g, int xx, int yy, int ww, int hh) {
        drawScaledRect(g, xx, yy, ww, hh, -1259611263);
    }

    // Shrinks the rectangle while the transition countdown runs
    private static void drawScaledRect(Graphics g, int xx, int yy, int ww, int hh, int color) {
        if (countdown > 0) {
            int s = 6 - countdown;

            switch (cycleMode) {
                // Mode 1 scales toward the bottom-left corner (x toward 0, y toward 160); other
                // modes scale about the centre.
                case 1:
                    xx = xx * s / 6;
                    yy = 160 - (160 - yy) * s / 6;
                    ww = ww * s / 6;
                    hh = hh * s / 6;
                    break;

                default: {
                    int cx = xx + ww / 2;
                    int cy = yy + hh / 2;

                    ww = ww * s / 6;
                    hh = hh * s / 6;

                    xx = cx - ww / 2;
                    yy = cy - hh / 2;
                    break;
                }
            }
        }
        drawRectFrame(g, xx, yy, ww, hh, color);
    }

}
