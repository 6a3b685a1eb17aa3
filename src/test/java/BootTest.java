import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way from starting the MIDlet to the main menu, one step per test, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    @Test
    public void step1_loadingFillsThenAsksForSound() throws Exception {
        Game.start();
        Set<Integer> steps = new TreeSet<>();
        Game.await("the loading to end", () -> {
            if (PacmanCanvas.gameMode == Game.LOADING) {
                steps.add(PacmanCanvas.bonusCount2);
            }
            return PacmanCanvas.gameMode != 0 && PacmanCanvas.gameMode != Game.LOADING;
        });
        assertTrue("loading steps seen: " + steps, steps.size() > 10);
        assertEquals(36, PacmanCanvas.levelIndex);
        assertEquals(37, PacmanCanvas.bonusCount2);
        assertFalse("MIDlet-Vendor is not the trial vendor", PacmanCanvas.trialMode);

        Game.awaitPage(1);
        assertEquals(134, MenuScreen.itemTable[1][1]);
        assertEquals("Off is preselected", 148, Game.selectedText());
    }

    @Test
    public void step2_soundChoiceLeadsThroughSplashAndLogoToTitle() {
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(Game.SPLASH);
        long splash = System.currentTimeMillis();
        assertEquals(0, MenuScreen.subState);
        assertFalse(TextRenderer.isMusicEnabled());
        assertEquals("page 1 gets a Back key", 133, MenuScreen.itemTable[1][MenuScreen.itemTable[1][0]]);

        Game.awaitMode(Game.LOGO);
        long logo = System.currentTimeMillis();
        assertTrue("splash lasted " + (logo - splash) + " ms", logo - splash > 2500);
        Game.awaitMode(Game.TITLE);
        long title = System.currentTimeMillis();
        assertTrue("logo lasted " + (title - logo) + " ms", title - logo > 2500);
    }

    @Test
    public void step3_titleWaitsForKey5ThenOpensMainMenu() {
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        Game.waitFrames(3);
        assertEquals(Game.TITLE, PacmanCanvas.gameMode);

        Game.press(Game.KEY_5);
        Game.awaitPage(2);
        assertEquals("Play is selected", 155, Game.selectedText());
        assertEquals("the sound page is the way back", 1, MenuScreen.historyIds[0]);
    }
}
