import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * The game as a phone runs it, started at most once per JVM (all its state is static; surefire
 * gives each test class a JVM of its own). MicroEmulator's headless host loads the MIDlet class
 * pacmanparty through the system class loader, so the tests read the very static fields the game
 * thread writes, and takes the application properties from a jad written here with the attributes
 * that pom.xml puts into the jar manifest (the game reads MIDlet-Vendor). Record stores are kept in
 * memory, so no test class sees the saves of another (or of a game played in the emulator), unless
 * the class plays an earlier start first (earlierStart). Keys go in through the canvas's
 * keyPressed and keyReleased; the game loop runs on its own thread at about ten frames a second,
 * so every step waits by polling, with a time limit.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_5 = '5';

    static final int LOADING = 10;
    static final int SPLASH = 20;
    static final int LOGO = 30;
    static final int TITLE = 40;
    static final int MENU = 50;
    static final int PAGE_CHANGE = 55;

    static final long TIMEOUT_MS = 15000;

    private static final String RECORDS = "partyboard.records";

    private static boolean started;
    private static boolean inMenu;
    private static volatile Throwable crash;

    private Game() {
    }

    /** Starts the MIDlet; returns once its canvas exists. */
    static synchronized void start() throws Exception {
        start("");
    }

    /**
     * Starts the MIDlet with more application properties, jad lines such as
     * "Cheat-WinMinigame: 1\n", after the manifest attributes; does nothing once started.
     */
    static synchronized void start(String properties) throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        File jad = File.createTempFile("partyboard", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            w.write("MIDlet-1: Party Board, , pacmanparty\n"
                    + "MIDlet-Name: Party Board\n"
                    + "MIDlet-Vendor: Party Board Team\n"
                    + "MIDlet-Version: 1.0.0\n"
                    + "MicroEdition-Profile: MIDP-2.0\n"
                    + "MicroEdition-Configuration: CLDC-1.1\n"
                    + properties);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", System.getProperty(RECORDS, "memory"),
                "pacmanparty", "--propertiesjad", jad.getPath()});
        await("the MIDlet shows its canvas", () -> PacmanCanvas.instance != null);
    }

    /**
     * Runs a test class's static method in an earlier start of the game, as a phone runs it once
     * and then again: a class loader of its own gives that start its own MicroEmulator and game,
     * with fresh static fields. Both starts keep their records in files under a new user.home, so
     * the start that follows in this JVM reads what the earlier one wrote. The method is public, as
     * the two class loaders make two packages; returns what it returns.
     */
    static Object earlierStart(Class<?> test, String method) throws Throwable {
        Path home = Files.createTempDirectory("partyboard");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Files.walk(home).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (Exception e) {
                // Only a temporary folder left behind.
            }
        }));
        System.setProperty("user.home", home.toString());
        System.setProperty(RECORDS, "file");
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent());
        try {
            return loader.loadClass(test.getName()).getDeclaredMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Boots to the main menu once: sound off on the first page, splash, logo, then key 5 on the
     * title. Returns when the main menu takes keys.
     */
    static synchronized void bootToMainMenu() throws Exception {
        if (inMenu) {
            return;
        }
        start();
        awaitPage(1);
        press(LEFT_SOFT);
        awaitMode(TITLE);
        press(KEY_5);
        awaitPage(2);
        inMenu = true;
    }

    /** Presses and releases a key between two frames; the next frame sees it once. */
    static void press(int key) {
        PacmanCanvas.instance.keyPressed(key);
        PacmanCanvas.instance.keyReleased(key);
    }

    /**
     * Holds a key down for two frames, as a finger does: the board reads its keys only while they
     * are down, so a press between two frames does not reach it.
     */
    static void hold(int key) {
        PacmanCanvas.instance.keyPressed(key);
        waitFrames(2);
        PacmanCanvas.instance.keyReleased(key);
    }

    /** The game's 128 x 160 pixels as last drawn into the canvas's buffer, 0xRRGGBB, row by row. */
    static int[] screen() {
        try {
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            int[] rgb = new int[128 * 160];
            ((Image) buffer.get(PacmanCanvas.instance)).getRGB(rgb, 0, 128, 0, 0, 128, 160);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] &= 0xFFFFFF;
            }
            return rgb;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the screen that are not black, white or grey. */
    static int colouredPixels() {
        int n = 0;
        for (int p : screen()) {
            if ((p >> 16) != (p >> 8 & 255) || (p >> 8 & 255) != (p & 255)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Waits until the menu shows the page and takes keys again. The page is set a moment before
     * the frame ends with the switch to the page-change animation, so the wait is done twice.
     */
    static void awaitPage(int page) {
        BooleanSupplier shown = () -> PacmanCanvas.gameMode == MENU && MenuScreen.currentId == page;
        await("page " + page + " in mode " + MENU, shown);
        waitFrames(1);
        await("page " + page + " in mode " + MENU, shown);
        // The title blocks keys for three frames after it opens the menu.
        waitFrames(3);
    }

    /**
     * Goes back until the main menu shows, after a failed test: the right soft key, or No on the
     * exit question (page 15), which has no right soft key.
     */
    static void backToMainMenu() {
        for (int i = 0; i < 4 && MenuScreen.currentId != 2; i++) {
            int page = MenuScreen.currentId;
            if (page == 15) {
                select(124);
                press(LEFT_SOFT);
            } else {
                press(RIGHT_SOFT);
            }
            await("a way back from page " + page, () -> MenuScreen.currentId != page);
            awaitPage(MenuScreen.currentId);
        }
        awaitPage(2);
    }

    /** Quit on the pause page (17), Yes on the question (page 16): the game is left. */
    static void quit() {
        select(129);
        openPage(LEFT_SOFT, 16);
        select(123);
        press(LEFT_SOFT);
    }

    /**
     * Waits for the mode and one frame more: gameMode is set before the mode's entry action runs,
     * and the entry actions of splash, logo and title drop the keys pressed so far.
     */
    static void awaitMode(int mode) {
        await("mode " + mode, () -> PacmanCanvas.gameMode == mode);
        waitFrames(1);
    }

    static void waitFrames(int frames) {
        int target = PacmanCanvas.phase + frames;
        await(frames + " frames", () -> PacmanCanvas.phase - target >= 0);
    }

    /**
     * Presses a key on a menu page and waits for the page it opens; fails unless the page-change
     * animation (mode 55) ran on the way. Returns once the new page takes keys.
     */
    static void openPage(int key, int page) {
        final boolean[] animated = {false};
        press(key);
        await("page " + page + " after key " + key + " through the page-change animation (mode "
                + PAGE_CHANGE + ")", () -> {
                    animated[0] |= PacmanCanvas.gameMode == PAGE_CHANGE;
                    return animated[0] && PacmanCanvas.gameMode == MENU && MenuScreen.currentId == page;
                });
        waitFrames(1);
    }

    /** Text id of the selected item of the page on screen. */
    static int selectedText() {
        return MenuScreen.itemTable[MenuScreen.currentId][MenuScreen.selectedIndex] & 2047;
    }

    /** The page has an item with this text id and does not hide it. */
    static boolean shows(int page, int textId) {
        int[] items = MenuScreen.itemTable[page];
        for (int i = 2; i < items[0] - 1; i++) {
            if ((items[i] & 2047) == textId) {
                return (items[i] & 4096) == 0;
            }
        }
        return false;
    }

    /** Moves the selection down to the item with this text id. */
    static void select(int textId) {
        for (int i = 0; i < MenuScreen.itemTable[MenuScreen.currentId].length && selectedText() != textId; i++) {
            int before = MenuScreen.selectedIndex;
            press(DOWN);
            await("the selection to move from " + before, () -> MenuScreen.selectedIndex != before);
        }
        if (selectedText() != textId) {
            fail("item " + textId + " cannot be selected on page " + MenuScreen.currentId + "; " + state());
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (crash != null) {
                throw new AssertionError("the game crashed while waiting for " + what, crash);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; " + state());
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String state() {
        return "mode " + PacmanCanvas.gameMode + ", page " + MenuScreen.currentId + ", selection "
                + MenuScreen.selectedIndex + ", history " + Arrays.toString(MenuScreen.historyIds)
                + ", run flags " + PacmanCanvas.runFlags;
    }
}
