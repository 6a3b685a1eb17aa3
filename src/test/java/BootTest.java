import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way from starting the MIDlet to the main menu, then the main menu (page 2) and the help
 * pages it opens, in name order: the first test boots, and the others start and end on the main
 * menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    private static final int PLAY = 155;
    private static final int OPTIONS = 126;
    private static final int ACHIEVEMENTS = 204;
    private static final int HELP = 127;
    private static final int EXIT = 128;

    /**
     * The loading fills step by step, page 1 asks for the sound (Off preselected at a first
     * start), a choice leads through splash and logo, three seconds each, to the title, which waits
     * for key 5 and opens the main menu on Play.
     */
    @Test
    public void step1_loadingSoundQuestionSplashLogoAndTitleLeadToTheMainMenu() throws Exception {
        Game.start();
        Set<Integer> steps = new TreeSet<>();
        Game.await("the loading to end", () -> {
            if (PacmanCanvas.gameMode == Game.LOADING) {
                steps.add(PacmanCanvas.loadStepIndex);
            }
            return PacmanCanvas.gameMode != 0 && PacmanCanvas.gameMode != Game.LOADING;
        });
        assertTrue("loading steps seen: " + steps, steps.size() > 10);
        assertEquals(36, PacmanCanvas.levelIndex);
        assertEquals(37, PacmanCanvas.loadStepIndex);
        assertFalse("MIDlet-Vendor is not the trial vendor", PacmanCanvas.trialMode);

        Game.awaitPage(1);
        assertEquals(134, MenuScreen.itemTable[1][1]);
        assertEquals("Off is preselected", 148, Game.selectedText());
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(Game.SPLASH);
        long splash = System.currentTimeMillis();
        assertEquals("page 1 gets a Back key", 133, MenuScreen.itemTable[1][MenuScreen.itemTable[1][0]]);
        Game.awaitMode(Game.LOGO);
        long logo = System.currentTimeMillis();
        assertTrue("splash lasted " + (logo - splash) + " ms", logo - splash > 2500);
        Game.awaitMode(Game.TITLE);
        long title = System.currentTimeMillis();
        assertTrue("logo lasted " + (title - logo) + " ms", title - logo > 2500);

        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        Game.waitFrames(3);
        assertEquals(Game.TITLE, PacmanCanvas.gameMode);
        Game.press(Game.KEY_5);
        Game.awaitPage(2);
        assertEquals("Play is selected", PLAY, Game.selectedText());
        assertEquals("the sound page is the way back", 1, MenuScreen.historyIds[0]);
    }

    /** The selection runs over the items and round, and stays on the page (mode 50). */
    @Test
    public void step2_selectionMovesOverTheMainMenuItems() {
        Game.select(PLAY);
        int[] order = {OPTIONS, ACHIEVEMENTS, HELP, EXIT, PLAY};
        for (int item : order) {
            int before = MenuScreen.selectedIndex;
            Game.press(Game.DOWN);
            for (int i = 0; i < 3; i++) {
                Game.waitFrames(1);
                assertEquals("moving the selection keeps the page", Game.MENU, PacmanCanvas.gameMode);
            }
            Game.await("down from " + before, () -> MenuScreen.selectedIndex != before);
            assertEquals("Continue is hidden without a saved game", item, Game.selectedText());
        }
        Game.press(Game.UP);
        Game.await("up from Play", () -> Game.selectedText() != PLAY);
        assertEquals(EXIT, Game.selectedText());
        assertEquals(2, MenuScreen.currentId);
    }

    /**
     * Help (page 4) opens each of its pages and goes back to the item it came from, and back to
     * the main menu on Help; the history keeps the pages and selections on the way.
     */
    @Test
    public void step3_helpOpensEachOfItsPagesAndGoesBack() {
        Game.select(HELP);
        int position = MenuScreen.selectedIndex;
        Game.openPage(Game.LEFT_SOFT, 4);
        assertEquals(2, MenuScreen.historyIds[0]);
        assertEquals(position, MenuScreen.historyPos[0]);
        int[] items = MenuScreen.itemTable[4];
        for (int item = 2; item <= items[0] - 2; item++) {
            Game.select(items[item] & 2047);
            Game.openPage(Game.LEFT_SOFT, item + 3);
            assertEquals(4, MenuScreen.historyIds[0]);
            assertEquals(2, MenuScreen.historyIds[1]);
            Game.openPage(Game.RIGHT_SOFT, 4);
            assertEquals(item, MenuScreen.selectedIndex);
        }
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertEquals("the selection comes back", position, MenuScreen.selectedIndex);
        assertEquals("the history is popped", 1, MenuScreen.historyIds[0]);
    }
}
