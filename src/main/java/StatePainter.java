import javax.microedition.lcdui.Graphics;

/**
 * The drawing of the four minigames of MenuRenderer: the field, the items from the level's own
 * sheet, the players (drawMinigameActor adds the eyes of a player an extra life saved), the HUD numbers
 * and the time left.
 */
public final class StatePainter {
    private static void drawPlayerFigures(Graphics g) {
        for (int p = 0; p < 3; p++) {
            PacmanCanvas.drawMinigameActor(g, p);
        }
    }

    private static void drawHudAndTimer(Graphics g, int value0, int value1, int value2) {
        PacmanCanvas.drawHud(g, value0, value1, value2);
        PacmanCanvas.drawOverlay(g, 0x20 | 8);
    }

    // Dash
    public static void drawIdle(Graphics g) {
        PacmanCanvas.fillScreen(g, 0x3C963C);
        g.setColor(0x2A702A);
        for (int p = 0; p < 3; p++) {
            g.fillRect(0, MenuRenderer.playerY[p] + 2, 128, 2);
        }
        PacmanCanvas.sprites[13].drawFrame(g, 0, 0, 120, 30, 0);
        drawPlayerFigures(g);
        drawHudAndTimer(g, -1, -1, -1);
    }

    // Dodge
    public static void drawStep(Graphics g) {
        PacmanCanvas.fillScreen(g, 0x283C5A);
        for (int i = 0; i < 4; i++) {
            PacmanCanvas.sprites[14].drawFrame(g, 0, 0, MenuRenderer.itemX[i], MenuRenderer.itemY[i], 0);
        }
        drawPlayerFigures(g);
        drawHudAndTimer(g, -1, -1, -1);
    }

    // Collect
    public static void drawHit(Graphics g) {
        PacmanCanvas.fillScreen(g, 0x6E5A3C);
        for (int i = 0; i < 4; i++) {
            PacmanCanvas.sprites[15].drawFrame(g, 0, 0, MenuRenderer.itemX[i], MenuRenderer.itemY[i], 0);
        }
        drawPlayerFigures(g);
        drawHudAndTimer(g, MenuRenderer.value[0], MenuRenderer.value[1], MenuRenderer.value[2]);
    }

    // Signal: red until signalAt, then green; each player's reaction shows once pressed.
    public static void drawWin(Graphics g) {
        PacmanCanvas.fillScreen(g, 0x202020);
        boolean green = PacmanCanvas.minigameState == 4 && MenuRenderer.clock >= MenuRenderer.signalAt;
        PacmanCanvas.sprites[16].drawFrame(g, green ? 1 : 0, 0, 64, 80, 0);
        drawPlayerFigures(g);
        drawHudAndTimer(g, MenuRenderer.value[0], MenuRenderer.value[1], MenuRenderer.value[2]);
    }
}
