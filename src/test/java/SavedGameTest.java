import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A story game saved, continued and started over, and the * key on the board, one step per test
 * in name order: each step goes on from where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {
    private static final int BOARD = 80;
    private static final int INTRO = 12;
    private static final int CONTINUE = 137;
    private static final int PLAY = 155;
    private static final int STORY = 174;
    private static final int OPTIONS = 126;
    private static final int QUIT = 129;
    private static final int RESET_PROGRESS = 146;
    private static final int NEW_GAME = 178;
    private static final int YES = 123;
    private static final int NO = 124;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    /** Holds a key for two frames: the board reads fire and the soft keys only while they are down. */
    private static void hold(int key) {
        PacmanCanvas.instance.keyPressed(key);
        Game.waitFrames(2);
        PacmanCanvas.instance.keyReleased(key);
    }

    /** The item is on the page and not hidden (bit 0x1000). */
    private static boolean shown(int page, int item) {
        for (int i = 2; i < MenuScreen.itemTable[page][0] - 1; i++) {
            if ((MenuScreen.itemTable[page][i] & 2047) == item) {
                return (MenuScreen.itemTable[page][i] & 4096) == 0;
            }
        }
        return false;
    }

    /** The right soft key on the board opens the game menu, page 17. */
    private static void openBoardMenu() {
        hold(Game.RIGHT_SOFT);
        Game.awaitPage(17);
    }

    /** Quit and Yes on page 17; the game lands on the story page 20. */
    private static void quitBoard() {
        Game.select(QUIT);
        Game.openPage(Game.LEFT_SOFT, 16);
        Game.select(YES);
        Game.press(Game.LEFT_SOFT);
        Game.awaitPage(20);
    }

    private static void awaitBoard(int state) {
        Game.awaitMode(BOARD);
        Game.await("board state " + state, () -> PacmanCanvas.currentState == state);
    }

    /** Play, Story without a saved story starts a board at once and saves it (records 1 and 3). */
    @Test
    public void step1_storyStartsAndIsSaved() {
        assertFalse("Continue is hidden without a saved game", shown(2, CONTINUE));
        Game.press(Canvas.KEY_STAR);
        Game.waitFrames(3);
        assertEquals("* does nothing in the menu", 0, MenuScreen.subState);

        Game.select(PLAY);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(STORY);
        Game.press(Game.LEFT_SOFT);
        awaitBoard(INTRO);
        assertTrue(PacmanCanvas.isPlaying);
        assertEquals("story in progress", 1, PacmanCanvas.cheatCount);
        assertNotNull(TextRenderer.readRecord(3));
        assertTrue(TextRenderer.hasSavedGame());
    }

    /**
     * Fire turns the eight intro pages and the eight tutorial pages; the board then saves itself
     * at its first turn: levelCleared (byte 8 of record 1) and the pieces (record 3), here with
     * points given to the computer players so that the saved board differs from a new one.
     */
    @Test
    public void step2_endOfTheTutorialIsSaved() {
        PacmanCanvas.actors[1].setScore(12);
        PacmanCanvas.actors[2].setScore(7);
        for (int page = 0; page < 40 && PacmanCanvas.levelCleared == 0; page++) {
            int miss = PacmanCanvas.missCount;
            int state = PacmanCanvas.currentState;
            // The board drops keys for three frames after a page, so fire is pressed until it turns.
            Game.await("intro page " + page + " to turn", () -> {
                PacmanCanvas.instance.keyPressed(Game.FIRE);
                return PacmanCanvas.missCount != miss || PacmanCanvas.currentState != state;
            });
            PacmanCanvas.instance.keyReleased(Game.FIRE);
        }
        awaitBoard(0);
        assertEquals(1, SettingsTest.record(1)[8]);
    }

    /**
     * * on the board turns the sound on and starts the 20-frame banner that paintTitle draws at
     * the top; a second * while the banner runs is ignored.
     */
    @Test
    public void step3_starKeySwitchesSoundWithABanner() {
        Game.press(Canvas.KEY_STAR);
        Game.await("the sound to switch", () -> MenuScreen.subState == 1);
        assertTrue(TextRenderer.isMusicEnabled());
        assertEquals("the banner shows the sound setting", 0, MenuScreen.timerMode);
        assertEquals(149, MenuScreen.labelId);
        assertTrue("banner frames " + MenuScreen.timerFrames, MenuScreen.timerFrames > 10);

        Game.press(Canvas.KEY_STAR);
        Game.waitFrames(2);
        assertEquals("no switch while the banner runs", 1, MenuScreen.subState);

        Game.await("the banner to be out", () -> MenuScreen.timerFrames >= 5 && MenuScreen.timerFrames <= 12);
        assertEquals("banner frame at the top", 5913619, topPixel());
        Game.await("the banner to end", () -> MenuScreen.timerFrames == -1);
        assertEquals("nothing drawn after the banner", 0xFFFFFF, topPixel());
    }

    /** The colour paintTitle leaves at (64, 0) of a white image. */
    private static int topPixel() {
        Image image = Image.createImage(128, 160);
        MenuScreen.paintTitle(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 64, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Quitting keeps the board: the story page offers Continue (preselected), and so does the
     * main menu; the settings are written, the sound switched with * among them. Reset progress
     * is not offered during a game.
     */
    @Test
    public void step4_quitKeepsTheGameForContinue() {
        openBoardMenu();
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertFalse(shown(3, RESET_PROGRESS));
        Game.openPage(Game.RIGHT_SOFT, 17);
        quitBoard();
        assertEquals(153, Game.selectedText());
        assertEquals("the sound switched with * is saved", 1, SettingsTest.record(0)[0]);

        Game.openPage(Game.RIGHT_SOFT, 18);
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertTrue(shown(2, CONTINUE));
    }

    /**
     * Continue on the main menu loads the saved board (record 3) at its first turn, past the
     * tutorial, also when the pieces in memory are new ones, as after a restart.
     */
    @Test
    public void step5_continueResumesTheSavedBoard() {
        PacmanCanvas.resetActors();
        Game.select(CONTINUE);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(BOARD);
        Game.waitFrames(2);
        assertEquals("the saved turn, not the intro", 0, PacmanCanvas.currentState);
        assertTrue(PacmanCanvas.isPlaying);
        assertEquals(12, PacmanCanvas.actors[1].getPoints());
        assertEquals(7, PacmanCanvas.actors[2].getPoints());
    }

    /** New game on the story page asks first (page 24, No preselected); Yes starts the board over. */
    @Test
    public void step6_newGameStartsTheStoryOver() {
        openBoardMenu();
        quitBoard();
        Game.select(NEW_GAME);
        Game.openPage(Game.LEFT_SOFT, 24);
        assertEquals(NO, Game.selectedText());
        Game.select(YES);
        Game.press(Game.LEFT_SOFT);
        awaitBoard(INTRO);
        assertEquals(0, PacmanCanvas.actors[1].getPoints());
        assertEquals(1, PacmanCanvas.cheatCount);
    }
}
