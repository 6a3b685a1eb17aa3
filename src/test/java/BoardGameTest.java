import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The board game: story and free play started from the menu pages, and the rules a board runs on,
 * played on free-play board 0 (Meadow). Its 32 squares, from the start square 0: houses on 2, 8,
 * 14, 20, 26 and 30, coins on 4, 10, 18 and 24, events on 6, 16 and 28, items on 12 and 22, plain
 * squares on the odd numbers. A rule test places the pieces while the board waits for fire (state
 * 0), fixes how far each walks (the fields the Cheat-PlayerNMoveXSquares properties set), then
 * plays the round with key 5: spin, stop the reel, walk, and the game's own resolution. The tests
 * run in name order only to reuse the board the one before leaves; each gets to its own start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardGameTest {
    private static final int PLAY = 155;
    private static final int STORY = 174;
    private static final int FREE_PLAY = 175;
    private static final int CONTINUE = 153;
    private static final int NEW_GAME = 178;
    private static final int MEADOW = 201;
    private static final int DESERT = 202;
    private static final int NIGHT_TOWN = 203;
    private static final int YES = 123;

    private static final int LOADING_BOARD = 60;
    private static final int BOARD = 80;

    private static final int POINTS = 3;
    private static final int PROGRESS = 5;
    private static final int SKIP = 10;

    private static final long ROUND_MS = 40000;

    /** Key 9 in a minigame places player 0 first, as the Cheat-WinMinigame property lets it. */
    @BeforeClass
    public static void boot() throws Exception {
        Game.start("Cheat-WinMinigame: 1\n");
        Game.bootToMainMenu();
    }

    /** Spins decide the walks again. */
    @After
    public void clearFixedWalks() {
        PacmanCanvas.cheatPlayer0Squares = 0;
        PacmanCanvas.cheatPlayer1Squares = 0;
        PacmanCanvas.cheatPlayer2Squares = 0;
    }

    /**
     * Story from the Play page: board 0 loads, eight intro pages and, on a first game, eight
     * tutorial pages that point at the start, a coin, an event, an item and a house square; then
     * fire spins, and every piece walks the squares its reel shows.
     */
    @Test
    public void step01_storyOpensTheFirstBoardWithIntroTutorialAndSpin() {
        toPlayPage();
        assertEquals("a first game: the tutorial is not seen yet", 0, PacmanCanvas.tutorialSeen);
        Game.select(STORY);
        Game.press(Game.LEFT_SOFT);
        Game.await("the story board to load", () -> PacmanCanvas.gameMode == LOADING_BOARD);
        Game.await("the story board", () -> PacmanCanvas.gameMode == BOARD);
        assertTrue(PacmanCanvas.isPlaying);
        assertEquals(0, PacmanCanvas.boardIndex);
        assertEquals("the story is in progress", 1, PacmanCanvas.storyInProgress);
        assertEquals(0, PacmanCanvas.storyBoard);
        assertEquals("intro", 12, PacmanCanvas.currentState);
        assertEquals(60, PacmanCanvas.lastX);
        for (int page = 1; page < 8; page++) {
            nextPage();
            assertEquals(12, PacmanCanvas.currentState);
            assertEquals("intro page " + page, PacmanCanvas.keySequence[page], PacmanCanvas.lastX);
        }
        nextPage();
        assertEquals("tutorial", 13, PacmanCanvas.currentState);
        assertEquals(26, PacmanCanvas.lastX);
        int[] pointedMasks = {0, 4, 1, 2, 8, 16, 0, 0};
        for (int page = 1; page < 8; page++) {
            nextPage();
            assertEquals("tutorial page " + page, 26 + page, PacmanCanvas.lastX);
            if (pointedMasks[page] != 0) {
                assertEquals("square pointed at on page " + page, firstSquare(pointedMasks[page]),
                        PacmanCanvas.highlightCell);
            }
        }
        nextPage();
        playUntil("the board to wait for fire", () -> PacmanCanvas.currentState == 0);
        assertEquals("the tutorial is seen", 1, PacmanCanvas.tutorialSeen);

        spin();
        playUntil("all three pieces to walk", () -> {
            if (PacmanCanvas.currentState == 11) {
                PacmanCanvas.instance.keyReleased(Game.KEY_5);
                pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState != 11);
            }
            return PacmanCanvas.activeActorIndex == 3 || PacmanCanvas.currentState != 2
                    && PacmanCanvas.currentState != 10 && PacmanCanvas.currentState != 14;
        });
        for (int p = 0; p < 3; p++) {
            int reel = PacmanCanvas.animFrames[p];
            assertTrue("reel " + p + " shows " + reel, reel >= 1 && reel <= 8);
            assertEquals("piece " + p + " walks its reel", reel, PacmanCanvas.actors[p].progress());
            assertEquals(reel % PacmanCanvas.squareCount, PacmanCanvas.actors[p].getCell());
        }
    }

    /**
     * Winning story board 0: the board ends with the message of the first board, the story moves
     * on to board 1 and unlocks it on the free-play board page, and the left soft key loads it
     * without the intro.
     */
    @Test
    public void step02_wonStoryBoardUnlocksAndOpensTheNextBoard() {
        storyBoard();
        clearHouses();
        // Last round: piece 0 completes its second lap on the start square, piece 1 buys house 2.
        put(0, 31, 63, 30, 1);
        put(1, 1, 1, 20, 1);
        put(2, 9, 9, 10, 2);
        spin();
        playUntil("the board to end", () -> PacmanCanvas.currentState == 6);
        assertEquals(1, PacmanCanvas.squarePieces[2].getOwner());
        assertEquals(0, PacmanCanvas.firstPlayerIndex);
        assertEquals("You won the first board!", 40, PacmanCanvas.lastX);
        assertEquals(1, PacmanCanvas.storyBoard);
        assertEquals("free-play board 1 unlocked", 2, MenuScreen.saveVersion & 2);

        pressUntil(Game.LEFT_SOFT, () -> PacmanCanvas.gameMode == LOADING_BOARD);
        Game.await("story board 1", () -> PacmanCanvas.gameMode == BOARD);
        playUntil("the board to wait for fire", () -> PacmanCanvas.currentState == 0);
        assertEquals(1, PacmanCanvas.boardIndex);
        assertTrue(PacmanCanvas.isPlaying);
        assertEquals(1, PacmanCanvas.storyBoard);
        assertEquals(1, PacmanCanvas.storyInProgress);
        for (int p = 0; p < 3; p++) {
            assertEquals("a new board starts from nothing", 0, PacmanCanvas.actors[p].getPoints());
        }

        toBoardPage();
        assertFalse(locked(MEADOW));
        assertFalse(locked(DESERT));
        assertTrue(locked(NIGHT_TOWN));
    }

    /**
     * Free play from the Play page: the board page locks the boards the story has not reached (no
     * Select key, key 5 does nothing), and picking Meadow opens it straight at the first spin.
     */
    @Test
    public void step03_freePlayOpensTheChosenUnlockedBoard() {
        toBoardPage();
        assertTrue(locked(NIGHT_TOWN));
        Game.select(NIGHT_TOWN);
        Game.waitFrames(2);
        assertEquals("no Select key", 154,
                MenuScreen.itemTable[23][MenuScreen.itemTable[23][0] - 1]);
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.KEY_5);
        Game.waitFrames(5);
        assertEquals(23, MenuScreen.currentId);
        assertEquals(Game.MENU, PacmanCanvas.gameMode);

        assertFalse(locked(MEADOW));
        Game.select(MEADOW);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board to load", () -> PacmanCanvas.gameMode == LOADING_BOARD);
        Game.await("the board", () -> PacmanCanvas.gameMode == BOARD);
        assertEquals(0, PacmanCanvas.boardIndex);
        assertFalse(PacmanCanvas.isPlaying);
        assertEquals("the free game is in progress", 1, PacmanCanvas.freePlayInProgress);
        assertEquals("no intro", 0, PacmanCanvas.currentState);
        playUntil("the board to wait for fire", () -> PacmanCanvas.currentState == 0);
    }

    /**
     * A piece that starts level with or behind another and ends ahead of it takes 3 points from
     * it, or what it has; ending level is no pass. A pass over the start square, where the square
     * numbers start again at 0, counts too. A walk that ends on a plain square plays the square's
     * marker, and now and then a walking piece's character says one of its five lines (texts 75
     * to 99).
     */
    @Test
    public void step04_walkingPiecesOvertakeForThreePointsMarkPlainSquaresAndSayLines() {
        freePlayBoard();
        put(0, 1, 1, 10, 6);
        put(1, 3, 3, 4, 2);
        put(2, 1, 1, 10, 6);
        spin();
        playUntil("piece 0's marker", () -> PacmanCanvas.selectedIndex != -1);
        assertEquals("the marker on plain square 7", 7, PacmanCanvas.selectedIndex);
        awaitNextRound();
        assertEquals(7, PacmanCanvas.actors[0].getCell());
        assertEquals("piece 0 takes 3 from piece 1", 13, points(0));
        assertEquals(0, points(1));
        assertEquals("piece 2 takes the 1 point left, not piece 0's", 11, points(2));

        put(0, 30, 30, 0, 5);
        put(1, 0, 32, 10, 1);
        put(2, 9, 9, 10, 2);
        playRound();
        assertEquals(3, PacmanCanvas.actors[0].getCell());
        assertEquals("piece 0 passed piece 1 on squares 31, 0, 1", 3, points(0));
        assertEquals(7, points(1));

        int[] said = {-1, -1};
        for (int round = 0; round < 8 && said[0] == -1; round++) {
            put(0, 1, 1, 10, 8);
            put(1, 3, 3, 10, 8);
            put(2, 5, 5, 10, 8);
            spin();
            playUntil("a line or the next round", () -> {
                if (PacmanCanvas.pendingHit != -1) {
                    said[0] = PacmanCanvas.pendingHit;
                    said[1] = PacmanCanvas.eventPlayer;
                }
                return said[0] != -1 || PacmanCanvas.currentState == 0 && PacmanCanvas.activeActorIndex == 3;
            });
        }
        assertTrue("a line in eight rounds of 24 steps", said[0] != -1);
        int first = new int[] {95, 80, 75, 85, 90}[PacmanCanvas.colorSlots[said[1]]];
        assertTrue("line " + said[0] + " of piece " + said[1], said[0] >= first && said[0] < first + 5);
        assertFalse("a written line", TextRenderer.getString(said[0]).isEmpty());
        awaitNextRound();
    }

    /**
     * Event and item spins turn until they stop on a choice at random, piece 0's with key 5 and
     * the others' by themselves, and give the outcome of that choice: events Win 5, Lose 5 and
     * Surprise (1 to 5 either way); items Lose 5, Steal (3 from each other piece, or what it
     * has), Move again (the spin walked once more) and Skip (the next turn missed).
     */
    @Test
    public void step05_eventAndItemSpinsGiveTheOutcomeOfTheirChoice() {
        freePlayBoard();
        put(0, 5, 5, 10, 1);
        put(1, 15, 15, 10, 1);
        put(2, 27, 27, 10, 1);
        int spins = playRoundCheckingSpins();
        // The last piece's walk settles the passes of the round: it ends on a plain square.
        put(0, 2, 2, 10, 10);
        put(1, 11, 11, 10, 1);
        put(2, 9, 9, 10, 2);
        spins += playRoundCheckingSpins();
        assertTrue("five spins at least: " + spins, spins >= 5);
    }

    /**
     * A lone piece with more than 5 points buys a free house and upgrades its own for 5 points
     * each: piece 0 is asked first (Yes preselected), a computer piece does it at once.
     */
    @Test
    public void step06_housesAreBoughtAndUpgradedForFivePoints() {
        freePlayBoard();
        clearHouses();
        Actor free = PacmanCanvas.squarePieces[2];
        Actor own = PacmanCanvas.squarePieces[8];
        own.setOwner(1);
        put(0, 1, 1, 20, 1);
        put(1, 7, 7, 20, 1);
        put(2, 9, 9, 0, 2);
        spin();
        answerYes("Buy this house for 5 points?", 101);
        assertEquals("piece 1 upgraded first", 2, own.getLevel());
        assertEquals(15, points(1));
        awaitNextRound();
        assertEquals(0, free.getOwner());
        assertEquals(1, free.getLevel());
        assertEquals(15, points(0));
        assertEquals(1, own.getOwner());
    }

    /**
     * A lone visitor on another's house plays the owner for it; with minigames skipped (page 27's
     * second option, from the board's pause menu) the ranking decides, and pays 10 and 5 points
     * as a minigame does: by points, the lower player first on a tie, then each pair of
     * neighbours swapped or not at random. Pieces 1 and 2 visit each other's level-2 houses: the
     * one placed lower pays 3 points per level, the one placed higher takes the house over, level
     * and all, for nothing.
     */
    @Test
    public void step07_withMinigamesSkippedTheRankingSettlesVisits() {
        freePlayBoard();
        chooseMinigames(207);
        assertEquals(1, MenuScreen.mode);
        clearHouses();
        Actor ofPiece2 = PacmanCanvas.squarePieces[2];
        ofPiece2.setOwner(2);
        ofPiece2.upgrade();
        Actor ofPiece1 = PacmanCanvas.squarePieces[8];
        ofPiece1.setOwner(1);
        ofPiece1.upgrade();
        put(0, 3, 3, 0, 2);
        put(1, 1, 1, 20, 1);
        put(2, 7, 7, 20, 1);
        spin();
        playUntil("the group to meet", () -> PacmanCanvas.currentState == 3);
        assertEquals("[0, 20, 20]", Arrays.toString(new int[] {points(0), points(1), points(2)}));
        pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState == 16);
        String places = Arrays.toString(PacmanCanvas.rankedPlayers);
        assertTrue("1 and 2 before 0, then neighbours swapped or not: " + places,
                Arrays.asList("[1, 2, 0]", "[2, 1, 0]", "[1, 0, 2]", "[2, 0, 1]").contains(places));
        pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState != 16);
        awaitNextRound();
        int higher = places.indexOf('1') < places.indexOf('2') ? 1 : 2;
        int[] fee = new int[3];
        fee[higher] = 6;
        fee[3 - higher] = -6;
        for (int p = 0; p < 3; p++) {
            int place = places.indexOf((char) ('0' + p)) / 3;
            assertEquals("piece " + p + ": 10, 5 or 0 for place " + place + ", and the fee (3 x level 2) of a visit",
                    20 * Math.min(p, 1) + 10 - 5 * place + fee[p], points(p));
        }
        for (Actor house : new Actor[] {ofPiece1, ofPiece2}) {
            assertEquals("piece " + higher + ", placed higher, takes the house over", higher, house.getOwner());
            assertEquals(2, house.getLevel());
        }
    }

    /**
     * With minigames played (page 27's first option), the three pieces meeting on piece 2's
     * level-2 house show the group's panel at the foot of the screen (state 3); fire loads the
     * least picked minigame (mode 70) and runs it as a board minigame (mode 90), which unlocks it
     * for practice. Key 9 places player 0 first, and the results give 10 and 5 points. Back on
     * the board (mode 60, then 80) the pieces and houses are as they were, and the minigame's
     * places settle the house: player 0, placed ahead of the owner, takes it over, level and all,
     * and piece 1, placed below the new owner, pays it 3 points per level.
     */
    @Test
    public void step07b_minigameForAHouseIsUnlockedAndItsPlacesSettleTheHouse() {
        freePlayBoard();
        chooseMinigames(206);
        assertEquals(0, MenuScreen.mode);
        clearHouses();
        PacmanCanvas.squarePieces[2].setOwner(1);
        Actor house = PacmanCanvas.squarePieces[8];
        house.setOwner(2);
        house.upgrade();
        put(0, 7, 7, 20, 1);
        put(1, 7, 7, 20, 1);
        put(2, 7, 7, 20, 1);
        spin();
        playUntil("the group to meet", () -> PacmanCanvas.currentState == 3);
        Game.waitFrames(2);
        int[] screen = Game.screen();
        assertEquals("the group's panel is painted below y 140 as above it",
                Integer.toHexString(screen[130 * 128 + 20]), Integer.toHexString(screen[145 * 128 + 20]));
        int[] met = new int[6];
        for (int p = 0; p < 3; p++) {
            met[2 * p] = PacmanCanvas.actors[p].getX();
            met[2 * p + 1] = PacmanCanvas.actors[p].getY();
        }
        for (int m = 0; m < 4; m++) {
            assertFalse("minigame " + m + " not met before", PacmanCanvas.isMinigameUnlocked(m));
        }

        List<Integer> modes = new ArrayList<>();
        BooleanSupplier minigame = () -> {
            int mode = PacmanCanvas.gameMode;
            if (mode != BOARD && (modes.isEmpty() || modes.get(modes.size() - 1) != mode)) {
                modes.add(mode);
            }
            return mode == Minigame.PLAY;
        };
        pressUntil(Game.KEY_5, () -> minigame.getAsBoolean() || PacmanCanvas.gameMode != BOARD);
        Game.await("the minigame (mode " + Minigame.PLAY + ")", minigame);
        assertEquals("loaded, then run", Arrays.asList(Minigame.LOAD, Minigame.PLAY), modes);
        assertTrue(PacmanCanvas.isMultiplayer);
        for (int m = 0; m < 4; m++) {
            assertEquals("met on a board, so unlocked for practice: only minigame " + PacmanCanvas.playerState,
                    m == PacmanCanvas.playerState, PacmanCanvas.isMinigameUnlocked(m));
        }

        Game.press('9');
        Game.await("the results", () -> PacmanCanvas.minigameState == Minigame.RESULTS);
        assertEquals("[0, 1, 2]", Arrays.toString(PacmanCanvas.rankedPlayers));
        assertEquals("10 for first", 30, points(0));
        assertEquals("5 for second", 25, points(1));
        assertEquals(20, points(2));

        modes.clear();
        Minigame.eachFrameUntil("the board (mode " + BOARD + ")", () -> {
            int mode = PacmanCanvas.gameMode;
            if (modes.isEmpty() || modes.get(modes.size() - 1) != mode) {
                modes.add(mode);
            }
            if (mode == Minigame.PLAY && PacmanCanvas.minigameState >= Minigame.RESULTS) {
                Game.press(Game.FIRE);
            }
            return mode == BOARD;
        });
        assertEquals("the board reloads", Arrays.asList(Minigame.PLAY, LOADING_BOARD, BOARD), modes);
        for (int p = 0; p < 3; p++) {
            assertEquals("piece " + p + " where the group met", 8, PacmanCanvas.actors[p].getCell());
            assertEquals(8, PacmanCanvas.actors[p].progress());
            assertEquals("x of piece " + p, met[2 * p], PacmanCanvas.actors[p].getX());
            assertEquals("y of piece " + p, met[2 * p + 1], PacmanCanvas.actors[p].getY());
        }
        // The board is loaded anew: its house pieces are new ones.
        assertEquals("another house kept", 1, PacmanCanvas.squarePieces[2].getOwner());
        assertEquals(1, PacmanCanvas.squarePieces[2].getLevel());
        awaitNextRound();
        house = PacmanCanvas.squarePieces[8];
        assertEquals("the minigame's winner takes the house over", 0, house.getOwner());
        assertEquals(2, house.getLevel());
        assertEquals("10 for first and piece 1's fee", 36, points(0));
        assertEquals("5 for second, then the fee paid", 19, points(1));
        assertEquals(20, points(2));
    }

    /**
     * The round in which a piece completes its second lap ends the board, without any house
     * action in it or with one: places by points, the lower player first on a tie, the end
     * message, and the podium with the player's place.
     */
    @Test
    public void step10_boardEndsAfterTheRoundOfASecondLap() {
        freePlayBoard();
        clearHouses();
        put(0, 31, 63, 15, 1);
        put(1, 9, 9, 10, 2);
        put(2, 9, 9, 5, 2);
        spin();
        playUntil("the round to end", () -> PacmanCanvas.currentState == 6
                || PacmanCanvas.currentState == 0 && PacmanCanvas.activeActorIndex == 3);
        assertEquals("the board ends after piece 0's second lap", 6, PacmanCanvas.currentState);
        assertEquals(0, PacmanCanvas.firstPlayerIndex);
        assertEquals("You won the board!", 44, PacmanCanvas.lastX);

        freePlayBoard();
        clearHouses();
        put(0, 31, 63, 15, 1);
        put(1, 1, 1, 20, 1);
        put(2, 9, 9, 20, 2);
        spin();
        playUntil("the board to end", () -> PacmanCanvas.currentState == 6);
        assertEquals("piece 1 bought house 2", 1, PacmanCanvas.squarePieces[2].getOwner());
        assertEquals(2, PacmanCanvas.firstPlayerIndex);
        assertEquals("15 points each: piece 0 before piece 1", 0, PacmanCanvas.secondPlayerIndex);
        assertEquals("You lost the board.", 45, PacmanCanvas.lastX);
        assertEquals("the free game is over", 0, PacmanCanvas.freePlayInProgress);

        pressUntil(Game.LEFT_SOFT, () -> MenuScreen.currentId == 25);
        Game.awaitPage(25);
        assertEquals("[2, 0, 1]", Arrays.toString(PacmanCanvas.rankedPlayers));
        assertEquals("You are second.", 183, MenuScreen.bufferTemp[0]);
        Game.press(Game.LEFT_SOFT);
        Game.awaitPage(2);
    }

    /**
     * The story that step 2 left on board 1 goes on with Continue; winning boards 1 and 2 ends it
     * with the last board's message, the game is no story game any more, and the podium follows.
     */
    @Test
    public void step11_winningTheLastStoryBoardEndsTheStory() {
        toPlayPage();
        Game.select(STORY);
        Game.openPage(Game.LEFT_SOFT, 20);
        Game.select(CONTINUE);
        Game.press(Game.LEFT_SOFT);
        for (int board = 1; board < 3; board++) {
            Game.await("story board " + board, () -> PacmanCanvas.gameMode == BOARD);
            playUntil("the board to wait for fire", () -> PacmanCanvas.currentState == 0);
            assertEquals(board, PacmanCanvas.boardIndex);
            int squares = PacmanCanvas.squareCount;
            clearHouses();
            put(0, squares - 1, 2 * squares - 1, 30, 1);
            put(1, 1, 1, 0, 1);
            put(2, 9, 9, 0, 1);
            spin();
            playUntil("the board to end", () -> PacmanCanvas.currentState == 6);
            assertEquals(0, PacmanCanvas.firstPlayerIndex);
            if (board == 1) {
                pressUntil(Game.LEFT_SOFT, () -> PacmanCanvas.gameMode == LOADING_BOARD);
            }
        }
        assertEquals("You won the last board!", 42, PacmanCanvas.lastX);
        assertEquals("the story is over", 0, PacmanCanvas.storyInProgress);
        assertFalse("no story game any more", PacmanCanvas.isPlaying);
        pressUntil(Game.LEFT_SOFT, () -> MenuScreen.currentId == 25);
        Game.awaitPage(25);
        assertEquals("You are first!", 182, MenuScreen.bufferTemp[0]);
    }

    // ---------------------------------------------------------------- board set-up and rounds

    private static int points(int player) {
        return PacmanCanvas.actors[player].getPoints();
    }

    private static int firstSquare(int mask) {
        for (int square = 0; square < PacmanCanvas.squareCount; square++) {
            if ((PacmanCanvas.squareFlags[square] & mask) != 0) {
                return square;
            }
        }
        return -1;
    }

    /** Every house of the board back to nobody's, level 0. */
    private static void clearHouses() {
        for (int square = 0; square < PacmanCanvas.squareCount; square++) {
            if ((PacmanCanvas.squareFlags[square] & 0x10) != 0) {
                PacmanCanvas.squarePieces[square].clearOwner();
            }
        }
    }

    /**
     * Puts a piece on a square with the points, as if it had walked progress squares so far, and
     * fixes the squares it walks next turn as the Cheat-PlayerNMoveXSquares property does. Only
     * while the board waits for fire.
     */
    private static void put(int player, int cell, int progress, int points, int steps) {
        assertEquals("set-up while the board waits for fire", 0, PacmanCanvas.currentState);
        Actor piece = PacmanCanvas.actors[player];
        for (int v = 0; v < 17; v++) {
            piece.setValue(v, 0);
        }
        piece.setPlayerIndex(player);
        piece.setValue(0, cell);
        piece.setValue(PROGRESS, progress);
        piece.setValue(POINTS, points);
        piece.setPosition(PacmanCanvas.squareX[cell], PacmanCanvas.squareY[cell]);
        piece.state = 0;
        if (player == 0) {
            PacmanCanvas.cheatPlayer0Squares = steps;
        } else if (player == 1) {
            PacmanCanvas.cheatPlayer1Squares = steps;
        } else {
            PacmanCanvas.cheatPlayer2Squares = steps;
        }
    }

    /** Key 5 on the waiting board starts the spinner, key 5 again stops the player's reel. */
    private static void spin() {
        playUntil("the board to wait for fire",
                () -> PacmanCanvas.currentState == 0 && PacmanCanvas.houseKind == -1);
        pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState == 1);
        Game.waitFrames(2);
        Game.press(Game.KEY_5);
        playUntil("the reels to stop", () -> PacmanCanvas.currentState != 1);
    }

    /** Waits until the round is over and the board waits for fire again. */
    private static void awaitNextRound() {
        playUntil("the next round",
                () -> PacmanCanvas.currentState == 0 && PacmanCanvas.activeActorIndex == 3);
    }

    private static void playRound() {
        spin();
        awaitNextRound();
    }

    /**
     * Plays a round, and checks each event or item spin in it against the choice it stops on;
     * returns how many there were.
     */
    private static int playRoundCheckingSpins() {
        spin();
        for (int spins = 0; spins < 10; spins++) {
            playUntil("a spin or the next round", () -> PacmanCanvas.currentState == 10
                    || PacmanCanvas.currentState == 0 && PacmanCanvas.activeActorIndex == 3);
            if (PacmanCanvas.currentState != 10) {
                return spins;
            }
            checkSpin();
        }
        throw new AssertionError("a round of ten spins");
    }

    private static void checkSpin() {
        int player = PacmanCanvas.activeActorIndex;
        Actor piece = PacmanCanvas.actors[player];
        boolean item = (PacmanCanvas.squareFlags[piece.getCell()] & 8) != 0;
        int[] before = {points(0), points(1), points(2)};
        int walked = piece.progress();
        if (player == 0) {
            playUntil("piece 0's spin to stop", () -> PacmanCanvas.currentState == 11);
            pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState != 11);
        } else {
            playUntil("the spin of piece " + player, () -> PacmanCanvas.currentState != 10
                    || PacmanCanvas.activeActorIndex != player);
        }
        int choice = PacmanCanvas.choiceIndex;
        int change = points(player) - before[player];
        String spin = (item ? "item " : "event ") + choice + " for piece " + player + " gives " + change;
        int lose5 = Math.max(0, before[player] - 5) - before[player];
        if (!item) {
            assertTrue(spin, choice == 1 ? change == 5 : choice == 2 ? change == lose5
                    : choice == 3 && change != 0 && Math.abs(change) <= 5);
        } else if (choice == 1) {
            assertEquals(spin, lose5, change);
        } else if (choice == 2) {
            int taken = 0;
            for (int p = 0; p < 3; p++) {
                if (p != player) {
                    taken += Math.min(3, before[p]);
                    assertEquals(spin, Math.max(0, before[p] - 3), points(p));
                }
            }
            assertEquals(spin, taken, change);
        } else if (choice == 3) {
            playUntil("piece " + player + " to walk again", piece::isTurnDone);
            assertEquals(spin, walked + piece.getSpin(), piece.progress());
        } else {
            assertEquals(spin, 4, choice);
            assertEquals(spin, 1, piece.getValue(SKIP));
        }
    }

    /** Options, Minigames (page 27) from the board's pause menu, then Resume. */
    private static void chooseMinigames(int option) {
        pressUntil(Game.RIGHT_SOFT, () -> PacmanCanvas.gameMode == Game.MENU);
        Game.awaitPage(17);
        Game.select(126);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.select(209);
        Game.openPage(Game.LEFT_SOFT, 27);
        Game.select(option);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.openPage(Game.RIGHT_SOFT, 17);
        Game.select(156);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board", () -> PacmanCanvas.gameMode == BOARD);
        playUntil("the board to wait for fire",
                () -> PacmanCanvas.currentState == 0 && PacmanCanvas.houseKind == -1);
    }

    /** Answers Yes (preselected) on the house question with this text. */
    private static void answerYes(String question, int text) {
        playUntil(question, () -> PacmanCanvas.currentState == 15);
        assertEquals(question, text, PacmanCanvas.lastX);
        assertEquals("Yes is preselected", 1, PacmanCanvas.fireStep);
        pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState != 15);
    }

    /** Next intro or tutorial page with key 5. */
    private static void nextPage() {
        int page = PacmanCanvas.missCount;
        pressUntil(Game.KEY_5, () -> PacmanCanvas.missCount != page);
        Game.waitFrames(4);
    }

    /**
     * Holds the key down until the condition holds. The board reads keys that are down while a
     * frame runs, as a finger holds them, so a press and release between two frames is lost.
     */
    private static void pressUntil(int key, BooleanSupplier condition) {
        // An achievement banner on the board holds the game until key 5, and takes a held key 5
        // with it: clear the banner, press again.
        for (int attempt = 0; attempt < 5 && !condition.getAsBoolean(); attempt++) {
            if (PacmanCanvas.gameMode == BOARD && PacmanCanvas.houseKind != -1) {
                Game.press(Game.KEY_5);
                Game.waitFrames(2);
            }
            PacmanCanvas.instance.keyPressed(key);
            try {
                for (int frame = 0; frame < 10 && !condition.getAsBoolean(); frame++) {
                    Game.waitFrames(1);
                }
            } finally {
                PacmanCanvas.instance.keyReleased(key);
            }
        }
        if (!condition.getAsBoolean()) {
            fail("key " + key + " does not act; board state " + PacmanCanvas.currentState + "; "
                    + Game.state());
        }
    }

    /**
     * Lets the game run until the condition holds, answering key 5 to what the board only shows:
     * achievement banners and the story's one-time hints (state 14).
     */
    private static void playUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ROUND_MS;
        boolean holding = false;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what + "; board state " + PacmanCanvas.currentState
                            + ", turn of piece " + PacmanCanvas.activeActorIndex + "; " + Game.state());
                }
                boolean walking = PacmanCanvas.gameMode == BOARD && PacmanCanvas.currentState == 2;
                if (PacmanCanvas.gameMode == BOARD && PacmanCanvas.houseKind != -1) {
                    Game.press(Game.KEY_5);
                    holding = false;
                } else if (PacmanCanvas.gameMode == BOARD && PacmanCanvas.currentState == 14) {
                    pressUntil(Game.KEY_5, () -> PacmanCanvas.currentState != 14);
                    holding = false;
                } else if (walking != holding) {
                    // Key 5 held while the pieces walk doubles their speed.
                    if (walking) {
                        PacmanCanvas.instance.keyPressed(Game.KEY_5);
                    } else {
                        PacmanCanvas.instance.keyReleased(Game.KEY_5);
                    }
                    holding = walking;
                }
                Game.waitFrames(1);
            }
        } finally {
            if (holding) {
                PacmanCanvas.instance.keyReleased(Game.KEY_5);
            }
        }
    }

    // ---------------------------------------------------------------- menu ways

    private static boolean locked(int board) {
        for (int i = 2; i < MenuScreen.itemTable[23][0] - 1; i++) {
            if ((MenuScreen.itemTable[23][i] & 2047) == board) {
                return (MenuScreen.itemTable[23][i] & 2048) != 0;
            }
        }
        throw new AssertionError("board " + board + " is not on page 23");
    }

    /** Leaves a board or the podium for the Play page (18). */
    private static void toPlayPage() {
        if (PacmanCanvas.gameMode == BOARD) {
            if (PacmanCanvas.currentState == 6 && !PacmanCanvas.pendingFire) {
                pressUntil(Game.LEFT_SOFT, () -> MenuScreen.currentId == 25);
            } else {
                pressUntil(Game.RIGHT_SOFT, () -> PacmanCanvas.gameMode == Game.MENU);
                Game.awaitPage(17);
                Game.quit();
                Game.await("the continue page",
                        () -> MenuScreen.currentId == 20 || MenuScreen.currentId == 21);
                Game.awaitPage(MenuScreen.currentId);
                Game.openPage(Game.RIGHT_SOFT, 18);
                return;
            }
        }
        Game.await("a menu page", () -> PacmanCanvas.gameMode == Game.MENU);
        if (MenuScreen.currentId == 25) {
            Game.awaitPage(25);
            Game.press(Game.LEFT_SOFT);
            Game.awaitPage(2);
        }
        if (MenuScreen.currentId != 18) {
            Game.backToMainMenu();
            Game.select(PLAY);
            Game.openPage(Game.LEFT_SOFT, 18);
        }
    }

    /** The free-play board page (23), through New game if a free game is saved. */
    private static void toBoardPage() {
        toPlayPage();
        Game.select(FREE_PLAY);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board page", () -> MenuScreen.currentId == 21 || MenuScreen.currentId == 23);
        if (MenuScreen.currentId == 21) {
            Game.awaitPage(21);
            Game.select(NEW_GAME);
            Game.openPage(Game.LEFT_SOFT, 24);
            Game.select(YES);
            Game.press(Game.LEFT_SOFT);
        }
        Game.awaitPage(23);
    }

    /** Story board 0 waiting for fire: the one on screen, or a new story through its intro. */
    private static void storyBoard() {
        if (PacmanCanvas.gameMode == BOARD && PacmanCanvas.isPlaying && PacmanCanvas.boardIndex == 0) {
            playUntil("the round to end", () -> PacmanCanvas.currentState == 0
                    || PacmanCanvas.currentState == 3 || PacmanCanvas.currentState == 6
                    || PacmanCanvas.currentState == 17);
            if (PacmanCanvas.currentState == 0) {
                return;
            }
        }
        toPlayPage();
        Game.select(STORY);
        Game.press(Game.LEFT_SOFT);
        Game.await("the story board to load", () -> PacmanCanvas.gameMode == LOADING_BOARD
                || PacmanCanvas.gameMode == Game.MENU && MenuScreen.currentId == 20);
        if (PacmanCanvas.gameMode == Game.MENU) {
            Game.awaitPage(20);
            Game.select(NEW_GAME);
            Game.openPage(Game.LEFT_SOFT, 24);
            Game.select(YES);
            Game.press(Game.LEFT_SOFT);
        }
        Game.await("the story board", () -> PacmanCanvas.gameMode == BOARD);
        while (PacmanCanvas.currentState == 12 || PacmanCanvas.currentState == 13) {
            nextPage();
        }
        playUntil("the board to wait for fire", () -> PacmanCanvas.currentState == 0);
    }

    /** Free-play board 0 waiting for fire, started from the menu unless it already is. */
    private static void freePlayBoard() {
        if (PacmanCanvas.gameMode == BOARD && !PacmanCanvas.isPlaying && PacmanCanvas.boardIndex == 0
                && PacmanCanvas.currentState == 0) {
            playUntil("the board to take keys", () -> PacmanCanvas.houseKind == -1);
            return;
        }
        toBoardPage();
        Game.select(MEADOW);
        Game.press(Game.LEFT_SOFT);
        Game.await("the board", () -> PacmanCanvas.gameMode == BOARD);
        playUntil("the board to wait for fire",
                () -> PacmanCanvas.currentState == 0 && PacmanCanvas.houseKind == -1);
    }
}
