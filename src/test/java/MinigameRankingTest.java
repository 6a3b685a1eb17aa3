import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The practice list's locks, and Collect and Signal, which rank the players by a value when the
 * round ends: cookies, reaction time. Each test starts on the main menu and ends on page 19.
 */
public class MinigameRankingTest {
    private static final int NO_KEY = 154;
    private static final int SELECT = 131;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    @Before
    public void onMainMenu() {
        Minigame.leave();
        Game.backToMainMenu();
    }

    /**
     * Label of the left soft key for the selected item. The page sets it before it moves the
     * selection, so it is read after a whole frame more.
     */
    private static int leftSoftKey() {
        Game.waitFrames(2);
        return MenuScreen.itemTable[19][MenuScreen.itemTable[19][0] - 1];
    }

    /**
     * Page 19 shows a minigame locked, without the Select key, until a save says it was met on a
     * board; neither 5 nor the left soft key starts a locked one. Each bit of the choice mask
     * unlocks its own minigame.
     */
    @Test
    public void practiceListLocksMinigamesNotYetMetOnABoard() {
        PacmanCanvas.choiceMask = 0;
        Minigame.openPracticeList();
        for (int m = 0; m < 4; m++) {
            assertTrue("minigame " + m + " locked", Minigame.locked(m));
        }
        Game.select(Minigame.ITEMS[Minigame.SIGNAL]);
        assertEquals(NO_KEY, leftSoftKey());
        Game.press(Game.FIRE);
        Game.waitFrames(2);
        Game.press(Game.LEFT_SOFT);
        Game.waitFrames(5);
        assertEquals("nothing starts", Game.MENU, PacmanCanvas.gameMode);
        assertEquals(19, MenuScreen.currentId);

        PacmanCanvas.choiceMask = 1 << Minigame.SIGNAL;
        Game.openPage(Game.RIGHT_SOFT, 18);
        Game.openPage(Game.LEFT_SOFT, 19);
        for (int m = 0; m < 4; m++) {
            assertEquals("minigame " + m + " locked", m != Minigame.SIGNAL, Minigame.locked(m));
        }
        Game.select(Minigame.ITEMS[Minigame.SIGNAL]);
        assertEquals(SELECT, leftSoftKey());
    }

    /**
     * Collect: player 0 walks to the nearest cookie all the time. When the 20 seconds are up the
     * players are ranked by cookies, most first, and player 0, quicker than the computer players,
     * has the most.
     */
    @Test
    public void collectRanksPlayersByCookies() {
        Minigame.unlock(Minigame.COLLECT, true);
        Minigame.openPracticeList();
        Minigame.start(Minigame.COLLECT);
        assertArrayEquals("no cookies yet", new int[3], MenuRenderer.value);

        Minigame.eachFrameUntil("the results", () -> {
            if (PacmanCanvas.gameState == Minigame.PLAYING) {
                int x = MenuRenderer.x[0];
                // The player's box reaches 14 pixels up from its feet.
                int y = MenuRenderer.y[0] - 7;
                int cookie = 0;
                for (int i = 1; i < 4; i++) {
                    if (Math.abs(MenuRenderer.itemX[i] - x) + Math.abs(MenuRenderer.itemY[i] - y)
                            < Math.abs(MenuRenderer.itemX[cookie] - x) + Math.abs(MenuRenderer.itemY[cookie] - y)) {
                        cookie = i;
                    }
                }
                int dx = MenuRenderer.itemX[cookie] - x;
                int dy = MenuRenderer.itemY[cookie] - y;
                Minigame.steer(Math.abs(dx) > 1 ? dx : 0, Math.abs(dy) > 1 ? dy : 0);
            }
            return PacmanCanvas.gameState == Minigame.RESULTS;
        });
        Minigame.steer(0, 0);
        int[] cookies = MenuRenderer.value.clone();
        assertTrue("the time ran out", PacmanCanvas.elapsedNanos <= 0);
        Minigame.assertRanked("most cookies first", cookies, true);
        assertEquals("player 0 wins; " + Minigame.state(), 0, PacmanCanvas.orderArray[0]);
        assertTrue("player 0 has strictly the most; " + Minigame.state(), cookies[0] > cookies[1] && cookies[0] > cookies[2]);
        Minigame.backToList(Minigame.COLLECT);
    }

    /**
     * Signal: the light turns green at frame signalAt of the round and player 0's 5 lands on that
     * frame, a reaction of 0 frames; the computer players react later. The players are ranked by
     * reaction, quickest first, so player 0 wins.
     */
    @Test
    public void signalRanksPlayersByReaction() {
        Minigame.unlock(Minigame.SIGNAL, true);
        Minigame.openPracticeList();
        Minigame.start(Minigame.SIGNAL);
        assertArrayEquals("no one has pressed", new int[] {-1, -1, -1}, MenuRenderer.value);

        Minigame.eachFrameUntil("the results", () -> {
            if (PacmanCanvas.gameState == Minigame.PLAYING && MenuRenderer.value[0] < 0
                    && MenuRenderer.clock >= MenuRenderer.signalAt - 1) {
                Game.press(Game.KEY_5);
            }
            return PacmanCanvas.gameState == Minigame.RESULTS;
        });
        int[] reactions = MenuRenderer.value.clone();
        assertEquals("player 0's reaction in frames; " + Minigame.state(), 0, reactions[0]);
        Minigame.assertRanked("quickest first", reactions, false);
        assertEquals("player 0 wins; " + Minigame.state(), 0, PacmanCanvas.orderArray[0]);
        Minigame.backToList(Minigame.SIGNAL);
    }
}
