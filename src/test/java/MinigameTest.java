import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One practice game of Dash, in name order: the digit chord that unlocks it, the turn to
 * landscape (mode 95) and its pause menu, and its end with the achievements it earns.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    private static final int MINIGAME = 90;
    private static final int LANDSCAPE = 95;
    private static final int DASH = 158;
    private static final int RESUME = 156;
    private static final int RESTART = 157;
    private static final int YES = 123;
    private static final int PLAY_DASH = 22;
    private static final int SKIP_A_COUNT = 18;

    // The height page 13 gives "Skip a results count" before it is earned.
    private static int lockedHeight;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    private static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            Game.press(digit);
            Game.waitFrames(1);
        }
    }

    /**
     * Minigames not yet met on a board are locked on page 19 until the chord 12378912. Page 13 is
     * looked at first, for the last test.
     */
    @Test
    public void step1_digitChordUnlocksThePracticeMinigames() {
        Game.select(204);
        Game.openPage(Game.LEFT_SOFT, 13);
        lockedHeight = PacmanCanvas.entryHeights[SKIP_A_COUNT];
        Game.openPage(Game.RIGHT_SOFT, 2);

        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(177);
        Game.openPage(Game.LEFT_SOFT, 19);
        for (int position = 2; position <= 5; position++) {
            assertTrue("locked icon on item " + position, (MenuScreen.itemTable[19][position] & 2048) != 0);
        }
        Game.select(DASH);
        Game.waitFrames(1);
        assertEquals("a locked item has no Select key", 154, MenuScreen.itemTable[19][MenuScreen.itemTable[19][0] - 1]);
        Game.press(Game.LEFT_SOFT);
        Game.waitFrames(3);
        assertEquals(Game.MENU, PacmanCanvas.gameMode);
        assertEquals(19, MenuScreen.currentId);

        Game.openPage(Game.RIGHT_SOFT, 18);
        type("12378912");
        Game.select(177);
        Game.openPage(Game.LEFT_SOFT, 19);
        for (int position = 2; position <= 5; position++) {
            assertEquals("unlocked item " + position, 0, MenuScreen.itemTable[19][position] & 2048);
        }
        Game.select(DASH);
        Game.waitFrames(1);
        assertEquals(131, MenuScreen.itemTable[19][MenuScreen.itemTable[19][0] - 1]);
    }

    /**
     * Dash from page 19. Turned to landscape mid-race, before any pause menu was opened in a
     * minigame, the game stops on a notice in greys (mode 95); key 5 opens page 17 without Resume
     * until the phone stands upright again, and Resume goes back to the race, which goes on. The
     * right soft key opens page 17 again, where Restart asks first (page 28) and starts the
     * minigame over, past the rules already shown.
     */
    @Test
    public void step2_landscapeStopsTheRaceUntilUprightAndRestartStartsItOver() {
        Minigame.start(Minigame.DASH);
        PacmanCanvas.instance.sizeChanged(160, 128);
        Game.awaitMode(LANDSCAPE);
        long time = PacmanCanvas.timeLeftMillis;
        int rival = MenuRenderer.playerX[1];
        Game.await("the notice", () -> Game.colouredPixels() == 0);
        Game.press(Game.FIRE);
        Game.waitFrames(10);
        assertEquals(LANDSCAPE, PacmanCanvas.gameMode);
        assertEquals("the clock waits", time, PacmanCanvas.timeLeftMillis);
        assertEquals("the rivals wait", rival, MenuRenderer.playerX[1]);

        Game.press(Game.KEY_5);
        Game.awaitPage(17);
        assertFalse("no Resume while in landscape", Game.shows(17, RESUME));
        PacmanCanvas.instance.sizeChanged(128, 160);
        Game.await("Resume once upright", () -> Game.shows(17, RESUME));
        Game.select(RESUME);
        Game.press(Game.LEFT_SOFT);
        Game.await("a mode after the menu", () -> PacmanCanvas.gameMode != Game.MENU);
        assertEquals("back in the minigame", MINIGAME, PacmanCanvas.gameMode);
        assertEquals(4, PacmanCanvas.minigameState);
        Game.await("the clock to go on", () -> PacmanCanvas.timeLeftMillis < time);

        Game.press(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        assertTrue(Game.shows(17, RESUME) && Game.shows(17, RESTART));
        Game.select(RESTART);
        Game.openPage(Game.LEFT_SOFT, 28);
        assertEquals("the minigame question", 144, MenuScreen.itemTable[28][2] & 2047);
        Game.select(YES);
        Game.press(Game.LEFT_SOFT);
        Game.await("the reload (mode 70)", () -> PacmanCanvas.gameMode == 70);
        Game.awaitMode(MINIGAME);
        assertEquals("a restart skips the rules already shown", 3, PacmanCanvas.minigameState);
        assertEquals(0, PacmanCanvas.playerState);
    }

    /**
     * Key 9 wins nothing without the cheat property. Racing to the end and skipping the results
     * count earns "Play Dash" and "Skip a results count": their pop-ups come one after the other
     * (the pop-up box in the middle of the screen). The first is dismissed with key 5; the game is
     * quit while the second is on screen, and page 13 lists both as earned.
     */
    @Test
    public void step3_finishingDashEarnsAchievementsThatPage13Lists() {
        Game.await("the race (game state 4)", () -> PacmanCanvas.minigameState == 4);
        Game.press('9');
        Game.waitFrames(3);
        assertEquals("key 9 is no win", 4, PacmanCanvas.minigameState);
        assertEquals(0, PacmanCanvas.slotStates[PLAY_DASH]);
        for (int i = 0; i < 300 && PacmanCanvas.minigameState == 4; i++) {
            Game.press(Game.KEY_5);
            Game.waitFrames(1);
        }
        assertEquals("the results", 5, PacmanCanvas.minigameState);
        assertEquals("Play Dash waits to be shown", PLAY_DASH, PacmanCanvas.houseKind);
        // The results ignore keys for three frames, then count up for some 50 frames.
        Game.waitFrames(5);
        Game.press(Game.KEY_5);
        Game.waitFrames(2);
        Game.press(Game.KEY_5);
        Game.await("the achievement screen (game state 6)", () -> PacmanCanvas.minigameState == 6);
        Game.await("the pop-up", () -> Game.screen()[80 * 128 + 23] == 0xCA9141);

        Game.press(Game.KEY_5);
        Game.await("the next pop-up", () -> PacmanCanvas.houseKind == SKIP_A_COUNT);
        assertEquals("Play Dash is earned", 2, PacmanCanvas.slotStates[PLAY_DASH]);
        Game.waitFrames(8);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitPage(17);
        Game.quit();
        Game.awaitPage(19);
        assertEquals("quit with its pop-up on screen, and earned", 2, PacmanCanvas.slotStates[SKIP_A_COUNT]);

        Game.openPage(Game.RIGHT_SOFT, 18);
        Game.openPage(Game.RIGHT_SOFT, 2);
        Game.select(204);
        Game.openPage(Game.LEFT_SOFT, 13);
        int line = TextRenderer.lineHeight + TextRenderer.lineSpacing();
        assertEquals("the earned entry loses its progress line", lockedHeight - line,
                PacmanCanvas.entryHeights[SKIP_A_COUNT]);
    }
}
