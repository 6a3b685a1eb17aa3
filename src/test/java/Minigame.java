import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps the minigame tests share. A minigame loads in app mode 70 and runs in mode 90, where
 * PacmanCanvas.minigameState is its state: 1 ready and 2 instructions (both only the first time a
 * minigame is played), 3 the 3-2-1 countdown, 4 play, 5 results and 6 achievement notices. The
 * game thread sleeps at the start of each frame, so right after PacmanCanvas.phase moves a test
 * reads a finished update, and the keys it presses then reach the next one.
 */
final class Minigame {
    static final int DASH = 0;
    static final int DODGE = 1;
    static final int COLLECT = 2;
    static final int SIGNAL = 3;
    /** Text ids of the practice list's items 2 to 5 (page 19), one per minigame. */
    static final int[] ITEMS = {158, 159, 160, 161};

    static final int LEFT = -3;
    static final int RIGHT = -4;

    static final int LOAD = 70;
    static final int PLAY = 90;

    static final int READY = 1;
    static final int INSTRUCTIONS = 2;
    static final int COUNTDOWN = 3;
    static final int PLAYING = 4;
    static final int RESULTS = 5;

    private static final int PLAY_ITEM = 155;
    private static final int MINIGAMES_ITEM = 177;
    private static final int PAUSE_PAGE = 17;
    private static final int QUIT_PAGE = 16;
    private static final int QUIT = 129;
    private static final int YES = 123;
    private static final long LIMIT_MS = 40000;

    private static final int[] held = new int[2];

    private Minigame() {
    }

    /** Main menu, Play (page 18), Minigames: returns when the practice list (page 19) takes keys. */
    static void openPracticeList() {
        Game.select(PLAY_ITEM);
        Game.openPage(Game.LEFT_SOFT, 18);
        Game.select(MINIGAMES_ITEM);
        Game.openPage(Game.LEFT_SOFT, 19);
    }

    /**
     * Picks the minigame on page 19 and returns the states it goes through until play starts,
     * pressing 5 through the instructions when they show.
     */
    static List<Integer> start(int minigame) {
        Game.select(ITEMS[minigame]);
        Game.press(Game.FIRE);
        Game.await("the minigame to load (mode " + LOAD + ")", () -> PacmanCanvas.gameMode == LOAD);
        Game.await("the minigame to run (mode " + PLAY + ")", () -> PacmanCanvas.gameMode == PLAY);
        assertEquals(minigame, PacmanCanvas.playerState);
        List<Integer> states = new ArrayList<>();
        eachFrameUntil("play (state " + PLAYING + ")", () -> {
            int state = PacmanCanvas.minigameState;
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            if (state == INSTRUCTIONS) {
                Game.press(Game.FIRE);
            }
            return state == PLAYING;
        });
        return states;
    }

    /** Runs the step once a frame, between two updates, until it returns true. */
    static void eachFrameUntil(String what, BooleanSupplier step) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (!step.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; " + state());
            }
            Game.waitFrames(1);
        }
    }

    /** Holds player 0's arrow keys in the directions of dx and dy; 0 lets the key go. */
    static void steer(int dx, int dy) {
        hold(0, dx < 0 ? LEFT : dx > 0 ? RIGHT : 0);
        hold(1, dy < 0 ? Game.UP : dy > 0 ? Game.DOWN : 0);
    }

    // Pressed again on every call: the game forgets held keys whenever it stops its key timer.
    private static void hold(int axis, int key) {
        if (held[axis] != 0 && held[axis] != key) {
            PacmanCanvas.instance.keyReleased(held[axis]);
        }
        held[axis] = key;
        if (key != 0) {
            PacmanCanvas.instance.keyPressed(key);
        }
    }

    /** Fails unless the results (rankedPlayers, the players best first) give each player one place. */
    static void assertOnePlaceEach() {
        int[] players = PacmanCanvas.rankedPlayers.clone();
        Arrays.sort(players);
        assertEquals("each player has one place; " + state(), "[0, 1, 2]", Arrays.toString(players));
    }

    /** Fails unless the results place the players by the values, highest or lowest first. */
    static void assertRanked(String rule, int[] values, boolean highFirst) {
        assertOnePlaceEach();
        int[] places = PacmanCanvas.rankedPlayers.clone();
        for (int i = 0; i < 2; i++) {
            int better = values[places[i]];
            int worse = values[places[i + 1]];
            assertTrue(rule + ": places " + Arrays.toString(places) + ", values " + Arrays.toString(values),
                    highFirst ? better >= worse : better <= worse);
        }
    }

    /**
     * Presses 5 through the results and any achievement notices until page 19 is back, with the
     * minigame just played selected.
     */
    static void backToList(int minigame) {
        steer(0, 0);
        eachFrameUntil("page 19 after the results", () -> {
            if (PacmanCanvas.gameMode == PLAY && PacmanCanvas.minigameState >= RESULTS) {
                Game.press(Game.FIRE);
            }
            return PacmanCanvas.gameMode == Game.MENU && MenuScreen.currentId == 19;
        });
        Game.awaitPage(19);
        assertEquals("the list comes back on the minigame played", ITEMS[minigame], Game.selectedText());
    }

    /**
     * After a failed test: leaves a minigame still on screen, through its results or through Quit
     * on the pause page (17) and Yes on page 16, back to page 19.
     */
    static void leave() {
        steer(0, 0);
        int mode = PacmanCanvas.gameMode;
        int page = MenuScreen.currentId;
        if (mode != LOAD && mode != PLAY && page != PAUSE_PAGE && page != QUIT_PAGE) {
            return;
        }
        eachFrameUntil("a way out of the minigame", () -> {
            if (PacmanCanvas.gameMode == PLAY) {
                Game.press(PacmanCanvas.minigameState >= RESULTS ? Game.FIRE : Game.RIGHT_SOFT);
            } else if (PacmanCanvas.gameMode == Game.MENU && (MenuScreen.currentId == PAUSE_PAGE
                    || MenuScreen.currentId == QUIT_PAGE)) {
                int item = MenuScreen.currentId == PAUSE_PAGE ? QUIT : YES;
                Game.press(Game.selectedText() == item ? Game.LEFT_SOFT : Game.DOWN);
            }
            return PacmanCanvas.gameMode == Game.MENU && MenuScreen.currentId == 19;
        });
        Game.awaitPage(19);
    }

    static String state() {
        return Game.state() + ", minigame " + PacmanCanvas.playerState + " in state " + PacmanCanvas.minigameState
                + ", x " + Arrays.toString(MenuRenderer.playerX) + ", values " + Arrays.toString(MenuRenderer.value)
                + ", out " + Arrays.toString(MenuRenderer.out) + ", places " + Arrays.toString(PacmanCanvas.rankedPlayers);
    }
}
