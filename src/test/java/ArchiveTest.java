import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the archive chunk files through PacmanCanvas's archive reader, in the layouts that
 * Sprite.init and GameState.load read (see there). Sprite entry 19 is the digits sheet, image entry 20
 * its image, image entry 1 the logo PNG. No MIDlet runs here: the images are decoded with ImageIO.
 */
public class ArchiveTest {

    /** The offset tables in TextRenderer are filled by PacmanCanvas's static block. */
    @BeforeClass
    public static void initOffsets() throws Exception {
        Class.forName("PacmanCanvas");
        assertNotNull(TextRenderer.spriteOffsets);
        assertNotNull(TextRenderer.imageOffsets);
    }

    @After
    public void close() {
        PacmanCanvas.closeArchive();
    }

    private static void openSprites() {
        PacmanCanvas.openArchive("s", 21, TextRenderer.spriteOffsets);
    }

    private static void openImages() {
        PacmanCanvas.openArchive("i", 22, TextRenderer.imageOffsets);
    }

    /** Bytes read since the selected entry began, checked against the chunk's size table. */
    private static void assertWholeEntryRead(int entry) {
        int index = entry - PacmanCanvas.entryOffsets[PacmanCanvas.currentChunk];
        assertEquals("bytes read of entry " + entry, PacmanCanvas.highScores[index],
                PacmanCanvas.pending - PacmanCanvas.entryPositions[index]);
    }

    /** x, y, width, height, originX, originY of each frame of the selected sprite entry. */
    private static short[][] readFrames() {
        short[][] frames = new short[PacmanCanvas.readUnsignedByte()][6];
        for (short[] frame : frames) {
            for (int j = 0; j < 6; j++) {
                frame[j] = PacmanCanvas.readShort();
            }
            for (int points = PacmanCanvas.readUnsignedByte() * 2; points > 0; points--) {
                PacmanCanvas.readShort();
            }
        }
        return frames;
    }

    @Test
    public void spriteEntry19ReadsFieldByField() {
        openSprites();
        assertTrue(PacmanCanvas.selectEntry(19));
        assertEquals("entry 19 is in chunk 17", "s17", PacmanCanvas.statusText);
        short[][] frames = readFrames();
        assertEquals(24, frames.length);
        assertArrayEquals("big 0", new short[] {0, 0, 11, 15, 5, 0}, frames[0]);
        assertArrayEquals("small 0", new short[] {120, 0, 5, 6, 0, 0}, frames[10]);
        assertEquals(24, PacmanCanvas.readUnsignedByte());
        for (int anim = 0; anim < 23; anim++) {
            assertEquals("loops", 1, PacmanCanvas.readUnsignedByte());
            assertEquals("steps", 1, PacmanCanvas.readUnsignedByte());
            PacmanCanvas.readShort();
        }
        assertEquals("anim 23 plays once", 0, PacmanCanvas.readUnsignedByte());
        assertEquals(2, PacmanCanvas.readUnsignedByte());
        assertArrayEquals(new byte[] {23, 3, 22, 3}, PacmanCanvas.readBytes(4));
        assertWholeEntryRead(19);
    }

    @Test
    public void spriteEntry19MakesTheDigitsSprite() {
        openSprites();
        PacmanCanvas.selectEntry(19);
        Sprite digits = new Sprite();
        digits.init();
        assertWholeEntryRead(19);
        assertEquals(24, digits.frameCounts.length);
        for (int d = 0; d < 10; d++) {
            assertEquals(11, digits.getPartWidth(d, 0));
            assertEquals(5, digits.getPartWidth(10 + d, 0));
            assertEquals(6, digits.getPartHeight(10 + d, 0));
        }
        assertTrue(digits.isLooping(0));
        assertFalse(digits.isLooping(23));
        assertEquals(23, digits.findFrame(23, 0));
        assertEquals(22, digits.findFrame(23, 1));
        assertEquals(3, digits.ticks(23, 1));
        assertEquals(10, digits.originX(23));
    }

    @Test
    public void entriesOfOneChunkReadInAnyOrder() {
        openSprites();
        PacmanCanvas.selectEntry(11);
        assertEquals("s9", PacmanCanvas.statusText);
        assertEquals("frames of sprite 11", 12, PacmanCanvas.readUnsignedByte());
        PacmanCanvas.selectEntry(10);
        assertEquals("frames of sprite 10", 7, PacmanCanvas.readUnsignedByte());
        PacmanCanvas.selectEntry(11);
        byte[] read = PacmanCanvas.readBytes(PacmanCanvas.highScores[1]);
        assertArrayEquals(read, PacmanCanvas.loadEntry(11));
        byte[] ten = PacmanCanvas.loadEntry(10);
        assertEquals(PacmanCanvas.highScores[0], ten.length);
        assertEquals(7, ten[0]);
    }

    @Test
    public void imageEntry20DecodesAndHoldsEveryDigitFrame() throws Exception {
        openSprites();
        PacmanCanvas.selectEntry(19);
        short[][] frames = readFrames();
        openImages();
        assertTrue(PacmanCanvas.selectEntry(20));
        assertEquals("i19", PacmanCanvas.statusText);
        assertEquals("palettes", 1, PacmanCanvas.readUnsignedByte());
        byte[] palette = PacmanCanvas.readBytes(PacmanCanvas.readShort() & 0xFFFF);
        assertEquals("PLTE", new String(palette, 4, 4, "US-ASCII"));
        byte[] header = PacmanCanvas.readBytes(PacmanCanvas.readShort() & 0xFFFF);
        byte[] body = PacmanCanvas.readBytes(PacmanCanvas.readInt());
        assertWholeEntryRead(20);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(header);
        png.write(palette);
        png.write(body);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        assertNotNull("a PNG", image);
        for (short[] f : frames) {
            assertTrue("frame at x " + f[0] + " inside the image",
                    f[0] + f[2] <= image.getWidth() && f[1] + f[3] <= image.getHeight());
        }
        assertEquals("white of palette 0", 0xFFFFFF, image.getRGB(122, 0) & 0xFFFFFF);
    }

    @Test
    public void stageReadsImageEntry20Palettes() {
        openImages();
        PacmanCanvas.selectEntry(20);
        GameState stage = new GameState();
        stage.load(false);
        assertWholeEntryRead(20);
        assertEquals(0xFFFFFF, stage.getColor(0, 1));
        assertEquals(0xFFD228, stage.getColor(0, 2));
        assertEquals("palette past the last is palette 0", 0xFFD228, stage.getColor(3, 2));
    }

    @Test
    public void imageEntry1IsTheLogoPng() throws Exception {
        openImages();
        byte[] logo = PacmanCanvas.loadEntry(1);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(logo));
        assertNotNull(image);
        assertEquals(64, image.getWidth());
        assertEquals(40, image.getHeight());
    }
}
