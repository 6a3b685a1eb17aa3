import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A turn to landscape in the first minigame of a session, before any pause menu was opened in a
 * minigame: the minigame records its menu mode on the way to mode 95, so Resume on page 17 goes
 * back to the minigame and not to a board that is not loaded.
 */
public class LandscapeResumeTest {

    @Test
    public void resumeAfterTheUprightNoticeGoesBackToTheMinigame() throws Exception {
        Game.bootToMainMenu();
        Game.select(155);
        Game.openPage(Game.LEFT_SOFT, 18);
        for (char digit : "12378912".toCharArray()) {
            Game.press(digit);
            Game.waitFrames(1);
        }
        Game.select(177);
        Game.openPage(Game.LEFT_SOFT, 19);
        Game.select(158);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMode(90);

        PacmanCanvas.instance.sizeChanged(160, 128);
        Game.awaitMode(95);
        Game.press(Game.KEY_5);
        Game.awaitPage(17);
        PacmanCanvas.instance.sizeChanged(128, 160);
        Game.await("Resume once upright", () -> Game.shows(17, 156));
        Game.select(156);
        Game.press(Game.LEFT_SOFT);
        Game.await("a mode after the menu", () -> PacmanCanvas.gameMode != Game.MENU);
        assertEquals("back in the minigame", 90, PacmanCanvas.gameMode);
        Game.waitFrames(10);
        assertEquals(90, PacmanCanvas.gameMode);
    }
}
