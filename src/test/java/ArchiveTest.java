import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PacmanCanvas's archive reader moving between the entries of one chunk file, forward and back,
 * which the boot does not do in every order: sprite entries 10 and 11 share chunk s9. No MIDlet
 * runs here.
 */
public class ArchiveTest {

    /** An entry reads the same whichever entry of its chunk was read before, and how far. */
    @Test
    public void entriesOfAChunkReadTheSameInAnyOrder() throws Exception {
        Class.forName("PacmanCanvas");
        PacmanCanvas.openArchive("s", 21, TextRenderer.spriteOffsets);
        byte[] ten = PacmanCanvas.loadEntry(10);
        byte[] eleven = PacmanCanvas.loadEntry(11);
        assertEquals("s9", PacmanCanvas.chunkFileName);
        assertEquals("frames of sprite 10", 7, ten[0]);
        assertEquals("frames of sprite 11", 12, eleven[0]);
        assertEquals(PacmanCanvas.entrySizes[1], eleven.length);
        PacmanCanvas.selectEntry(10);
        assertArrayEquals("back to entry 10", ten, PacmanCanvas.readBytes(ten.length));
        PacmanCanvas.selectEntry(10);
        PacmanCanvas.readUnsignedByte();
        PacmanCanvas.selectEntry(11);
        assertArrayEquals("on past part of entry 10", eleven, PacmanCanvas.readBytes(eleven.length));
        PacmanCanvas.closeArchive();
    }
}
