import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Cheat-* application properties, read at load step 15, as a jad gives them: minigames
 * unlocked, key 9 wins a minigame, player 0 walks a fixed number of squares, and key 9 on the board
 * walks through every achievement.
 */
public class CheatPropertiesTest {
    private static final int SQUARES = 11;

    @BeforeClass
    public static void boot() throws Exception {
        Game.start("Cheat-UnlockMinigames: true\n"
                + "Cheat-WinMinigame: 1\n"
                + "Cheat-Player0MoveXSquares: " + SQUARES + "\n"
                + "Cheat-UnlockAchievements: 1\n");
        Game.bootToMainMenu();
    }

    /**
     * Every practice minigame is open without the chord, and key 9 puts the player first. On a
     * story board, player 0's first turn walks the cheat's squares (the spinner gives at most
     * eight); then key 9 shows all 26 achievement pop-ups in order, and each earned.
     */
    @Test
    public void cheatPropertiesUnlockWinWalkAndEarnEverything() {
        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(177);
        Game.openPage(Game.LEFT_SOFT, 19);
        for (int position = 2; position <= 5; position++) {
            assertEquals("unlocked item " + position, 0, MenuScreen.itemTable[19][position] & 2048);
        }
        Game.select(160);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(90);
        assertEquals("Collect", 2, PacmanCanvas.playerState);
        Game.press('9');
        Game.await("the results (game state 5)", () -> PacmanCanvas.minigameState == 5);
        assertEquals("the player is first", 0, PacmanCanvas.rankedPlayers[0]);

        for (int i = 0; i < 30 && PacmanCanvas.gameMode == 90; i++) {
            Game.press(Game.KEY_5);
            Game.waitFrames(3);
        }
        Game.awaitPage(19);
        Game.openPage(Game.RIGHT_SOFT, 18);

        Game.select(174);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(80);
        for (int i = 0; i < 60 && PacmanCanvas.currentState != 2; i++) {
            Game.hold(Game.KEY_5);
        }
        assertEquals("player 0's turn (board state 2)", 2, PacmanCanvas.currentState);
        assertEquals(SQUARES, PacmanCanvas.actors[0].getSpin());

        Game.waitFrames(1);
        Game.press('9');
        for (int slot = 0; slot < 26; slot++) {
            int shown = slot;
            Game.await("achievement pop-up " + slot, () -> PacmanCanvas.houseKind == shown);
            Game.waitFrames(1);
            Game.press(Game.KEY_5);
        }
        Game.await("the last pop-up to go", () -> PacmanCanvas.houseKind == -1);
        for (int slot = 0; slot < 26; slot++) {
            assertEquals("achievement " + slot, 2, PacmanCanvas.slotStates[slot]);
        }
    }
}
