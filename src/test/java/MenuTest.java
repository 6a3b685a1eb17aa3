import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every page the main menu (page 2) opens, and the way back through the history. Each test starts
 * and ends on the main menu.
 */
public class MenuTest {
    private static final int PLAY = 155;
    private static final int OPTIONS = 126;
    private static final int ACHIEVEMENTS = 204;
    private static final int HELP = 127;
    private static final int EXIT = 128;
    private static final int NO = 124;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    @Before
    public void onMainMenu() {
        Game.backToMainMenu();
    }

    /** Opens the page from the main menu item, then goes back with the right soft key. */
    private static void openAndGoBack(int item, int page) {
        Game.select(item);
        int position = MenuScreen.selectedIndex;
        Game.openPage(Game.LEFT_SOFT, page);
        assertEquals(2, MenuScreen.historyIds[0]);
        assertEquals(position, MenuScreen.historyPos[0]);
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertEquals("the selection comes back", position, MenuScreen.selectedIndex);
        assertEquals("the history is popped", 1, MenuScreen.historyIds[0]);
    }

    @Test
    public void selectionMovesOverTheMainMenuItems() {
        Game.select(PLAY);
        int[] order = {OPTIONS, ACHIEVEMENTS, HELP, EXIT, PLAY};
        for (int item : order) {
            int before = MenuScreen.selectedIndex;
            Game.press(Game.DOWN);
            Game.await("down from " + before, () -> MenuScreen.selectedIndex != before);
            assertEquals("Continue is hidden without a saved game", item, Game.selectedText());
        }
        Game.press(Game.UP);
        Game.await("up from Play", () -> Game.selectedText() != PLAY);
        assertEquals(EXIT, Game.selectedText());
        assertEquals(Game.MENU, PacmanCanvas.gameMode);
        assertEquals(2, MenuScreen.currentId);
    }

    @Test
    public void pageChangePlaysTheAnimationOnlyWhenThePageChanges() {
        Game.select(OPTIONS);
        Game.press(Game.DOWN);
        for (int i = 0; i < 5; i++) {
            Game.waitFrames(1);
            assertEquals("moving the selection keeps the page", Game.MENU, PacmanCanvas.gameMode);
        }
        Game.select(OPTIONS);
        Game.press(Game.LEFT_SOFT);
        Game.await("the page-change animation", () -> PacmanCanvas.gameMode == Game.PAGE_CHANGE);
        assertEquals(3, MenuScreen.currentId);
        assertEquals(2, MenuScreen.previousId);
        Game.waitFrames(1);
        assertEquals("the animation lasts some frames", Game.PAGE_CHANGE, PacmanCanvas.gameMode);
        Game.awaitPage(3);
        Game.openPage(Game.RIGHT_SOFT, 2);
    }

    @Test
    public void playOpensTheGameKinds() {
        openAndGoBack(PLAY, 18);
    }

    @Test
    public void optionsOpens() {
        openAndGoBack(OPTIONS, 3);
    }

    @Test
    public void achievementsOpens() {
        openAndGoBack(ACHIEVEMENTS, 13);
    }

    @Test
    public void helpOpensEachOfItsPagesAndGoesBack() {
        Game.select(HELP);
        Game.openPage(Game.LEFT_SOFT, 4);
        int[] items = MenuScreen.itemTable[4];
        for (int position = 2; position <= items[0] - 2; position++) {
            int page = position + 3;
            Game.select(items[position] & 2047);
            Game.openPage(Game.LEFT_SOFT, page);
            assertEquals(4, MenuScreen.historyIds[0]);
            assertEquals(2, MenuScreen.historyIds[1]);
            Game.openPage(Game.RIGHT_SOFT, 4);
            assertEquals(position, MenuScreen.selectedIndex);
        }
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertEquals(HELP, Game.selectedText());
    }

    @Test
    public void exitAsksFirstAndNoReturns() {
        Game.select(EXIT);
        Game.openPage(Game.LEFT_SOFT, 15);
        assertEquals("No is preselected", NO, Game.selectedText());
        assertEquals("the question is the body text", 139, MenuScreen.itemTable[15][2] & 2047);
        Game.openPage(Game.LEFT_SOFT, 2);
        assertEquals(EXIT, Game.selectedText());
    }

    @Test
    public void rightSoftKeyOnTheMainMenuAlsoAsksToExit() {
        Game.select(PLAY);
        Game.openPage(Game.RIGHT_SOFT, 15);
        assertEquals("the question has no right soft key", 154, MenuScreen.itemTable[15][MenuScreen.itemTable[15][0]]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFrames(3);
        assertEquals(15, MenuScreen.currentId);
        assertEquals(Game.MENU, PacmanCanvas.gameMode);
        Game.openPage(Game.FIRE, 2);
        assertEquals(PLAY, Game.selectedText());
    }
}
