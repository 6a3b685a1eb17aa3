import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Text, sound and saved records. Every word the game shows is a numeric text id looked up in the
 * string table of the loaded language. Text is drawn with the small
 * system font, its anchors taken as Graphics anchor bits and handled here, so VCENTER works too.
 * Sounds 0x8000 to 0x8008 are MMAPI players made from resources; records 0 to 4 are MIDP record
 * stores. The archive offset tables that PacmanCanvas.openArchive takes are filled by
 * PacmanCanvas's static block.
 */
public final class TextRenderer {
    private static final int SPACING = 2;
    private static final String[] SOUNDS = {"menu.wav", "board.wav", "mini0.wav", "mini23.wav",
            "mini1.wav", "start.wav", "count.wav", "jingle.wav", "podium.wav"};
    private static Font font;
    public static int lineHeight;
    private static String[] strings;
    private static String[] names;
    public static char[][] languageNames;
    public static int languageCount;
    public static int loadedLanguage = -1;
    private static int textMode;
    // Wrapped lines of the last texts drawn or counted, by text id and width.
    private static int[] cachedId = new int[16];
    private static int[] cachedWidth = new int[16];
    private static String[][] cachedLines = new String[16][];
    private static int cacheNext;
    public static int[] spriteOffsets;
    public static int[] imageOffsets;
    public static int[] labelD;
    public static int[] labelE;
    public static boolean soundEnabled;
    private static boolean music;
    private static boolean sound;
    private static Player[] players = new Player[9];
    // The sound id playing in a loop, and the one to start again after a pause or interruption.
    private static int loopingSound = -1;
    private static int interruptedSound = -1;
    private static boolean restartPending;
    public static boolean pauseAllowed;
    // A text id shown over everything until fire is pressed; 0 is none.
    public static int overlayTextId;
    private static boolean exiting;

    public static void init() {
        overlayTextId = 0;
        exiting = false;
        restartPending = false;
        interruptedSound = -1;
    }

    public static boolean isExiting() {
        return exiting;
    }

    // ---- fonts and text

