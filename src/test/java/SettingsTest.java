import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sound choice, the minigame option and the records of settings (0), progress (1) and
 * achievements (2). The first start answers the sound question with On; each test starts and ends
 * on the main menu with sound on and the minigames played. MicroEmulator's headless host keeps the
 * record stores in memory (it passes --rms memory), so every JVM starts without records.
 */
public class SettingsTest {
    private static final int OPTIONS = 126;
    private static final int SOUND = 134;
    private static final int MINIGAMES = 209;
    private static final int OFF = 148;
    private static final int ON = 149;
    private static final int PLAY_THEM = 206;
    private static final int SKIP_THEM = 207;
    private static final int RESET_PROGRESS = 146;
    private static final int YES = 123;
    private static final int NO = 124;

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

    /** Puts records back as they were and reads them as a start does. */
    private static void restore(byte[][] records) throws Exception {
        for (int id = 0; id < records.length; id++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(records[id]);
            TextRenderer.writeRecord(id, data);
            MenuScreen.loadSlot(id);
        }
    }

    private static void openOptionsItem(int item, int page) {
        Game.select(OPTIONS);
        Game.openPage(Game.LEFT_SOFT, 3);
        Game.select(item);
        Game.openPage(Game.LEFT_SOFT, page);
    }

    /** The answer on page 1 at the first start turns the sound on and is written to record 0. */
    @Test
    public void firstStartSoundChoiceIsStored() {
        assertTrue(musicAfterChoice);
        assertEquals("the first byte of record 0 is the sound setting", 1, recordAfterChoice[0]);
    }

