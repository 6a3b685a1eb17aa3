import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames cut from the sheet image, their origins and reference points, and
 * animations made of frames. The definition comes from an "s" archive entry (init) and the image
 * data from an "i" entry (load), both read through PacmanCanvas's read methods so that the archive
 * position stays right. One-argument accessors take an absolute frame index; two-argument ones take
 * an animation and a frame within it. A missing animation or frame measures 0 and draws nothing.
 */
public final class Sprite {
    // Per frame: x, y, width, height in the sheet image, then the origin inside the frame.
    private short[] frames;
    private short[][] points;
    private byte[][] animFrames;
    private byte[][] animTicks;
    private boolean[] looping;
    public int[] frameCounts;
    public GameState sheetImage;
    public short palette;

    /**
     * Entry layout (little-endian): u8 frame count; per frame s16 x, y, width, height, originX,
     * originY, u8 point count and s16 x, y per point (from the frame's top-left); u8 animation
     * count; per animation u8 loop flag, u8 length and per step u8 frame, u8 ticks.
     */
    public void init() {
        int count = PacmanCanvas.readUnsignedByte();
        frames = new short[count * 6];
        points = new short[count][];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i * 6 + j] = PacmanCanvas.readShort();
            }
            points[i] = new short[PacmanCanvas.readUnsignedByte() * 2];
            for (int j = 0; j < points[i].length; j++) {
                points[i][j] = PacmanCanvas.readShort();
            }
        }
        count = PacmanCanvas.readUnsignedByte();
        frameCounts = new int[count];
        animFrames = new byte[count][];
        animTicks = new byte[count][];
        looping = new boolean[count];
        for (int i = 0; i < count; i++) {
            looping[i] = PacmanCanvas.readUnsignedByte() != 0;
            frameCounts[i] = PacmanCanvas.readUnsignedByte();
            animFrames[i] = new byte[frameCounts[i]];
            animTicks[i] = new byte[frameCounts[i]];
            for (int j = 0; j < frameCounts[i]; j++) {
                animFrames[i][j] = PacmanCanvas.readByte();
                animTicks[i][j] = PacmanCanvas.readByte();
            }
        }
    }

    public void load(boolean decode) {
        sheetImage = new GameState();
        sheetImage.load(decode);
    }

    public void releaseImages() {
        sheetImage = null;
    }

    public void releaseData() {
        frames = null;
        points = null;
        animFrames = null;
        animTicks = null;
        frameCounts = null;
    }

    public boolean hasAnimation(int anim) {
        return frameCounts != null && anim >= 0 && anim < frameCounts.length && frameCounts[anim] > 0;
    }

    public boolean isLooping(int anim) {
        return hasAnimation(anim) && looping[anim];
    }

    // Game ticks that step f of the animation lasts, at least 1.
    public int ticks(int anim, int f) {
        if (!hasAnimation(anim)) {
            return 1;
        }
        int t = animTicks[anim][f % frameCounts[anim]];
        return t < 1 ? 1 : t;
    }

    /**
     * Absolute frame index of step f of the animation; -1 when there is none.
     */
    public int findFrame(int anim, int f) {
        if (!hasAnimation(anim) || f < 0) {
            return -1;
        }
        return animFrames[anim][f % frameCounts[anim]];
    }

    private int frameField(int frame, int field) {
        if (frames == null || frame < 0 || frame * 6 >= frames.length) {
            return 0;
        }
        return frames[frame * 6 + field];
    }

    public int frameWidth(int frame) {
        return frameField(frame, 2);
    }

    public int frameHeight(int frame) {
        return frameField(frame, 3);
    }

    public int originX(int frame) {
        return frameField(frame, 4);
    }

    public int originY(int frame) {
        return frameField(frame, 5);
    }

    // Number of reference points of the frame.
    public int frameCount(int frame) {
        if (frames == null || frame < 0 || frame >= points.length) {
            return 0;
        }
        return points[frame].length / 2;
    }

    public int pointX(int frame, int i) {
        return i >= 0 && i < frameCount(frame) ? points[frame][i * 2] : 0;
    }

    public int pointY(int frame, int i) {
        return i >= 0 && i < frameCount(frame) ? points[frame][i * 2 + 1] : 0;
    }

    public int animFrameWidth(int anim, int f) {
        return frameWidth(findFrame(anim, f));
    }

    public int animFrameHeight(int anim, int f) {
        return frameHeight(findFrame(anim, f));
    }

    // Point i of the animation's first frame, relative to that frame's origin.
    public int getPartX(int anim, int i) {
        int frame = findFrame(anim, 0);
        return pointX(frame, i) - originX(frame);
    }

    public int getPartY(int anim, int i) {
        int frame = findFrame(anim, 0);
        return pointY(frame, i) - originY(frame);
    }

    // Each frame is cut as one piece of the sheet image, so its only module is the frame itself.
    public int getModule(int frame, int part) {
        return frame;
    }

    /**
     * Draws step f of the animation with its origin on (x, y) in the current palette. transform is
     * a Sprite.TRANS_* value of MIDP.
     */
    public void drawFrame(Graphics g, int anim, int f, int x, int y, int transform) {
        int frame = findFrame(anim, f);
        if (frame < 0 || sheetImage == null || frameWidth(frame) <= 0) {
            return;
        }
        g.drawRegion(sheetImage.image(palette), frameField(frame, 0), frameField(frame, 1), frameWidth(frame),
                frameHeight(frame), transform, x - originX(frame), y - originY(frame), Graphics.TOP | Graphics.LEFT);
    }
}
