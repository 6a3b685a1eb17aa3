/**
 * The rules of the four minigames, playerState 0 to 3: Dash (a race, places in finishing order),
 * Dodge (falling rocks, places in elimination order, extra lives save a player once), Collect
 * (cookies, places by how many) and Signal (press 5 when the light turns green, places by reaction
 * time). Player 0 plays with the keys; the framework's computer players are 1 and 2. Each level
 * loads its sheet through minigameSheetIds/slotParams, runs only while the minigame plays
 * (minigameState 4) and ends by its rule or when timeLeftMillis, its time in milliseconds, runs
 * out.
 */
public final class MenuRenderer {
    // Shared by the levels: positions in pixels, per-player values and the items on screen.
    public static int[] playerX = new int[3];
    public static int[] playerY = new int[3];
    public static int[] value = new int[3];
    public static boolean[] out = new boolean[3];
    public static int[] itemX = new int[4];
    public static int[] itemY = new int[4];
    public static int[] itemSpeed = new int[4];
    public static long clock;
    public static long signalAt;
    // Frames a computer player takes to react to green.
    private static int[] reaction = new int[3];

    private static int rnd(int n) {
        return (PacmanCanvas.random.nextInt() & Integer.MAX_VALUE) % n;
    }

    private static boolean playing() {
        return PacmanCanvas.minigameState == 4;
    }

    // One sheet per level; sheet k has its image in "i" entry k + 1.
    private static void loadSheet(int sheet) {
        PacmanCanvas.slotCount = 1;
        PacmanCanvas.minigameSheetIds[0] = sheet;
        PacmanCanvas.slotParams[0] = sheet + 1;
        for (int p = 0; p < 3; p++) {
            int character = PacmanCanvas.colorSlots[p];
            PacmanCanvas.minigameActors[p] = new Actor(1, PacmanCanvas.charTable[character * 4 + 0]);
            PacmanCanvas.minigameActors[p].setPalette(PacmanCanvas.charTable[character * 4 + 2]);
        }
    }

    private static void place(int p, int px, int py, int anim) {
        playerX[p] = px;
        playerY[p] = py;
        value[p] = 0;
        out[p] = false;
        PacmanCanvas.minigameActors[p].setPosition(px, py);
        PacmanCanvas.minigameActors[p].setAnimation(anim);
    }

    private static void move(int p, int dx, int dy, int minX, int minY, int maxX, int maxY) {
        playerX[p] = Math.min(maxX, Math.max(minX, playerX[p] + dx));
        playerY[p] = Math.min(maxY, Math.max(minY, playerY[p] + dy));
        PacmanCanvas.minigameActors[p].setPosition(playerX[p], playerY[p]);
    }

    private static int keyX() {
        return (PacmanCanvas.isDown(32784L, 32772L) ? -1 : 0) + (PacmanCanvas.isDown(65600L, 65792L) ? 1 : 0);
    }

    private static int keyY() {
        return (PacmanCanvas.isDown(131076L, 131136L) ? -1 : 0) + (PacmanCanvas.isDown(262400L, 262160L) ? 1 : 0);
    }

