import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sound and the minigame option, and their place in record 0. The first start answers the
 * sound question with On; each test starts on the main menu.
 */
public class SettingsTest {
    private static final int OPTIONS = 126;
    private static final int SOUND = 134;
    private static final int MINIGAMES = 209;
    private static final int OFF = 148;
    private static final int ON = 149;
    private static final int PLAY_THEM = 206;
    private static final int SKIP_THEM = 207;

    private static byte[] recordAfterChoice;
    private static boolean musicAfterChoice;

    @BeforeClass
    public static void bootWithSoundOn() throws Exception {
        Game.start();
        Game.awaitPage(1);
        Game.select(ON);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(Game.SPLASH);
        recordAfterChoice = record(0);
        musicAfterChoice = TextRenderer.isMusicEnabled();
        Game.awaitMode(Game.TITLE);
        Game.press(Game.KEY_5);
        Game.awaitPage(2);
    }

    @Before
    public void onMainMenu() {
        Game.backToMainMenu();
    }

    /** The bytes of a record as the game reads them, or null when it was never written. */
    static byte[] record(int id) {
        ByteArrayInputStream in = TextRenderer.readRecord(id);
        if (in == null) {
            return null;
        }
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        return data;
    }

    private static void openOptionsItem(int item, int page) {
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.select(item);
        Game.openPage(Game.LEFT_SOFT, page);
    }

    /**
     * The answer on page 1 switches the sound and is the first byte of record 0; Options, Sound
     * opens page 1 again on the current choice. * does nothing in the menu; on a board it
     * switches the sound and starts the 20-frame banner that paintTitle draws at the top, a
     * second * while the banner runs is ignored, and Quit stores the switch.
     */
    @Test
    public void soundIsChosenOnPage1AndSwitchedByStarOnABoard() {
        assertTrue(musicAfterChoice);
        assertEquals(1, recordAfterChoice[0]);
        Game.press(Canvas.KEY_STAR);
        Game.waitFrames(3);
        assertEquals("* does nothing in the menu", 1, MenuScreen.subState);

        openOptionsItem(SOUND, 1);
        assertEquals("the current choice is preselected", ON, Game.selectedText());
        Game.select(OFF);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertFalse(TextRenderer.isMusicEnabled());
        assertEquals(0, record(0)[0]);
        Game.openPage(Game.RIGHT_SOFT, 2);

        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(175);
        Game.openPage(Game.LEFT_SOFT, 23);
        Game.select(201);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board", () -> PacmanCanvas.gameMode == 80 && PacmanCanvas.currentState == 0);
        Game.waitFrames(3);
        Game.press(Canvas.KEY_STAR);
        Game.await("the sound to switch", () -> MenuScreen.subState == 1);
        assertTrue(TextRenderer.isMusicEnabled());
        assertEquals("the banner shows the sound setting", 0, MenuScreen.timerMode);
        assertEquals(ON, MenuScreen.labelId);
        assertTrue("banner frames " + MenuScreen.timerFrames, MenuScreen.timerFrames > 10);
        Game.press(Canvas.KEY_STAR);
        Game.waitFrames(2);
        assertEquals("no switch while the banner runs", 1, MenuScreen.subState);
        Game.await("the banner to be out", () -> MenuScreen.timerFrames >= 5 && MenuScreen.timerFrames <= 12);
        assertEquals("banner frame at the top", 5913619, topPixel());
        Game.await("the banner to end", () -> MenuScreen.timerFrames == -1);
        assertEquals("nothing drawn after the banner", 0xFFFFFF, topPixel());

        Game.hold(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        Game.quit();
        Game.awaitPage(21);
        assertEquals("the sound switched with * is saved", 1, record(0)[0]);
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
     * Options, Minigames (page 27) sets MenuScreen.mode, which the board settlement reads (1 lets
     * the points decide the houses of groups without the player), stores it as the last byte of
     * record 0 and preselects it the next time.
     */
    @Test
    public void minigameOptionIsStoredAndPreselected() {
        openOptionsItem(MINIGAMES, 27);
        assertEquals(PLAY_THEM, Game.selectedText());
        Game.select(SKIP_THEM);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertEquals(1, MenuScreen.mode);
        assertEquals(1, record(0)[5]);

        Game.select(MINIGAMES);
        Game.openPage(Game.LEFT_SOFT, 27);
        assertEquals(SKIP_THEM, Game.selectedText());
        Game.select(PLAY_THEM);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertEquals(0, MenuScreen.mode);
        assertEquals(0, record(0)[5]);
        Game.openPage(Game.RIGHT_SOFT, 2);
    }
}
