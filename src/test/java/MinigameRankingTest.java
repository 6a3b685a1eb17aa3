import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The places the four minigames give, played from the practice list (page 19), which the
 * Cheat-UnlockMinigames property opens: Collect and Signal rank the players by a value when the
 * round ends (cookies, reaction time), Dash and Dodge by the order of events (crossing the line,
 * being knocked out). Each test starts on the main menu and ends on page 19.
 */
public class MinigameRankingTest {
    private static final int FINISH_LINE = 114;

    @BeforeClass
    public static void boot() throws Exception {
        Game.start("Cheat-UnlockMinigames: true\n");
        Game.bootToMainMenu();
    }

    @Before
    public void onMainMenu() {
        Minigame.leave();
        Game.backToMainMenu();
    }

    /**
     * Collect: player 0 walks to the nearest cookie all the time. When the 20 seconds are up the
     * players are ranked by cookies, most first, and player 0, quicker than the computer players,
     * has the most.
     */
    @Test
    public void collectRanksPlayersByCookies() {
        Minigame.openPracticeList();
        Minigame.start(Minigame.COLLECT);
        assertArrayEquals("no cookies yet", new int[3], MenuRenderer.value);

        Minigame.eachFrameUntil("the results", () -> {
            if (PacmanCanvas.minigameState == Minigame.PLAYING) {
                int x = MenuRenderer.playerX[0];
                // The player's box reaches 14 pixels up from its feet.
                int y = MenuRenderer.playerY[0] - 7;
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
            return PacmanCanvas.minigameState == Minigame.RESULTS;
        });
        Minigame.steer(0, 0);
        int[] cookies = MenuRenderer.value.clone();
        assertTrue("the time ran out", PacmanCanvas.timeLeftMillis <= 0);
        Minigame.assertRanked("most cookies first", cookies, true);
        assertEquals("player 0 wins; " + Minigame.state(), 0, PacmanCanvas.rankedPlayers[0]);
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
        Minigame.openPracticeList();
        Minigame.start(Minigame.SIGNAL);
        assertArrayEquals("no one has pressed", new int[] {-1, -1, -1}, MenuRenderer.value);

        Minigame.eachFrameUntil("the results", () -> {
            if (PacmanCanvas.minigameState == Minigame.PLAYING && MenuRenderer.value[0] < 0
                    && MenuRenderer.clock >= MenuRenderer.signalAt - 1) {
                Game.press(Game.KEY_5);
            }
            return PacmanCanvas.minigameState == Minigame.RESULTS;
        });
        int[] reactions = MenuRenderer.value.clone();
        assertEquals("player 0's reaction in frames; " + Minigame.state(), 0, reactions[0]);
        Minigame.assertRanked("quickest first", reactions, false);
        assertEquals("player 0 wins; " + Minigame.state(), 0, PacmanCanvas.rankedPlayers[0]);
        Minigame.backToList(Minigame.SIGNAL);
    }

    /**
     * Dash played for the first time: ready, instructions, countdown, play. Player 0 presses
     * nothing and stays on the start line; the computer runners take the first two places in the
     * order they cross the line, and player 0 the last one by distance.
     */
    @Test
    public void dashPlacesRunnersInTheOrderTheyCrossTheLine() {
        Minigame.openPracticeList();
        assertEquals(Arrays.asList(Minigame.READY, Minigame.INSTRUCTIONS, Minigame.COUNTDOWN, Minigame.PLAYING),
                Minigame.start(Minigame.DASH));
        assertTrue("the instructions are marked as seen", (PacmanCanvas.instructionsSeenMask & 1L << Minigame.DASH) != 0);

        int[] crossedAt = {-1, -1, -1};
        Minigame.eachFrameUntil("the results", () -> {
            for (int p = 0; p < 3; p++) {
                if (crossedAt[p] < 0 && MenuRenderer.playerX[p] >= FINISH_LINE) {
                    crossedAt[p] = PacmanCanvas.phase;
                }
            }
            return PacmanCanvas.minigameState == Minigame.RESULTS;
        });
        Minigame.assertOnePlaceEach();
        int[] places = PacmanCanvas.rankedPlayers;
        assertEquals("player 0 never left the start line", 10, MenuRenderer.playerX[0]);
        assertEquals("player 0, left behind, is last; " + Minigame.state(), 0, places[2]);
        int first = places[0];
        int second = places[1];
        assertTrue("both computer runners crossed; " + Minigame.state(), crossedAt[first] >= 0 && crossedAt[second] >= 0);
        assertTrue("the first across the line is first; crossed at " + Arrays.toString(crossedAt) + ", places "
                + Arrays.toString(places), crossedAt[first] <= crossedAt[second]);
        Minigame.backToList(Minigame.DASH);
    }

    /**
     * Dodge: player 0 walks under the falling rocks. Its extra life saves it from the first hit and
     * the second knocks it out. Players knocked out take the places from the last one up, so
     * player 0 ends behind everyone still in when it went out.
     */
    @Test
    public void dodgePlacesPlayersInReverseOrderOfKnockOut() {
        Minigame.openPracticeList();
        Minigame.start(Minigame.DODGE);
        assertEquals("one extra life each in practice", 1, PacmanCanvas.actors[0].getCounter());

        boolean[] wasOut = new boolean[3];
        List<Integer> knockedOut = new ArrayList<>();
        int[] outBeforePlayer0 = {-1};
        boolean[] savedByLife = {false};
        Minigame.eachFrameUntil("the results", () -> {
            int outBefore = 0;
            for (int p = 0; p < 3; p++) {
                outBefore += wasOut[p] ? 1 : 0;
            }
            for (int p = 0; p < 3; p++) {
                if (MenuRenderer.out[p] && !wasOut[p]) {
                    wasOut[p] = true;
                    if (p == 0) {
                        outBeforePlayer0[0] = outBefore;
                    }
                    // While the round goes on, a player newly out was knocked out by a rock.
                    if (PacmanCanvas.minigameState == Minigame.PLAYING) {
                        knockedOut.add(p);
                    }
                }
            }
            savedByLife[0] |= PacmanCanvas.actors[0].getCounter() == 0 && !MenuRenderer.out[0];
            // Under the lowest rock still above player 0.
            int rock = -1;
            for (int i = 0; i < 4; i++) {
                if (MenuRenderer.itemY[i] < MenuRenderer.playerY[0] && (rock < 0 || MenuRenderer.itemY[i] > MenuRenderer.itemY[rock])) {
                    rock = i;
                }
            }
            int dx = rock < 0 || wasOut[0] ? 0 : MenuRenderer.itemX[rock] - MenuRenderer.playerX[0];
            Minigame.steer(Math.abs(dx) > 1 ? dx : 0, 0);
            return PacmanCanvas.minigameState == Minigame.RESULTS;
        });
        Minigame.steer(0, 0);
        int[] places = PacmanCanvas.rankedPlayers;
        int[] sorted = places.clone();
        Arrays.sort(sorted);
        assertArrayEquals("one place each", new int[] {0, 1, 2}, sorted);
        assertTrue("the extra life saved player 0 from its first hit", savedByLife[0]);
        assertTrue("player 0 was knocked out; " + Minigame.state(), outBeforePlayer0[0] >= 0);
        assertEquals("player 0 is behind everyone still in; places " + Arrays.toString(places), 0,
                places[2 - outBeforePlayer0[0]]);
        for (int i = 0; i < knockedOut.size(); i++) {
            assertEquals("knocked out " + knockedOut + ", places " + Arrays.toString(places),
                    (int) knockedOut.get(i), places[2 - i]);
        }
        Minigame.backToList(Minigame.DODGE);
    }
}
