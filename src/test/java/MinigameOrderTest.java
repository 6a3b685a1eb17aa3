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
 * Dash and Dodge from the practice list (page 19), which place the players by the order of events:
 * crossing the line, being knocked out. Also the pause page's restart. Each test starts on the main
 * menu and ends on page 19.
 */
public class MinigameOrderTest {
    private static final int FINISH_LINE = 114;
    private static final int RESTART = 157;
    private static final int YES = 123;
    private static final int NO = 124;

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
     * Dash played for the first time: ready, instructions, countdown, play. Player 0 presses
     * nothing and stays on the start line; the computer runners take the first two places in the
     * order they cross the line, and player 0 the last one by distance.
     */
    @Test
    public void dashPlacesRunnersInTheOrderTheyCrossTheLine() {
        Minigame.unlock(Minigame.DASH, false);
        Minigame.openPracticeList();
        assertEquals(Arrays.asList(Minigame.READY, Minigame.INSTRUCTIONS, Minigame.COUNTDOWN, Minigame.PLAYING),
                Minigame.start(Minigame.DASH));
        assertTrue("the instructions are marked as seen", (PacmanCanvas.startNanos & 1L << Minigame.DASH) != 0);

        int[] crossedAt = {-1, -1, -1};
        Minigame.eachFrameUntil("the results", () -> {
            for (int p = 0; p < 3; p++) {
                if (crossedAt[p] < 0 && MenuRenderer.x[p] >= FINISH_LINE) {
                    crossedAt[p] = PacmanCanvas.phase;
                }
            }
            return PacmanCanvas.gameState == Minigame.RESULTS;
        });
        Minigame.assertOnePlaceEach();
        int[] places = PacmanCanvas.orderArray;
        assertEquals("player 0 never left the start line", 10, MenuRenderer.x[0]);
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
        Minigame.unlock(Minigame.DODGE, true);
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
                    if (PacmanCanvas.gameState == Minigame.PLAYING) {
                        knockedOut.add(p);
                    }
                }
            }
            savedByLife[0] |= PacmanCanvas.actors[0].getCounter() == 0 && !MenuRenderer.out[0];
            // Under the lowest rock still above player 0.
            int rock = -1;
            for (int i = 0; i < 4; i++) {
                if (MenuRenderer.itemY[i] < MenuRenderer.y[0] && (rock < 0 || MenuRenderer.itemY[i] > MenuRenderer.itemY[rock])) {
                    rock = i;
                }
            }
            int dx = rock < 0 || wasOut[0] ? 0 : MenuRenderer.itemX[rock] - MenuRenderer.x[0];
            Minigame.steer(Math.abs(dx) > 1 ? dx : 0, 0);
            return PacmanCanvas.gameState == Minigame.RESULTS;
        });
        Minigame.steer(0, 0);
        int[] places = PacmanCanvas.orderArray;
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