    // Players not yet placed, best first by value; ties go at random.
    private static int[] byValue() {
        int[] order = {0, 1, 2};
        for (int i = 0; i < 3; i++) {
            int j = rnd(3);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2 - i; j++) {
                if (value[order[j]] < value[order[j + 1]]) {
                    int t = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = t;
                }
            }
        }
        return order;
    }

    private static void clearOutFlags() {
        for (int p = 0; p < 3; p++) {
            out[p] = false;
        }
    }

    // ---- Dash: three lanes; each press of 5 is a step; the first across the line wins.

    public static void loadLevel1() {
        loadSheet(13);
    }

    public static void resetLevel1() {
        for (int p = 0; p < 3; p++) {
            place(p, 10, 60 + 35 * p, 1);
        }
    }

    public static void startLevel1() {
        resetLevel1();
        PacmanCanvas.timeLeftMillis = 20000L;
    }

    public static void updateLevel1() {
        if (!playing()) {
            return;
        }
        for (int p = 0; p < 3; p++) {
            if (out[p]) {
                continue;
            }
            boolean step = p == 0 ? PacmanCanvas.isJustPressed(16416L, 16416L) : rnd(100) < 45;
            PacmanCanvas.minigameActors[p].setAnimation(step ? 2 : 1);
            if (step) {
                move(p, 4, 0, 0, 0, 120, 160);
            }
            if (playerX[p] >= 114) {
                out[p] = true;
                PacmanCanvas.placeFromFront(p);
            }
        }
        // With two across the line, or when the time is up, the rest follow by distance.
        if ((PacmanCanvas.timeLeftMillis <= 0L || PacmanCanvas.choicesMade == 2) && PacmanCanvas.choicesMade < 3) {
            for (int p = 0; p < 3; p++) {
                value[p] = out[p] ? -1 : playerX[p];
            }
            int[] order = byValue();
            for (int i = 0; i < 3; i++) {
                if (!out[order[i]]) {
                    out[order[i]] = true;
                    PacmanCanvas.placeFromFront(order[i]);
                }
            }
        }
        if (PacmanCanvas.choicesMade == 3) {
            PacmanCanvas.startRound();
        }
    }

    public static void unloadLevel1() {
        clearOutFlags();
    }

    // ---- Dodge: rocks fall; a hit costs an extra life or puts the player out; the last one in wins.

    public static void loadLevel2() {
        loadSheet(14);
    }

    public static void resetLevel2() {
        for (int p = 0; p < 3; p++) {
            place(p, 30 + 34 * p, 156, 1);
        }
        for (int i = 0; i < 4; i++) {
            itemX[i] = 8 + rnd(112);
            itemY[i] = 20 - 35 * i;
            itemSpeed[i] = 3 + rnd(3);
        }
    }

    public static void startLevel2() {
        resetLevel2();
        PacmanCanvas.timeLeftMillis = 25000L;
    }

    public static void updateLevel2() {
        if (!playing()) {
            return;
        }
        clock++;
        for (int i = 0; i < 4; i++) {
            itemY[i] += itemSpeed[i];
            if (itemY[i] > 165) {
                itemX[i] = 8 + rnd(112);
                itemY[i] = 20;
                itemSpeed[i] = 3 + rnd(3);
            }
        }
        for (int p = 0; p < 3; p++) {
            if (out[p]) {
                continue;
            }
            int dx = keyX();
            if (p != 0) {
                // A computer player steps away from the lowest rock above it, now and then wrongly.
                int danger = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(itemX[i] - playerX[p]) < 14 && itemY[i] < playerY[p] && (danger < 0 || itemY[i] > itemY[danger])) {
                        danger = i;
                    }
                }
                dx = danger < 0 || rnd(100) < 35 ? 0 : itemX[danger] < playerX[p] ? 1 : -1;
            }
            move(p, 3 * dx, 0, 8, 0, 120, 160);
            if (PacmanCanvas.savedByLife[p] && clock % 15 == 0) {
                PacmanCanvas.clearSavedByLife(p);
            }
            for (int i = 0; i < 4; i++) {
                if (!out[p] && !PacmanCanvas.savedByLife[p] && PacmanCanvas.intersects(playerX[p] - 6, playerY[p] - 14, 12, 14, itemX[i] - 4, itemY[i] - 4, 8, 8)) {
                    itemY[i] = 170;
                    if (!PacmanCanvas.tryUseLife(p)) {
                        out[p] = true;
                        PacmanCanvas.minigameActors[p].setAnimation(-1);
                        PacmanCanvas.placeFromBack(p);
                    }
                }
            }
        }
        if (PacmanCanvas.timeLeftMillis <= 0L || PacmanCanvas.choicesLeft == 1) {
            // Those still in are placed by extra lives left, the player with more placed higher.
            for (int p = 0; p < 3; p++) {
                value[p] = out[p] ? 1000 : PacmanCanvas.actors[p].getCounter();
            }
            int[] order = byValue();
            for (int i = 2; i >= 0; i--) {
                if (!out[order[i]] && PacmanCanvas.choicesLeft > 0) {
                    out[order[i]] = true;
                    PacmanCanvas.placeFromBack(order[i]);
                }
            }
        }
        if (PacmanCanvas.choicesLeft == 0) {
            PacmanCanvas.startRound();
        }
    }

    public static void unloadLevel2() {
        clearOutFlags();
    }

    // ---- Collect: cookies lie around; whoever has most when the time is up wins.

    public static void loadLevel3() {
        loadSheet(15);
    }

    public static void resetLevel3() {
        for (int p = 0; p < 3; p++) {
            place(p, 30 + 34 * p, 150, 1);
        }
        for (int i = 0; i < 4; i++) {
            itemX[i] = 10 + rnd(108);
            itemY[i] = 30 + rnd(100);
        }
    }

    public static void startLevel3() {
        resetLevel3();
        PacmanCanvas.timeLeftMillis = 20000L;
    }

    public static void updateLevel3() {
        if (!playing()) {
            return;
        }
        for (int p = 0; p < 3; p++) {
            int dx = keyX();
            int dy = keyY();
            int speed = 3;
            if (p != 0) {
                // A computer player walks to the nearest cookie, a little slower than the player.
                int best = 0;
                for (int i = 1; i < 4; i++) {
                    if (Math.abs(itemX[i] - playerX[p]) + Math.abs(itemY[i] - playerY[p]) < Math.abs(itemX[best] - playerX[p]) + Math.abs(itemY[best] - playerY[p])) {
                        best = i;
                    }
                }
                dx = itemX[best] > playerX[p] + 1 ? 1 : itemX[best] < playerX[p] - 1 ? -1 : 0;
                dy = itemY[best] > playerY[p] + 1 ? 1 : itemY[best] < playerY[p] - 1 ? -1 : 0;
                speed = rnd(100) < 60 ? 2 : 0;
            }
            move(p, speed * dx, speed * dy, 6, 34, 122, 158);
            for (int i = 0; i < 4; i++) {
                if (PacmanCanvas.intersects(playerX[p] - 6, playerY[p] - 14, 12, 14, itemX[i] - 3, itemY[i] - 3, 6, 6)) {
                    value[p]++;
                    PacmanCanvas.markDirty(p);
                    itemX[i] = 10 + rnd(108);
                    itemY[i] = 30 + rnd(100);
                }
            }
        }
        if (PacmanCanvas.timeLeftMillis <= 0L) {
            PacmanCanvas.assignOrder(value[0], value[1], value[2]);
        }
    }

    public static void unloadLevel3() {
        clearOutFlags();
    }

    // ---- Signal: the light turns green after a while; the quickest press of 5 wins, an early one loses.

    public static void loadLevel4() {
        loadSheet(16);
    }

    public static void resetLevel4() {
        for (int p = 0; p < 3; p++) {
            place(p, 30 + 34 * p, 150, 1);
            value[p] = -1;
            reaction[p] = 2 + p + rnd(4);
        }
        clock = 0L;
        signalAt = 15 + rnd(25);
    }

    public static void startLevel4() {
        resetLevel4();
        PacmanCanvas.timeLeftMillis = 10000L;
    }

    /**
     * clock counts frames of play; value is each player's reaction in frames, 99 for a press before
     * green or none at all.
     */
    public static void updateLevel4() {
        if (!playing()) {
            return;
        }
        clock++;
        for (int p = 0; p < 3; p++) {
            if (value[p] >= 0) {
                continue;
            }
            boolean press = p == 0 ? PacmanCanvas.isJustPressed(16416L, 16416L) : clock == signalAt + reaction[p] || rnd(400) == 0;
            if (press) {
                value[p] = clock < signalAt ? 99 : (int) (clock - signalAt);
                PacmanCanvas.minigameActors[p].setAnimation(2);
                PacmanCanvas.markDirty(p);
            }
        }
        if (value[0] >= 0 && value[1] >= 0 && value[2] >= 0 || PacmanCanvas.timeLeftMillis <= 0L) {
            for (int p = 0; p < 3; p++) {
                if (value[p] < 0) {
                    value[p] = 99;
                }
            }
            PacmanCanvas.assignOrder(-value[0], -value[1], -value[2]);
        }
    }

    public static void unloadLevel4() {
        clearOutFlags();
    }
}
