import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener
{
    public static String message;

    public static int[] settings;

    public static InputStream resourceStream;

    public static long frameTime;

    private static long baseTime;

    private static boolean paused;

    private static long lastTickTime;

    private static long pauseTime;

    public static int levelIndex;

    private static final short[] cosTable;

    public static pacmanparty midlet;

    public static Sprite[] sprites;

    public static int phase;

    public static int gameMode;

    public static boolean soundEnabled;

    public static int cursorY;

    public static short[] frameData;

    public static int playerFrame;

    public static int centerX;

    public static Graphics bufferGraphics;

    public static short stepCount;

    public static int centerY;

    public static int cameraX;

    public static int cameraY;

    public static int anchorY;

    public static int keyState;

    public static int dataPos;

    public static int columnOffset;

    public static int currentMap;

    public static int bonusScore;

    public static int readPos;

    public static int menuOffset;

    public static int menuIndex;

    public static int currentState;

    public static int[] actorMasks;

    public static int[] actorX;

    public static int choicesLeft;

    public static int choicesMade;

    public static int deathAnim;

    public static int previousState;

    public static int nextState;

    public static boolean isMultiplayer;

    public static int stateCounter;

    public static int playerState;

    public static int gameState;

    public static int difficulty;

    public static int pendingChoice;

    public static int levelCompleteFlag;

    public static long elapsedNanos;

    public static long introTimer2;

    public static long introTimer;

    public static Actor introSprite;

    public static int progressWidth;

    public static int hudWidth;

    public static boolean gameLoaded;

    public static int bonusIndex;

    public static int[] previousCounts;

    public static int[] labelColors;

    public static boolean musicOn;

    public static int textWidth;

    public static short[] cookies;

    public static byte[] slotStates;

    public static byte houseKind;

    public static Actor hudSprite;

    public static int achievementFlag;

    public static short[] thresholds;

    public static byte[] slotIcons;

    // Framed box; the given fill colour is only used in modes 80/16 and 90/5
    private static void drawBox(final Graphics g, int x, int y, int w, int h, int color) {
        // Outside mode 80 with state 16 and mode 90 with game state 5, the caller's colour is
        // always replaced by -3501759.
        if ((PacmanCanvas.gameMode != 80 || PacmanCanvas.currentState != 16) && (PacmanCanvas.gameMode != 90 || PacmanCanvas.gameState != 5)) {
            color = -3501759;
        }
        g.setColor(4990996);
        g.fillRect(x, y, w, h);
        g.setColor(16444301);
        // Layers from the outside in: a 1-pixel frame in 4990996, a 1-pixel outline in 16444301,
        // then the fill. For w = 10 the frame is on columns 0 and 9, the outline on 1 and 8, and
        // the fill on 2 to 7.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        // Only the low 24 bits are kept, so negative constants such as -3501759 become plain RGB.
        g.setColor(color & 0xffffff);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static int drawLabelBlock(final Graphics g, final int x, int y, final int w, final int h, final int anchor) {
        return drawLabelBlockInner(g, x, y, w, h, anchor, true);
    }

    /**
     * With scroll set, a list shorter than a page shrinks the box to fit its items, and the anchor
     * places it inside the original h. Anchor 2 centres it and 32 bottom-aligns it. For h = 128, 3
     * items, lineHeight 10 and border 4: maxH = 38, and anchor 2 moves y down by 45.
     */
    private static int drawLabelBlockInner(final Graphics g, final int x, int y, final int w, int h, final int anchor, final boolean scroll) {
        TextRenderer.setFont(0);
        int maxH = 0;
        int border = getBorderWidth();
        if (scroll) {
            maxH = h;
            if (MenuScreen.itemCount < MenuScreen.pageSize) {
                maxH = MenuScreen.itemCount * TextRenderer.lineHeight + 2 * border;
            }
        }
        switch (anchor) {
        	case 2: {
        		y += (h - maxH) / 2;
        		break;
        	}
        	case 32: {
        		y += h - maxH;
        		break;
        	}
        }
        if (scroll) {
            h = maxH;
        }
        drawTransitionScaled(g, x, y, w, h, PacmanCanvas.labelColors[PacmanCanvas.bonusIndex]);
        int result = y;
        // During a countdown only the frame is drawn, and -1 is returned instead of the top y.
        if (PacmanCanvas.isCountingDown()) {
            return -1;
        }
        int innerX = x + border;
        int innerY = y + border;
        int innerW = w - border * 2;
        int innerH = h - border * 2;
        if (scroll) {
            MenuScreen.paintList(g, innerX, innerY, innerW, innerH);
        }
        else {
            MenuScreen.paintListInner(g, innerX, innerY, innerW, innerH, false);
        }
        return result;
    }

    private static void drawTextLabel(final Graphics g, final int font, final int bgColor, final String s, int x, int y, final int anchor, final int forcedW) {
        TextRenderer.setFont(font);
        int lines = 0;
        // A forcedW of -1 means the width is measured from the wrapped text.
        int w = (forcedW != -1) ? forcedW : TextRenderer.stringWidth(TextRenderer.wrapText(s));
        int h = TextRenderer.lineHeight;
        // The anchor bits match the Graphics constants: 4 LEFT, 8 RIGHT, 1 HCENTER, 16 TOP, 32
        // BOTTOM, 2 VCENTER. LEFT and TOP add 3 pixels of padding. RIGHT and BOTTOM move the whole
        // box to the other side of the point.
        if ((anchor & 0x4) != 0x0) {
            x += 3;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= 3 + w;
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= w / 2;
        }
        if ((anchor & 0x10) != 0x0) {
            y += 3;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= 3 + h;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= h / 2;
        }
        // The box pads the text by 3 pixels on each side, with one more pixel on the left.
        drawBox(g, x - 3 - 1, y - 3, forcedW + 6, h + 6, bgColor);
        // Position is already resolved, so the text is drawn at TOP|LEFT (20).
        TextRenderer.drawText(g, s, x, y, 20);
    }

    private static void renderStatus(final Graphics g) {
        // The screen is blanked whenever isIdle() disagrees with gameLoaded.
        if (isIdle() != PacmanCanvas.gameLoaded) {
            fillScreen(g, 0);
        }
        else {
            renderMain(g);
        }
        switch (PacmanCanvas.gameState) {
            case 2: {
                // The clip is reset to the full 128x160 screen, because renderMain may have left a
                // panel clip in place.
                g.setClip(0, 0, 128, 160);
                TextRenderer.setFont(0);
                drawLabelBlock(g, 4, 16, 120, 128, 2);
                if (!isCountingDown()) {
                    MenuScreen.paintArrow(g, 1, 9);
                    break;
                }
                break;
            }
            case 1: {
                g.setClip(0, 0, 128, 160);
                TextRenderer.setFont(0);
                // By default the box sits just above the vertical centre at 80; playerState 9
                // moves it to y = 20.
                int y = 80 - TextRenderer.lineHeight;
                if (PacmanCanvas.playerState == 9) {
                    y = 20;
                }
                int lines = 3;
                // One extra line is reserved when text 194 wraps at width 78.
                if (TextRenderer.countLines(194, 78) > 1) {
                    ++lines;
                }
                String message = "";
                // Text 194 blinks: it is shown for phases 0 to 4 of every 10 and blank for 5 to 9.
                // When it wraps, the blank half adds a newline so the box keeps the same number of
                // lines.
                if (PacmanCanvas.phase % 10 < 5) {
                    message = TextRenderer.getText(194);
                }
                else if (TextRenderer.countLines(194, 78) > 1) {
                    message += "\n";
                }
                // The shown number is elapsedNanos / 1000, so 12345 displays as 12.
                TextRenderer.drawTextBox(g, TextRenderer.wrapText(message + "\n" + TextRenderer.getText(193) + ":" + PacmanCanvas.elapsedNanos / 1000L), 25, y, 78, TextRenderer.lineHeight * lines, 0, 3);
                break;
            }
            case 6: {
                g.setClip(0, 0, 128, 160);
                g.setColor(5451520);
                g.fillRect(0, 0, 128, 20);
                // In state 6 the whole screen is filled only when isIdle() and gameLoaded
                // disagree; otherwise only the top 20-pixel strip is.
                if (isIdle() != PacmanCanvas.gameLoaded) {
                    g.setColor(5451520);
                    g.fillRect(0, 0, 128, 160);
                }
                drawBonusMenu(g);
                break;
            }
        }
    }

    private static void renderMain(final Graphics g) {
        if (isRoundActive()) {
            fillScreen(g, 5451520);
            drawChoiceMenu(g);
        }
        else {
            setPanelClip(g);
            switch (PacmanCanvas.playerState) {
                case 0: {
                    StatePainter.drawIdle(g);
                    break;
                }
                case 1: {
                    StatePainter.drawStep(g);
                    break;
                }
                case 2: {
                    StatePainter.drawHit(g);
                    break;
                }
                case 3: {
                    StatePainter.drawWin(g);
                    break;
                }
                default:
            }
            if (PacmanCanvas.introTimer > 0L) {
                setPanelClip(g);
                // The frame index is introTimer / 1000, so 2500 draws frame 2. A value of exactly
                // 3999 draws nothing.
                if (PacmanCanvas.introTimer != 3999L) {
                    int time = (int)PacmanCanvas.introTimer / 1000;
                    // the last second shows frame 22
                    if (time == 0) {
                        time = 22;
                    }
                    PacmanCanvas.sprites[19].drawFrame(g, 0 + time, 0, 64, PacmanCanvas.progressWidth, 0);
                }
            }
            else if (PacmanCanvas.introSprite != null) {
                PacmanCanvas.introSprite.draw(g);
            }
            if (isRoundActive()) {
                drawChoiceMenu(g);
            }
            else {
                if (PacmanCanvas.introTimer2 > 0L) {
                    drawDelayTimer(g);
                }
                drawArrows(g);
            }
        }
    }

    private static void drawArrows(final Graphics g) {
        // Modes 50 and 55 never show the arrows. drawTimerText also skips those modes.
        if (PacmanCanvas.gameMode != 50 && PacmanCanvas.gameMode != 55) {
            MenuScreen.paintArrow(g, 2, 6);
        }
    }

    private static void drawDelayTimer(final Graphics g) {
        // As with the intro timer, 2500 gives frame 2, drawn at the screen centre (64, 80).
        int time = (int)PacmanCanvas.introTimer2 / 1000;
        PacmanCanvas.sprites[19].drawFrame(g, 0 + time, 0, 64, 80, 0);
    }

    public static void drawOverlay(Graphics g, int which) {
        drawTimerText(g, which, false);
    }

    private static void drawTimerText(Graphics g, int which, boolean noBox) {
        // The timer text appears only outside a round, play and the intro, and never in modes 50
        // or 55.
        if (!isRoundActive() && !isPlaying() 
            && !isIntro()
            && PacmanCanvas.gameMode != 50 
            && PacmanCanvas.gameMode != 55) {
            int halign = 3;
            int x = 64;
            int y = 80;
            // In the bottom corners the label is raised by the height of sprite 11, frame 6, plus
            // one pixel, so it sits above that sprite.
            if ((which & 0x8) != 0x0 && (which & 0x20) != 0x0) {
                halign = 40;
                x = 127;
                y = 159 - (PacmanCanvas.sprites[11].getFrameSize(6, 0) + 1);
            }
            else if ((which & 0x4) != 0x0 && (which & 0x20) != 0x0) {
                halign = 36;
                x = 1;
                y = 159 - (PacmanCanvas.sprites[11].getFrameSize(6, 0) + 1);
            }
            else {
                if ((which & 0x4) != 0x0) {
                    halign = 6;
                    x = 1;
                }
                else if ((which & 0x8) != 0x0) {
                    halign = 10;
                    x = 127;
                }
                if ((which & 0x10) != 0x0) {
                    halign = 17;
                    y = 1;
                    if (noBox || isIdle()) {
                        // At the top edge, the text moves below the HUD strip when noBox is set or
                        // isIdle() is true.
                        y = 1 + PacmanCanvas.hudWidth;
                    }
                }
                else if ((which & 0x20) != 0x0) {
                    halign = 33;
                    y = 159;
                    if (noBox) {
                        y = 159 - PacmanCanvas.hudWidth;
                    }
                }
            }
            TextRenderer.setFont(0);
            // The box width is measured once from a two-digit sample plus 2 pixels, so the box
            // does not change size as the number changes.
            int boxW = TextRenderer.stringWidth(TextRenderer.wrapText(TextRenderer.getText(193) + ":45")) + 2;
            int fontIdx = 0;
            // drawBox replaces this colour unless it is in mode 80 with state 16 or mode 90 with
            // game state 5.
            int bgColor = -863941878;
            String label = TextRenderer.getText(193) + ":";
            // keep the label width stable for single-digit seconds
            if (PacmanCanvas.elapsedNanos < 10000L) {
                label += " ";
            }
            drawTextLabel(g, fontIdx, bgColor, label + PacmanCanvas.elapsedNanos / 1000L, x, y, halign, boxW);
        }
    }

    /**
     * The third argument is ignored; the fill always covers the full 128x160 screen.
     */
    public static void clearScreen(final Graphics g, final int color, final int ignored) {
        fillRectColor(g, color, 0, 0, 128, 160);
    }

    public static void fillRectColor(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawBonusMenu(final Graphics g) {
        if (hasActiveSlot()) {
            TextRenderer.setFont(0);
            int menuY = 0;
            int menuH = 0;
            int menuX = 21;
            int menuW = 86;
            // The menu height is the slot icon height, plus the header height (textWidth), plus
            // the wrapped description, plus both borders. For a total of 100 the menu starts at y
            // = 30. It is never placed above hudWidth.
            int typeW = MenuScreen.bonusIcon[PacmanCanvas.slotIcons[PacmanCanvas.houseKind]];
            // The description is wrapped to the inner width of the 86-pixel box, the same width
            // used for textWidth.
            int valueH = TextRenderer.countLines(0 + PacmanCanvas.houseKind, menuW - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.spacing());
            menuH = typeW + PacmanCanvas.textWidth + valueH + 2 * getBorderWidth();
            menuY = (160 - menuH) / 2;
            if (menuY < PacmanCanvas.hudWidth) {
                menuY = PacmanCanvas.hudWidth;
            }
            drawTransitionScaled(g, menuX, menuY, menuW, menuH, -1270077420);
            if (!isCountingDown()) {
                int textY = menuY + getBorderWidth();
                int textX = menuX + getBorderWidth();
                int textW = menuW - getBorderWidth() * 2;
                TextRenderer.drawNumber(g, 199, textX, textY, textW, PacmanCanvas.textWidth, 0, 3);
                // The icon is centred on x = 64, between the header and the description.
                PacmanCanvas.hudSprite.setPosition(64, textY + typeW + PacmanCanvas.textWidth);
                PacmanCanvas.hudSprite.draw(g);
                TextRenderer.drawNumber(g, 0 + PacmanCanvas.houseKind, textX, textY + typeW + PacmanCanvas.textWidth, textW, valueH, 0, 3);
                MenuScreen.paintArrow(g, 1, 9);
                drawArrows(g);
            }
        }
    }

    /**
     * A houseKind of -1 means no slot is on screen.
     */
    public static void resetSlots() {
        for (int i = 0; i < 18; ++i) {
            PacmanCanvas.cookies[i] = 0;
        }
        for (int i = 0; i < 26; ++i) {
            PacmanCanvas.slotStates[i] = 0;
        }
        PacmanCanvas.houseKind = -1;
        for (int i = 0; i < 3; ++i) {
            PacmanCanvas.previousCounts[i] = 0;
        }
    }

    private static void initSlots() {
        // This is the only place the counter and state arrays are allocated. It must run before
        // resetSlots, checkSlots or any record method.
        MenuScreen.scroller = new Actor(1, 20);
        PacmanCanvas.cookies = new short[18];
        PacmanCanvas.slotStates = new byte[26];
        PacmanCanvas.houseKind = -1;
        (PacmanCanvas.hudSprite = new Actor(-1, 20)).setFrame(-1);
        PacmanCanvas.musicOn = false;
    }

    /**
     * This shows slot achievementFlag + 1 whatever its state. Callers keep the result below 26:
     * the walk starts from -1 and is guarded by the check in updateSlots.
     */
    private static void advanceSlot() {
        ++PacmanCanvas.achievementFlag;
        PacmanCanvas.houseKind = (byte)PacmanCanvas.achievementFlag;
        PacmanCanvas.hudSprite.setType((short)PacmanCanvas.slotIcons[PacmanCanvas.houseKind]);
        PacmanCanvas.musicOn = true;
        MenuScreen.initPreview();
        TextRenderer.setFont(0);
        // textWidth is the height of header text 199 in pixels. For example, 2 lines × (lineHeight
        // 10 + spacing 2) = 24.
        PacmanCanvas.textWidth = TextRenderer.countLines(199, 86 - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.spacing());
    }

    /**
     * Returns true whenever a slot was on screen at entry, even on the frame it is dismissed.
     */
    private static boolean updateSlots() {
        if (PacmanCanvas.houseKind != -1) {
            PacmanCanvas.hudSprite.update();
            // musicOn stays set only until the next update after a slot appears.
            if (PacmanCanvas.musicOn) {
                PacmanCanvas.musicOn = false;
            }
            if (isHeld(16416L, 16416L)) {
                // A dismissed slot becomes state 2, so checkSlots never shows it again.
                PacmanCanvas.slotStates[PacmanCanvas.houseKind] = 2;
                PacmanCanvas.houseKind = -1;
                // During a walk started at 494, the next index is shown each time, stopping after
                // slot 25.
                if (PacmanCanvas.achievementFlag + 1 < 26 && PacmanCanvas.achievementFlag >= 0) {
                    advanceSlot();
                }
                // checkSlots can show a pending slot only if the walk did not already choose one.
                // If neither chose one, saveSlot(2) runs.
                checkSlots();
                if (PacmanCanvas.houseKind == -1) {
                    MenuScreen.saveSlot(2);
                    PacmanCanvas.musicOn = true;
                }
                stopTimerSlot();
            }
            return true;
        }
        // A walk through all slots starts only from achievementFlag -1, and it first clears every
        // counter and state.
        if (PacmanCanvas.achievementFlag == -1 && isHeld(512L, 512L)) {
            resetSlots();
            advanceSlot();
        }
        return false;
    }

    private static boolean hasActiveSlot() {
        return PacmanCanvas.houseKind != -1;
    }

    // Unlocks every slot whose threshold is reached and shows the first pending one
    public static void checkSlots() {
        // Slot states are 0 locked, 1 unlocked but not yet shown, and 2 shown. Each slot is
        // checked at most once per call, and only while it is 0. Pairs such as 0 and 1 read the
        // same counter with different thresholds.
        for (int i = 0; i < 26; ++i) {
            if (PacmanCanvas.slotStates[i] == 0) {
                switch (i) {
                    case 0: {
                        if (PacmanCanvas.thresholds[0] <= PacmanCanvas.cookies[0]) {
                            PacmanCanvas.slotStates[0] = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (PacmanCanvas.thresholds[1] <= PacmanCanvas.cookies[0]) {
                            PacmanCanvas.slotStates[1] = 1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (PacmanCanvas.thresholds[2] <= PacmanCanvas.cookies[1]) {
                            PacmanCanvas.slotStates[2] = 1;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (PacmanCanvas.thresholds[3] <= PacmanCanvas.cookies[1]) {
                            PacmanCanvas.slotStates[3] = 1;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (PacmanCanvas.thresholds[4] <= PacmanCanvas.cookies[2]) {
                            PacmanCanvas.slotStates[4] = 1;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (PacmanCanvas.thresholds[5] <= PacmanCanvas.cookies[3]) {
                            PacmanCanvas.slotStates[5] = 1;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // Slots 6 and 7 need the number of set bits among bits 0 to 6 to equal the
                        // threshold exactly. A lower or higher count does not unlock.
                        int count = 0;
                        for (int j = 0; j <= 6; ++j) {
                            if ((PacmanCanvas.cookies[4] & 1 << j) != 0x0) {
                                ++count;
                            }
                        }
                        if (PacmanCanvas.thresholds[6] == count) {
                            PacmanCanvas.slotStates[6] = 1;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        int count = 0;
                        for (int j = 0; j <= 6; ++j) {
                            if ((PacmanCanvas.cookies[5] & 1 << j) != 0x0) {
                                ++count;
                            }
                        }
                        if (PacmanCanvas.thresholds[7] == count) {
                            PacmanCanvas.slotStates[7] = 1;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (PacmanCanvas.thresholds[8] <= PacmanCanvas.cookies[6]) {
                            PacmanCanvas.slotStates[8] = 1;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (PacmanCanvas.thresholds[9] <= PacmanCanvas.cookies[7]) {
                            PacmanCanvas.slotStates[9] = 1;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (PacmanCanvas.thresholds[10] <= PacmanCanvas.cookies[8]) {
                            PacmanCanvas.slotStates[10] = 1;
                            break;
                        }
                        break;
                    }
                    case 11: {
                        if (PacmanCanvas.thresholds[11] <= PacmanCanvas.cookies[8]) {
                            PacmanCanvas.slotStates[11] = 1;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (PacmanCanvas.thresholds[12] <= PacmanCanvas.cookies[9]) {
                            PacmanCanvas.slotStates[12] = 1;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (PacmanCanvas.thresholds[13] <= PacmanCanvas.cookies[9]) {
                            PacmanCanvas.slotStates[13] = 1;
                            break;
                        }
                        break;
                    }
                    case 14: {
                        if (PacmanCanvas.thresholds[14] <= PacmanCanvas.cookies[10]) {
                            PacmanCanvas.slotStates[14] = 1;
                            break;
                        }
                        break;
                    }
                    case 15: {
                        if (PacmanCanvas.thresholds[15] <= PacmanCanvas.cookies[10]) {
                            PacmanCanvas.slotStates[15] = 1;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (PacmanCanvas.thresholds[16] <= PacmanCanvas.cookies[11]) {
                            PacmanCanvas.slotStates[16] = 1;
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (PacmanCanvas.thresholds[17] <= PacmanCanvas.cookies[11]) {
                            PacmanCanvas.slotStates[17] = 1;
                            break;
                        }
                        break;
                    }
                    case 18: {
                        if (PacmanCanvas.thresholds[18] <= PacmanCanvas.cookies[12]) {
                            PacmanCanvas.slotStates[18] = 1;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (PacmanCanvas.thresholds[19] <= PacmanCanvas.cookies[12]) {
                            PacmanCanvas.slotStates[19] = 1;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (PacmanCanvas.thresholds[20] <= PacmanCanvas.cookies[13]) {
                            PacmanCanvas.slotStates[20] = 1;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        // This is an exact match, not a minimum. A counter past the threshold, or
                        // set to -1 by recordDot, does not unlock the slot.
                        if (PacmanCanvas.thresholds[21] == PacmanCanvas.cookies[14]) {
                            PacmanCanvas.slotStates[21] = 1;
                            break;
                        }
                        break;
                    }
                    case 22: {
                        // Slots 22 to 24 unlock when any threshold bit is set in counter 16.
                        if ((PacmanCanvas.thresholds[22] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[22] = 1;
                            break;
                        }
                        break;
                    }
                    case 23: {
                        if ((PacmanCanvas.thresholds[23] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[23] = 1;
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if ((PacmanCanvas.thresholds[24] & PacmanCanvas.cookies[16]) != 0x0) {
                            PacmanCanvas.slotStates[24] = 1;
                            break;
                        }
                        break;
                    }
                    case 25: {
                        if (PacmanCanvas.thresholds[25] <= PacmanCanvas.cookies[17]) {
                            PacmanCanvas.slotStates[25] = 1;
                            break;
                        }
                        break;
                    }
                    case 26: {
                        if ((PacmanCanvas.thresholds[26] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[26] = 1;
                            break;
                        }
                        break;
                    }
                    case 27: {
                        if ((PacmanCanvas.thresholds[27] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[27] = 1;
                            break;
                        }
                        break;
                    }
                    case 28: {
                        if ((PacmanCanvas.thresholds[28] & PacmanCanvas.cookies[15]) != 0x0) {
                            PacmanCanvas.slotStates[28] = 1;
                            break;
                        }
                        break;
                    }
                }
            }
            // Only the first unlocked slot is shown per call; later ones stay at 1 for a later
            // call. Slots 10 and 11 are shown only in mode 80.
            if (PacmanCanvas.houseKind == -1 && PacmanCanvas.slotStates[i] == 1 && (PacmanCanvas.gameMode == 80 || (i != 10 && i != 11))) {
                MenuScreen.saveSlot(2);
                PacmanCanvas.houseKind = (byte)i;
                PacmanCanvas.hudSprite.setType((short)PacmanCanvas.slotIcons[PacmanCanvas.houseKind]);
                resetSlotTimer();
                PacmanCanvas.musicOn = true;
                MenuScreen.initPreview();
                TextRenderer.setFont(0);
                PacmanCanvas.textWidth = TextRenderer.countLines(199, 86 - getBorderWidth() * 2) * (TextRenderer.lineHeight + TextRenderer.spacing());
            }
        }
    }

    /**
     * Ids that share a counter in checkSlots return the same value. Ids with no case here return
     * 0.
     */
    public static int getCounter(final int id) {
        int result = 0;
        switch (id) {
            case 0:
            case 1: {
                result = PacmanCanvas.cookies[0];
                break;
            }
            case 2:
            case 3: {
                result = PacmanCanvas.cookies[1];
                break;
            }
            case 8: {
                result = PacmanCanvas.cookies[6];
                break;
            }
            case 9: {
                result = PacmanCanvas.cookies[7];
                break;
            }
            case 10:
            case 11: {
                result = PacmanCanvas.cookies[8];
                break;
            }
            case 12:
            case 13: {
                result = PacmanCanvas.cookies[9];
                break;
            }
            case 14:
            case 15: {
                result = PacmanCanvas.cookies[10];
                break;
            }
            case 16:
            case 17: {
                result = PacmanCanvas.cookies[11];
                break;
            }
            case 18:
            case 19: {
                result = PacmanCanvas.cookies[12];
                break;
            }
            case 20: {
                result = PacmanCanvas.cookies[13];
                break;
            }
            case 6: {
                result = 0;
                for (int i = 0; i <= 6; ++i) {
                    if ((PacmanCanvas.cookies[4] & 1 << i) != 0x0) {
                        ++result;
                    }
                }
                break;
            }
            case 7: {
                result = 0;
                for (int i = 0; i < 4; ++i) {
                    if ((PacmanCanvas.cookies[5] & 1 << i) != 0x0) {
                        ++result;
                    }
                }
                break;
            }
        }
        return result;
    }

    public static void recordDot() {
        // The short counter wraps to -32768 after 32767.
        ++PacmanCanvas.cookies[0];
        // The first dot while counter 14 is 0 sets it to -1.
        if (PacmanCanvas.cookies[14] == 0) {
            PacmanCanvas.cookies[14] = -1;
        }
    }

    private static void recordEvent1() {
        ++PacmanCanvas.cookies[1];
    }

    private static void recordEvent2() {
        ++PacmanCanvas.cookies[2];
    }

    private static void recordEvent3() {
        ++PacmanCanvas.cookies[3];
    }

    private static void setBit4(final int n) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n2 = 4;
        // Only n from 0 to 15 fits in the short; checkSlots reads bits 0 to 6.
        cookies[n2] |= (short)(1 << n);
    }

    private static void setBit5(final int n) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n2 = 5;
        cookies[n2] |= (short)(1 << n);
    }

    private static void updateCounter6(final boolean b) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n = 6;
        final short n2;
        // This is a streak: true extends it and false resets it to 0. updateCounter7 follows the
        // same rule.
        if (b) {
            n2 = (short)(cookies[n] + 1);
        }
        else {
            n2 = 0;
        }
        cookies[n] = n2;
    }

    private static void updateCounter7(final boolean b) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n = 7;
        final short n2;
        if (b) {
            n2 = (short)(cookies[n] + 1);
        }
        else {
            n2 = 0;
        }
        cookies[n] = n2;
    }

    public static void addToCounter8(final int n) {
        PacmanCanvas.cookies[8] += n;
    }

    public static void addToCounter9(final int n) {
        PacmanCanvas.cookies[9] += n;
    }

    private static void recordEvent10() {
        ++PacmanCanvas.cookies[10];
    }

    private static void recordEvent11() {
        ++PacmanCanvas.cookies[11];
    }

    private static void recordEvent12() {
        ++PacmanCanvas.cookies[12];
    }

    private static void addToCounter13(final int n) {
        PacmanCanvas.cookies[13] += n;
    }

    private static void addCounter14One() {
        addCounter14(1);
    }

    private static void addCounter14(final int n) {
        // Counter 14 changes here only in multiplayer.
        if (PacmanCanvas.isMultiplayer) {
            final short[] cookies = PacmanCanvas.cookies;
            final int n2 = 14;
            cookies[n2] += n;
        }
    }

    private static void resetCounter14() {
        PacmanCanvas.cookies[14] = 0;
    }

    public static void setBit16(final int n) {
        final short[] cookies = PacmanCanvas.cookies;
        final int n2 = 16;
        cookies[n2] |= (short)(1 << n);
    }

    public static void incrementCounter17() {
        final short[] cookies = PacmanCanvas.cookies;
        final int n = 17;
        ++cookies[n];
    }

    /**
     * Every pending slot, including the one on screen, becomes shown without being displayed, and
     * the display is cleared.
     */
    public static void releaseSlots() {
        for (int i = 0; i < 26; ++i) {
            if (PacmanCanvas.slotStates[i] == 1) {
                PacmanCanvas.slotStates[i] = 2;
            }
        }
        PacmanCanvas.houseKind = -1;
    }
}