    /** Options, Sound opens page 1 on the current choice; a choice is stored and returns to Options. */
    @Test
    public void optionsSoundItemSwitchesTheSoundAndStoresIt() {
        openOptionsItem(SOUND, 1);
        assertEquals("the current choice is preselected", ON, Game.selectedText());
        Game.select(OFF);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertFalse(TextRenderer.isMusicEnabled());
        assertEquals(0, record(0)[0]);

        Game.select(SOUND);
        Game.openPage(Game.LEFT_SOFT, 1);
        assertEquals(OFF, Game.selectedText());
        Game.select(ON);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertTrue(TextRenderer.isMusicEnabled());
        assertEquals(1, record(0)[0]);
        Game.openPage(Game.RIGHT_SOFT, 2);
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

    /** The values that records 0 to 2 hold, in one line. */
    private static String recordFields() {
        StringBuilder b = new StringBuilder();
        b.append(MenuScreen.subState).append(' ').append(TextRenderer.isMusicEnabled()).append(' ')
                .append(MenuScreen.tier).append(' ').append(MenuScreen.gradeCode).append(' ')
                .append(MenuScreen.mode).append(" | ").append(PacmanCanvas.startNanos).append(' ')
                .append(PacmanCanvas.levelCleared).append(' ').append(PacmanCanvas.firstRun).append(' ')
                .append(PacmanCanvas.choiceMask).append(' ').append(PacmanCanvas.cheatStep).append(' ')
                .append(PacmanCanvas.houseState).append(' ').append(PacmanCanvas.cheatCount).append(' ')
                .append(PacmanCanvas.houseCount).append(' ').append(PacmanCanvas.pendingFlag).append(' ')
                .append(MenuScreen.saveVersion).append(" hints");
        for (int i = 0; i < 5; i++) {
            b.append(' ').append(PacmanCanvas.bonusY[i * 3 + 2]);
        }
        return b.append(" | ").append(Arrays.toString(PacmanCanvas.cookies))
                .append(Arrays.toString(PacmanCanvas.slotStates)).toString();
    }

    /** Gives the values of records 1 and 2 and the options of record 0 values made from n. */
    private static void setRecordFields(int n) {
        MenuScreen.tier = (byte) (2 * n);
        MenuScreen.gradeCode = (byte) (3 * n);
        MenuScreen.mode = (byte) n;
        PacmanCanvas.startNanos = 0x123456789AL * n;
        PacmanCanvas.levelCleared = (byte) n;
        PacmanCanvas.firstRun = (byte) n;
        PacmanCanvas.choiceMask = 0x01000007 * n;
        PacmanCanvas.cheatStep = (byte) (2 * n);
        PacmanCanvas.houseState = (byte) (2 * n);
        PacmanCanvas.cheatCount = (byte) n;
        PacmanCanvas.houseCount = (byte) n;
        PacmanCanvas.pendingFlag = (byte) n;
        MenuScreen.saveVersion = (byte) (7 * n);
        for (int i = 0; i < 5; i++) {
            PacmanCanvas.bonusY[i * 3 + 2] = n * (i % 2);
        }
        for (int i = 0; i < 18; i++) {
            PacmanCanvas.cookies[i] = (short) (1000 * n + i);
        }
        for (int i = 0; i < 26; i++) {
            PacmanCanvas.slotStates[i] = (byte) (n * (i % 3));
        }
    }

    /**
     * Records 0 to 2 written by saveSlot come back in place through the loads of a start (slots
     * 0, 1 and 2), with values that need the full width of each field.
     */
    @Test
    public void settingsProgressAndAchievementsComeBackAfterARestart() throws Exception {
        byte[][] before = {record(0), record(1), record(2)};
        try {
            setRecordFields(1);
            String saved = recordFields();
            MenuScreen.saveSlot(0);
            MenuScreen.saveSlot(1);
            MenuScreen.saveSlot(2);

            // A later start: other values in memory, sound off, then the loads of loading step 12.
            setRecordFields(0);
            MenuScreen.subState = 0;
            TextRenderer.setAudio(false, false, true);
            MenuScreen.loadSlot(0);
            MenuScreen.loadSlot(1);
            MenuScreen.loadSlot(2);
            assertEquals(saved, recordFields());
            assertEquals(ON, MenuScreen.labelId);
        } finally {
            restore(before);
        }
    }

    /**
     * Without record 0 (first start, or a lost store) slot 0 loads the first-start values: sound
     * off, minigames played, no story and only board 0 unlocked.
     */
    @Test
    public void missingSettingsRecordGivesTheFirstStartValues() throws Exception {
        byte[][] before = {record(0), record(1), record(2)};
        try {
            setRecordFields(1);
            RecordStore.deleteRecordStore("save0");
            assertNull(TextRenderer.readRecord(0));
            MenuScreen.loadSlot(0);
            assertEquals(0, MenuScreen.subState);
            assertFalse(TextRenderer.isMusicEnabled());
            assertEquals(OFF, MenuScreen.labelId);
            assertEquals(0, MenuScreen.mode);
            assertEquals(0, PacmanCanvas.cheatCount);
            assertEquals("board 0 is unlocked", 1, MenuScreen.saveVersion);
        } finally {
            restore(before);
        }
    }

    /**
     * Options, Reset progress asks first (page 26, No preselected); Yes (MenuScreen.resetAll)
     * clears the story and free game in progress, tutorial, hints, met minigames, achievements and
     * unlocked boards but board 0, writes records 0 to 2 and keeps the sound setting.
     */
    @Test
    public void resetProgressClearsProgressAndKeepsSound() {
        // Progress as play makes and saves it.
        setRecordFields(1);
        MenuScreen.saveSlot(0);
        MenuScreen.saveSlot(1);
        MenuScreen.saveSlot(2);
        openOptionsItem(RESET_PROGRESS, 26);
        assertEquals(NO, Game.selectedText());
        Game.select(YES);
        Game.openPage(Game.LEFT_SOFT, 3);
        assertTrue(TextRenderer.isMusicEnabled());
        byte[] progress = new byte[25];
        progress[24] = 1;
        assertArrayEquals("record 1: all clear but saveVersion 1 (board 0)", progress, record(1));
        assertArrayEquals("record 2", new byte[62], record(2));
        assertEquals("record 0 keeps the sound", 1, record(0)[0]);
        Game.openPage(Game.RIGHT_SOFT, 2);
    }
}
