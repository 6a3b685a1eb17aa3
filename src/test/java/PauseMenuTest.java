import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu on a story board (page 17) and the system pause, in name order: the first test
 * leaves a saved board for the second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    private static final int BOARD = 80;
    private static final int RESUME = 156;
    private static final int RESTART = 157;
    private static final int OPTIONS = 126;
    private static final int HELP = 127;
    private static final int QUIT = 129;
    private static final int NO = 124;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    /** The right soft key on the board opens page 17 with Resume selected. */
    private static void openPauseMenu() {
        Game.hold(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        assertEquals(RESUME, Game.selectedText());
    }

    /** Quit on page 17, Yes on page 16: the board is saved and the story page (20) opens. */
    private static void quitToTheStoryPage() {
        Game.quit();
        Game.awaitPage(20);
    }

    /**
     * Story board, right soft key: page 17 holds the board; Options and Help come back to it, and
     * Resume after them goes on where the board was, with the board's own message in its box; No
     * on the quit question comes back too, and Yes saves the board and opens the story page,
     * which offers to continue it.
     */
    @Test
    public void step1_boardPauseMenuOpensOptionsAndHelpResumesAndQuitsSavingTheBoard() {
        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(174);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(BOARD);
        Game.waitFrames(3);
        int boardState = PacmanCanvas.currentState;
        int message = PacmanCanvas.lastX;
        assertEquals("the message box shows the board's message", message, MenuScreen.rowTable[0][0]);

        openPauseMenu();
        assertTrue(Game.shows(17, RESUME) && Game.shows(17, RESTART) && Game.shows(17, OPTIONS)
                && Game.shows(17, HELP) && Game.shows(17, QUIT));
        assertEquals("the pause menu has no right soft key", 154, MenuScreen.itemTable[17][MenuScreen.itemTable[17][0]]);
        Game.waitFrames(5);
        assertEquals("the board waits", Game.MENU, PacmanCanvas.gameMode);
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertFalse("no progress reset during a game", Game.shows(3, 146));
        Game.openPage(Game.RIGHT_SOFT, 17);
        assertEquals(OPTIONS, Game.selectedText());
        Game.select(HELP);
        Game.openPage(Game.LEFT_SOFT, 4);
        Game.openPage(Game.LEFT_SOFT, 5);
        Game.openPage(Game.RIGHT_SOFT, 4);
        Game.openPage(Game.RIGHT_SOFT, 17);
        assertEquals(HELP, Game.selectedText());
        Game.select(RESUME);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(BOARD);
        assertEquals("Resume goes on where the board was", boardState, PacmanCanvas.currentState);
        assertEquals(message, PacmanCanvas.lastX);
        assertEquals("the message box shows the board's message, not the help's", message, MenuScreen.rowTable[0][0]);

        openPauseMenu();
        Game.select(QUIT);
        Game.openPage(Game.LEFT_SOFT, 16);
        assertEquals("the board question", 140, MenuScreen.itemTable[16][2] & 2047);
        assertEquals("No is preselected", NO, Game.selectedText());
        Game.openPage(Game.LEFT_SOFT, 17);
        assertEquals(Game.MENU, PacmanCanvas.gameMode);

        quitToTheStoryPage();
        assertNotNull("the board is saved", TextRenderer.readRecord(3));
        assertTrue("Continue is offered", Game.shows(20, 153));
        assertEquals(18, MenuScreen.historyIds[0]);
        Game.openPage(Game.RIGHT_SOFT, 18);
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertTrue("the main menu offers Continue", Game.shows(2, 137));
    }

    /**
     * hideNotify and the MIDlet's pauseApp stop the game on the pause screen (greys only, no board)
     * where only key 5 goes on; startApp alone does not.
     */
    @Test
    public void step2_systemPauseShowsThePauseScreenUntilKey5() {
        Game.select(137);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(BOARD);
        Game.await("the board on screen", () -> Game.colouredPixels() > 0);

        PacmanCanvas.instance.hideNotify();
        Game.await("the pause screen", () -> (PacmanCanvas.runFlags & 2) == 2 && Game.colouredPixels() == 0);
        Game.hold(Game.RIGHT_SOFT);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        Game.waitFrames(5);
        assertEquals("other keys leave the pause", 2, PacmanCanvas.runFlags & 2);
        assertEquals(BOARD, PacmanCanvas.gameMode);
        assertEquals("the pause screen stays", 0, Game.colouredPixels());
        Game.press(Game.KEY_5);
        Game.await("the board again", () -> (PacmanCanvas.runFlags & 2) == 0 && Game.colouredPixels() > 0);
        assertEquals(BOARD, PacmanCanvas.gameMode);

        PacmanCanvas.game.pauseApp();
        Game.await("the pause screen after pauseApp", () -> Game.colouredPixels() == 0);
        PacmanCanvas.game.startApp();
        Game.waitFrames(5);
        assertEquals("startApp waits for key 5", 2, PacmanCanvas.runFlags & 2);
        Game.press(Game.KEY_5);
        Game.await("the board after key 5", () -> (PacmanCanvas.runFlags & 2) == 0);
        Game.waitFrames(1);

        openPauseMenu();
        quitToTheStoryPage();
        Game.openPage(Game.RIGHT_SOFT, 18);
        Game.openPage(Game.RIGHT_SOFT, 2);
    }

    /**
     * Quit → Yes while piece 0 walks on a free-play board drops the board; Signal, practised after
     * it (the digit chord on page 18 unlocks it), shows its results and comes back to the practice
     * list (page 19).
     */
    @Test
    public void step3_practiceMinigameAfterQuittingAWalkEndsOnItsList() {
        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(175);
        Game.openPage(Game.LEFT_SOFT, 23);
        Game.select(201);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(BOARD);
        Game.await("the board to wait for fire", () -> PacmanCanvas.currentState == 0 && PacmanCanvas.houseKind == -1);
        PacmanCanvas.instance.keyPressed(Game.KEY_5);
        Game.await("the spinner", () -> PacmanCanvas.currentState == 1);
        PacmanCanvas.instance.keyReleased(Game.KEY_5);
        Game.waitFrames(2);
        Game.hold(Game.KEY_5);
        Game.await("piece 0 to walk", () -> PacmanCanvas.actors[0].state == 1);
        openPauseMenu();
        Game.quit();
        Game.awaitPage(21);

        Game.openPage(Game.RIGHT_SOFT, 18);
        for (char digit : "12378912".toCharArray()) {
            Game.press(digit);
            Game.waitFrames(1);
        }
        Game.select(177);
        Game.openPage(Game.LEFT_SOFT, 19);
        Minigame.start(Minigame.SIGNAL);
        Minigame.eachFrameUntil("the results", () -> PacmanCanvas.minigameState == Minigame.RESULTS);
        Minigame.backToList(Minigame.SIGNAL);
    }
}