    public static void loadFonts() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFont(0);
    }

    // One font is all the game uses; font 0 selects it and sets lineHeight.
    public static void setFont(int n) {
        lineHeight = font.getHeight();
    }

    // 0 plain, 1 bold: the style of the font that setFont selects.
    public static void setFontStyle(int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    public static int lineSpacing() {
        return SPACING;
    }

    // 2 draws text white with a dark outline, so it reads on every background; 0 draws it plain in
    // the graphics' colour.
    public static void setTextMode(int mode) {
        textMode = mode;
    }

    public static String getString(int id) {
        if (strings == null || id < 0 || id >= strings.length || strings[id] == null) {
            return "";
        }
        return strings[id];
    }

    public static char[] toCharArray(String s) {
        return s.toCharArray();
    }

    public static int getTextWidth(int id) {
        return font.stringWidth(getString(id));
    }

    public static int stringWidth(char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'; a word longer than the
     * width gets a line of its own. An empty text has no lines.
     */
    private static String[] wrap(String text, int width) {
        String[] out = new String[text.length() + 1];
        int lineCount = 0;
        int start = 0;
        while (start < text.length()) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? text.length() : nl;
            int lineStart = start;
            int lastBreak = -1;
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == ' ') {
                    if (font.substringWidth(text, lineStart, i - lineStart) > width && lastBreak > lineStart) {
                        out[lineCount++] = text.substring(lineStart, lastBreak);
                        lineStart = lastBreak + 1;
                    }
                    lastBreak = i;
                }
            }
            out[lineCount++] = text.substring(lineStart, end);
            start = end + 1;
            if (nl >= 0 && start == text.length()) {
                out[lineCount++] = "";
            }
        }
        String[] lines = new String[lineCount];
        System.arraycopy(out, 0, lines, 0, lineCount);
        return lines;
    }

    private static String[] wrapId(int id, int width) {
        for (int i = 0; i < cachedLines.length; i++) {
            if (cachedLines[i] != null && cachedId[i] == id && cachedWidth[i] == width) {
                return cachedLines[i];
            }
        }
        cacheNext = (cacheNext + 1) % cachedLines.length;
        cachedId[cacheNext] = id;
        cachedWidth[cacheNext] = width;
        cachedLines[cacheNext] = wrap(getString(id), width);
        return cachedLines[cacheNext];
    }

    public static void releaseCache() {
        for (int i = 0; i < cachedLines.length; i++) {
            cachedLines[i] = null;
        }
    }

    public static int countLines(int id, int width) {
        return wrapId(id, width).length;
    }

    private static void draw(Graphics g, String s, int x, int y) {
        if (textMode == 2) {
            g.setColor(0x202020);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
        }
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One line with its anchor point on (x, y): 1 HCENTER, 4 LEFT, 8 RIGHT across; 2 VCENTER,
     * 16 TOP, 32 BOTTOM down; no bits mean LEFT and TOP.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & 2) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & 32) != 0) {
            y -= lineHeight;
        }
        draw(g, s, x, y);
    }

    public static void drawString(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getString(id), x, y, anchor);
    }

    public static void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawString(g, new String(text), x, y, anchor);
    }

    public static void drawBlock(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        drawLines(g, wrapId(id, w), x, y, w, h, firstLine, anchor);
    }

    public static void drawTextBlock(Graphics g, char[] text, int x, int y, int w, int h, int firstLine, int anchor) {
        drawLines(g, wrap(new String(text), w), x, y, w, h, firstLine, anchor);
    }

    /**
     * Draws the wrapped lines from firstLine on that fit into the box, at least one. The anchor
     * places each line across the box and the lines drawn down it.
     */
    private static void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int firstLine, int anchor) {
        int step = lineHeight + SPACING;
        int fit = (h + SPACING) / step;
        int count = lines.length - firstLine;
        if (count > fit) {
            count = fit < 1 ? 1 : fit;
        }
        if (count <= 0) {
            return;
        }
        int blockH = count * step - SPACING;
        if ((anchor & 2) != 0) {
            y += (h - blockH) / 2;
        } else if ((anchor & 32) != 0) {
            y += h - blockH;
        }
        for (int i = 0; i < count; i++) {
            String s = lines[firstLine + i];
            int lx = x;
            if ((anchor & 1) != 0) {
                lx += (w - font.stringWidth(s)) / 2;
            } else if ((anchor & 8) != 0) {
                lx += w - font.stringWidth(s);
            }
            g.setFont(font);
            draw(g, s, lx, y + i * step);
        }
    }

    // ---- languages and the string table

    private static String[] readLines(String name) {
        try {
            InputStream in = PacmanCanvas.openResource(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            String[] lines = new String[text.length() + 1];
            int lineCount = 0;
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines[lineCount++] = unescape(text.substring(start, end));
                start = end + 1;
            }
            String[] out = new String[lineCount];
            System.arraycopy(lines, 0, out, 0, lineCount);
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }

    // "\n" in a line of the table is a line break inside the text.
    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }

    // The language list: one name per line, in language id order.
    public static void loadStrings() {
        names = readLines("langs.txt");
    }

    public static void prepareText() {
        languageCount = names.length;
        languageNames = new char[languageCount][];
        for (int i = 0; i < languageCount; i++) {
            languageNames[i] = toCharArray(names[i]);
        }
    }

    public static int languageAt(int position) {
        return position;
    }

    // The string table of a language: line n of lang<id>.txt is text n.
    public static void loadLanguage(int id) {
        strings = readLines("lang" + id + ".txt");
        releaseCache();
        loadedLanguage = id;
        pauseAllowed = strings.length > 0;
    }

    public static void unloadLanguage() {
        strings = null;
        loadedLanguage = -1;
        pauseAllowed = false;
    }

    public static void reloadText() {
        loadLanguage(loadedLanguage < 0 ? 0 : loadedLanguage);
    }

    // ---- records 0 to 4

    /**
     * The bytes of a record, or null when it was never written.
     */
    public static ByteArrayInputStream readRecord(int id) {
        try {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                if (stores[i].equals("save" + id)) {
                    RecordStore rs = RecordStore.openRecordStore(stores[i], false);
                    byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                    rs.closeRecordStore();
                    return data == null ? null : new ByteArrayInputStream(data);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void writeRecord(int id, ByteArrayOutputStream data) throws Exception {
        byte[] bytes = data.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("save" + id, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * A story game (record 3) or a free game (record 4) is saved and still in progress.
     */
    public static boolean hasSavedGame() {
        return PacmanCanvas.hasStoryInProgress() && readRecord(3) != null || PacmanCanvas.hasFreeGameInProgress() && readRecord(4) != null;
    }

    // ---- sound

    // The sounds that are shipped; without them, or without a player for them, the game stays silent.
    public static void loadSounds() {
        soundEnabled = false;
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; types != null && i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                soundEnabled = true;
            }
        }
    }

    /**
     * Makes and prefetches the player of a sound id; a machine without a sound device leaves it
     * unmade.
     */
    public static void prefetchSound(int id) {
        int soundIndex = id - 0x8000;
        if (!soundEnabled || soundIndex < 0 || soundIndex >= players.length || players[soundIndex] != null) {
            return;
        }
        try {
            Player p = Manager.createPlayer(PacmanCanvas.openResource(SOUNDS[soundIndex]), "audio/x-wav");
            p.addPlayerListener(PacmanCanvas.instance);
            p.prefetch();
            players[soundIndex] = p;
        } catch (Throwable e) {
            players[soundIndex] = null;
        }
    }

    /**
     * Plays a sound once (loops 1) or until stopped (-1), while the sound setting is on.
     */
    public static void playSound(int id, int loops) {
        if (!music && !sound) {
            return;
        }
        prefetchSound(id);
        int soundIndex = id - 0x8000;
        if (soundIndex < 0 || soundIndex >= players.length || players[soundIndex] == null) {
            return;
        }
        try {
            players[soundIndex].stop();
            players[soundIndex].setMediaTime(0);
            players[soundIndex].setLoopCount(loops);
            players[soundIndex].start();
            loopingSound = loops < 0 ? id : -1;
        } catch (Throwable e) {
        }
    }

    // Only the sound that plays in a loop.
    public static void stopMusic() {
        if (loopingSound >= 0 && players[loopingSound - 0x8000] != null) {
            try {
                players[loopingSound - 0x8000].stop();
            } catch (Throwable e) {
            }
        }
        loopingSound = -1;
    }

    // Stops every sound and frees the players.
    public static void clearSounds() {
        stopSounds();
        setAudioActive(true);
    }

    public static void stopSounds() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
        loopingSound = -1;
    }

    // With release set, every player is closed so that only the next one loaded takes memory.
    public static void setAudioActive(boolean release) {
        if (!release) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /**
     * The two audio flags: music is the sound setting of the menus, sound the second flag. Turning
     * both off stops what plays.
     */
    public static void setAudio(boolean withMusic, boolean withSound, boolean changed) {
        music = withMusic;
        sound = withSound;
        if (changed && !music && !sound) {
            stopSounds();
        }
    }

    // Turns the flags on for a jingle without stopping anything; setAudio puts the settings back.
    public static void initAudio(boolean withMusic, boolean withSound) {
        music = withMusic;
        sound = withSound;
    }

    public static boolean isMusicEnabled() {
        return music;
    }

    public static boolean isSoundEnabled() {
        return sound;
    }

    // Player events arrive on another thread; a sound cut off by the device is started again by
    // postFrame on the game's own thread.
    public static void handlePlayerEvent(Player player, String event) {
        if (loopingSound < 0 || player != players[loopingSound - 0x8000]) {
            return;
        }
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            interruptedSound = loopingSound;
        } else if (event == PlayerListener.DEVICE_AVAILABLE && interruptedSound >= 0) {
            restartPending = true;
        }
    }

    public static void postFrame() {
        if (restartPending) {
            restartPending = false;
            int id = interruptedSound;
            interruptedSound = -1;
            playSound(id, -1);
        }
    }

    // ---- pause and overlay

    public static void onPause() {
        interruptedSound = loopingSound;
        stopSounds();
    }

    public static void onResume() {
        if (interruptedSound >= 0) {
            restartPending = true;
        }
    }

    // The system pause: the game waits for key 5.
    public static void paintPaused(Graphics g) {
        PacmanCanvas.fillScreen(g, 0);
        setFont(0);
        drawBlock(g, 195, 5, 0, 118, 80, 0, 3);
        if (PacmanCanvas.phase % 10 < 5) {
            drawBlock(g, 106, 5, 80, 118, 80, 0, 3);
        }
    }

    public static void updateOverlay() {
        if (PacmanCanvas.isJustPressed(16416L, 16416L)) {
            overlayTextId = 0;
        }
    }

    public static void paintOverlay(Graphics g) {
        PacmanCanvas.fillScreen(g, 0);
        drawBlock(g, overlayTextId, 5, 0, 118, 160, 0, 3);
    }
}
