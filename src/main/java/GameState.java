import javax.microedition.lcdui.Image;

/**
 * The image of a sprite sheet in one or more palettes, read from an "i" archive entry. The entry
 * keeps one indexed PNG split in three: the PNG signature and IHDR chunk, one PLTE chunk per
 * palette, and the rest of the file. The image in palette p is the header, palette block p and
 * the rest put back together, decoded the first time it is drawn.
 */
public final class GameState {
    private byte[] header;
    private byte[][] palettes;
    private byte[] body;
    private Image[] images;

    /**
     * Entry layout (little-endian): u8 palette count P, u16 palette block size M, P blocks of M
     * bytes, u16 header size and the header, u32 body size and the body. With decode set, the image
     * in palette 0 is made at once.
     */
    public void load(boolean decode) {
        int count = PacmanCanvas.readUnsignedByte();
        int size = PacmanCanvas.readShort() & 0xFFFF;
        palettes = new byte[count][];
        for (int i = 0; i < count; i++) {
            palettes[i] = PacmanCanvas.readBytes(size);
        }
        header = PacmanCanvas.readBytes(PacmanCanvas.readShort() & 0xFFFF);
        body = PacmanCanvas.readBytes(PacmanCanvas.readInt());
        images = new Image[count];
        if (decode) {
            image(0);
        }
    }

    /**
     * A palette past the last one falls back to palette 0.
     */
    public Image image(int palette) {
        if (palette < 0 || palette >= images.length) {
            palette = 0;
        }
        if (images[palette] == null) {
            byte[] png = new byte[header.length + palettes[palette].length + body.length];
            System.arraycopy(header, 0, png, 0, header.length);
            System.arraycopy(palettes[palette], 0, png, header.length, palettes[palette].length);
            System.arraycopy(body, 0, png, header.length + palettes[palette].length, body.length);
            images[palette] = Image.createImage(png, 0, png.length);
        }
        return images[palette];
    }

    /**
     * Colour index of a palette as 0xRRGGBB; a PLTE block holds its 4-byte length and the chunk
     * name before the colours.
     */
    public int getColor(int palette, int index) {
        byte[] p = palettes[palette < palettes.length ? palette : 0];
        int at = 8 + 3 * index;
        return (p[at] & 0xFF) << 16 | (p[at + 1] & 0xFF) << 8 | p[at + 2] & 0xFF;
    }
}
