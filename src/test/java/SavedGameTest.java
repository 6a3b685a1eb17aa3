import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The exit, and what a start saves for the next one, in name order: an earlier start of the game
 * (Game.earlierStart) plays, quits its free game and exits; this JVM's start then reads its
 * records back, and resets the progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {
    private static final int ON = 149;
    private static final int PLAY = 155;
    private static final int OPTIONS = 126;
    private static final int EXIT = 128;
    private static final int CONTINUE = 137;
    private static final int YES = 123;
    private static final int NO = 124;

    /** What the earlier start left: its record fields, then its pieces. */
    private static String[] saved;

    /**
     * The earlier start, run in a class loader of its own: sound On, minigames skipped, achievement
     * counters 8 and 9 from the cheat properties, a round of free play on Meadow with the walks the
     * cheat properties fix (3, 5 and 7 squares), where the counters earn their achievements, Quit;
     * then the exit question, from the right soft key on the main menu (No goes back) and from
     * Exit, where Yes saves and leaves through mode 100, and the MIDlet is destroyed.
     */
    public static String[] playAndExit() throws Exception {
        Game.start("Cheat-StartCookies: 1234\nCheat-StartPCookies: 567\nCheat-Player0MoveXSquares: 3\n"
                + "Cheat-Player1MoveXSquares: 5\nCheat-Player2MoveXSquares: 7\n");
        Game.awaitPage(1);
        Game.select(ON);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(Game.TITLE);
        Game.press(Game.KEY_5);
        Game.awaitPage(2);
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.select(209);
        Game.openPage(Game.LEFT_SOFT, 27);
        Game.select(207);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.openPage(Game.RIGHT_SOFT, 2);

        Game.select(PLAY);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(175);
        Game.openPage(Game.LEFT_SOFT, 23);
        Game.select(201);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board", () -> PacmanCanvas.gameMode == 80 && PacmanCanvas.currentState == 0);
        for (int i = 0; i < 20 && PacmanCanvas.currentState == 0; i++) {
            Game.hold(Game.KEY_5);
        }
        Game.waitFrames(2);
        Game.hold(Game.KEY_5);
        Game.await("the round and its achievement pop-ups", () -> {
            if (PacmanCanvas.houseKind != -1) {
                Game.press(Game.KEY_5);
                Game.waitFrames(2);
            }
            return PacmanCanvas.currentState == 0 && PacmanCanvas.activeActorIndex == 3;
        });
        String pieces = pieces();
        assertEquals("3 0 3 | 5 0 5 | 7 0 7", pieces);
        Game.hold(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        Game.quit();
        Game.awaitPage(21);
        Game.backToMainMenu();

        Game.select(PLAY);
        Game.openPage(Game.RIGHT_SOFT, 15);
        assertEquals("the question has no right soft key", 154, MenuScreen.itemTable[15][MenuScreen.itemTable[15][0]]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFrames(3);
        assertEquals(15, MenuScreen.currentId);
        assertEquals("the question is the body text", 139, MenuScreen.itemTable[15][2] & 2047);
        assertEquals("No is preselected", NO, Game.selectedText());
        Game.openPage(Game.FIRE, 2);
        assertEquals(PLAY, Game.selectedText());

        Game.select(EXIT);
        Game.openPage(Game.LEFT_SOFT, 15);
        Game.select(YES);
        Game.press(Game.LEFT_SOFT);
        Game.await("mode 100", () -> PacmanCanvas.gameMode == 100);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Game.await("notifyDestroyed", () -> {
            try {
                return destroyed.getBoolean(PacmanCanvas.game);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("the run loop ends", 0, PacmanCanvas.runFlags);
        int phase = PacmanCanvas.phase;
        Thread.sleep(500);
        assertEquals("no more frames", phase, PacmanCanvas.phase);
        return new String[] {recordFields(), pieces};
    }

    /** Cell, points and squares walked of each piece. */
    private static String pieces() {
        StringBuilder b = new StringBuilder();
        for (Actor piece : PacmanCanvas.actors) {
            b.append(b.length() > 0 ? " | " : "").append(piece.getCell()).append(' ').append(piece.getPoints())
                    .append(' ').append(piece.progress());
        }
        return b.toString();
    }

    /** The values that records 0 to 2 hold, in one line. */
    private static String recordFields() {
        StringBuilder b = new StringBuilder();
        b.append(MenuScreen.subState).append(' ').append(TextRenderer.isMusicEnabled()).append(' ')
                .append(MenuScreen.tier).append(' ').append(MenuScreen.gradeCode).append(' ')
                .append(MenuScreen.mode).append(" | ").append(PacmanCanvas.instructionsSeenMask).append(' ')
                .append(PacmanCanvas.tutorialSeen).append(' ').append(PacmanCanvas.firstRun).append(' ')
                .append(PacmanCanvas.choiceMask).append(' ').append(PacmanCanvas.storyBoard).append(' ')
                .append(PacmanCanvas.freePlayBoard).append(' ').append(PacmanCanvas.storyInProgress).append(' ')
                .append(PacmanCanvas.freePlayInProgress).append(' ').append(PacmanCanvas.storyNewBoardPending).append(' ')
                .append(MenuScreen.saveVersion).append(" hints");
        for (int i = 0; i < 5; i++) {
            b.append(' ').append(PacmanCanvas.bonusY[i * 3 + 2]);
        }
        return b.append(" | ").append(Arrays.toString(PacmanCanvas.cookies))
                .append(Arrays.toString(PacmanCanvas.slotStates)).toString();
    }

    @Test
    public void step1_exitAsksFirstThenSavesAndEndsTheMidlet() throws Throwable {
        saved = (String[]) Game.earlierStart(SavedGameTest.class, "playAndExit");
    }

    /**
     * A second start on the same records: page 1 offers the stored sound choice, the settings,
     * progress and achievement counters are back as the exit left them, and Continue opens the
     * quit free game with its pieces where they were.
     */
    @Test
    public void step2_aSecondStartReadsTheSettingsProgressAndGameBack() throws Exception {
        Game.start();
        Game.awaitPage(1);
        assertEquals("the stored choice is preselected", ON, Game.selectedText());
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(Game.TITLE);
        Game.press(Game.KEY_5);
        Game.awaitPage(2);
        assertEquals("records 0 to 2", saved[0], recordFields());
        assertTrue(TextRenderer.isMusicEnabled());
        assertEquals("minigames skipped", 1, MenuScreen.mode);
        assertEquals("free game in progress", 1, PacmanCanvas.freePlayInProgress);
        assertEquals(1234, PacmanCanvas.cookies[8]);
        assertEquals(567, PacmanCanvas.cookies[9]);
        assertEquals("earned with them", 2, PacmanCanvas.slotStates[10]);

        Game.select(CONTINUE);
        Game.press(Game.LEFT_SOFT);
        Game.await("the saved board", () -> PacmanCanvas.gameMode == 80);
        Game.waitFrames(3);
        assertEquals("the saved turn", 0, PacmanCanvas.currentState);
        assertFalse(PacmanCanvas.isPlaying);
        assertEquals(saved[1], pieces());
        Game.hold(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        Game.quit();
        Game.awaitPage(21);
        Game.backToMainMenu();
    }

    /**
     * Options, Reset progress asks first (page 26, No preselected); Yes clears the game in
     * progress, the minigame option, the achievement counters and unlocked boards but board 0,
     * writes records 0 to 2 and keeps the sound setting.
     */
    @Test
    public void step3_resetProgressClearsWhatWasSavedAndKeepsTheSound() {
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.select(146);
        Game.openPage(Game.LEFT_SOFT, 26);
        assertEquals(NO, Game.selectedText());
        Game.select(YES);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertTrue(TextRenderer.isMusicEnabled());
        byte[] progress = new byte[25];
        progress[24] = 1;
        assertArrayEquals("record 1: all clear but saveVersion 1 (board 0)", progress, SettingsTest.record(1));
        assertArrayEquals("record 2", new byte[62], SettingsTest.record(2));
        assertArrayEquals("record 0 keeps the sound", new byte[] {1, 0, 0, 0, 0, 0}, SettingsTest.record(0));
        Game.openPage(Game.RIGHT_SOFT, 2);
        assertFalse("no game to continue", Game.shows(2, CONTINUE));
    }
}
