import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PacmanCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static String pendingText;
    public static int mode;
    public static int subMode;
    public static int[] values;
    public static int selection;
    public static int timer;
    public static long startTime;
    public static long lastTime;
    private static boolean running;
    public static int tick;
    public static int frameCounter;
    public static Sprite[] sprites;
    public static int loadedCount;
    public static short[] spriteUsed;
    public static short[] frameData;
    public static int effectCount;
    public static int activeCount;
    public static Actor[] activeEffects;
    public static byte[] levelData;
    public static int pelletCount;
    public static int columnCount;
    public static int columnOffset;
    public static int delay2;
    public static byte[] tileData;
    public static short mapWidth;
    public static short mapHeight;
    public static boolean isFiring;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static short imageCount;
    public static short bonusValue;
    public static short frameHeight;
    public static Image[] frames;
    public static int currentMap;
    public static int previousCameraX;
    public static int previousCameraY;
    public static int offsetY2;
    public static int playerFrame;
    public static int centerX;
    public static int centerY;
    public static int scrollFineX;
    public static int scrollFineY;
    public static int ghostCount;
    public static int energyTimer;
    public static int targetX;
    public static int targetY;
    public static int anchorX;
    public static int anchorY;
    public static int readPos;
    public static byte[] chunkData;
    public static byte[] tileTransforms;
    public static byte[] tileArchive;
    public static boolean[] tileUsed;
    public static int dataOffset;
    public static byte[] header;
    public static byte[] footer;
    public static int dataPos;
    public static int stepCount;
    public static int stepLimit;
    public static int waitTimer;
    public static int flashTimer;
    public static int bonusTimer;
    public static int scoreDelta;
    public static int stateTimer;
    public static int currentState;
    public static int ghostScore;
    public static int anchorX2;
    public static int anchorY2;
    public static int edgeCount;
    public static int[] cycleAim;
    public static int[] cycleHit;
    public static int[] cycleMiss;
    public static Actor[] nodePieces;
    public static short[] emptyShorts;

    private static void loadLevelData(final int n) {
        openArchive("l", 6, TextRenderer.labelE);
        // Each level uses two archive entries: 2n holds tiles and 2n + 1 holds objects. Map size
        // comes from bonusValue and frameHeight, so loadTiles must run first.
        PacmanCanvas.levelData = loadEntry(n * 2 + 1);
        closeArchive();
        PacmanCanvas.mapWidth = PacmanCanvas.bonusValue;
        PacmanCanvas.mapHeight = PacmanCanvas.frameHeight;
        // Camera limits are in 10-bit fixed point: map size in pixels minus the 128 by 140 view. A
        // 28-tile-wide map gives (224 - 128) << 10 = 98304.
        PacmanCanvas.centerX = PacmanCanvas.mapWidth * 8 - 128 << 10;
        PacmanCanvas.centerY = PacmanCanvas.mapHeight * 8 - 140 << 10;
        // This drops the fractional part so that the limit is a whole pixel.
        PacmanCanvas.centerY &= 0xFFFFFC00;
    }

    private static void loadSprites() {
        openArchive("s", 21, TextRenderer.labelB);
        for (int i = 0; i < 21; ++i) {
            // Only sprites that the parsed objects marked as needed and that are not already
            // loaded are loaded.
            if (PacmanCanvas.spriteUsed[i] != -1 && PacmanCanvas.sprites[i] == null) {
                addLayerWithSound(i, false, false);
            }
        }
        closeArchive();
    }

    private static void loadImages() {
        openArchive("i", 22, TextRenderer.labelC);
        for (int i = 0; i < 22; ++i) {
            final short n;
            if ((n = PacmanCanvas.frameData[i]) != -1) {
                addLayerSlot(n, i, false);
            }
        }
        closeArchive();
    }

    // First pass (create == false) counts objects and path points, second pass builds them.
    private static void parseObjects(final boolean create) {
        if (!create) {
            // Three effect slots are reserved on top of the parsed objects.
            PacmanCanvas.effectCount = 3;
        }
        PacmanCanvas.edgeCount = 0;
        // Records start at offset 7, after the header and the object count at offset 6. Each
        // record holds a kind byte and 16-bit x and y. Every kind except 150 then has param, slot,
        // one skipped byte and extra.
        int n = 2;
        n += 4;
        final short objectCount = unsignedByteAt(PacmanCanvas.levelData, 6);
        ++n;
        if (!create) {
            for (int i = 0; i < 21; ++i) {
                PacmanCanvas.spriteUsed[i] = -1;
            }
            for (int j = 0; j < 22; ++j) {
                PacmanCanvas.frameData[j] = -1;
            }
        }
        for (int k = 0; k < objectCount; ++k) {
            final short kind = unsignedByteAt(PacmanCanvas.levelData, n);
            ++n;
            final short x = shortAt(PacmanCanvas.levelData, n);
            n += 2;
            final short y = shortAt(PacmanCanvas.levelData, n);
            n += 2;
            short param;
            short spriteId;
            short extra;
            if (kind >= 150 && kind <= 150) {
                param = 0;
                spriteId = -1;
                extra = 0;
            } else {
                param = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                final short slot = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                ++n;
                extra = unsignedByteAt(PacmanCanvas.levelData, n);
                ++n;
                // The slot selects a pair in emptyShorts: a sprite id and an image slot. Both are
                // marked as needed so that loadSprites and loadImages load them. This happens in
                // both passes, but the marks are cleared only in the count pass.
                final int pairIndex = slot * 2;
                spriteId = PacmanCanvas.emptyShorts[pairIndex];
                final short imageSlot = PacmanCanvas.emptyShorts[pairIndex + 1];
                PacmanCanvas.spriteUsed[spriteId] = 1;
                PacmanCanvas.frameData[imageSlot] = spriteId;
            }
            switch (kind) {
                case 160:
                case 161:
                case 162:
                case 163:
                case 164: {
                    // Path kinds 160 to 164 carry a point count followed by 4 bytes per point. The
                    // count pass skips them and adds them to edgeCount.
                    final byte pointCount = PacmanCanvas.levelData[n++];
                    if (create) {
                        Actor actor;
                        (actor = new Actor(kind, x << 10, y << 10, spriteId, extra)).setParam(param);
                        insertEffect(actor);
                        int first = 0;
                        // For kind 162, the first point becomes the anchor node, flagged with
                        // 0x804. Only that node is tied to the actor. Clearing actor stops the
                        // remaining points from being linked to it.
                        if (kind == 162) {
                            PacmanCanvas.cycleAim[PacmanCanvas.edgeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.cycleHit[PacmanCanvas.edgeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.cycleMiss[PacmanCanvas.edgeCount] |= 0x804;
                            PacmanCanvas.anchorX2 = PacmanCanvas.cycleAim[PacmanCanvas.edgeCount];
                            PacmanCanvas.anchorY2 = PacmanCanvas.cycleHit[PacmanCanvas.edgeCount];
                            PacmanCanvas.nodePieces[PacmanCanvas.edgeCount] = actor;
                            actor = null;
                            ++PacmanCanvas.edgeCount;
                            first = 1;
                        }
                        for (byte p = (byte) first; p < pointCount; ++p) {
                            PacmanCanvas.cycleAim[PacmanCanvas.edgeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            PacmanCanvas.cycleHit[PacmanCanvas.edgeCount] = shortAt(PacmanCanvas.levelData, n);
                            n += 2;
                            // OR-ing assumes cycleMiss was freshly allocated with zeros by the
                            // count pass.
                            PacmanCanvas.cycleMiss[PacmanCanvas.edgeCount] |= selectEntry(kind);
                            if (actor != null) {
                                PacmanCanvas.nodePieces[PacmanCanvas.edgeCount] = actor;
                            }
                            ++PacmanCanvas.edgeCount;
                        }
                        break;
                    }
                    ++PacmanCanvas.effectCount;
                    PacmanCanvas.edgeCount += pointCount;
                    n += 4 * pointCount;
                    break;
                }
                default: {
                    if (create) {
                        final Actor actor;
                        (actor = new Actor(kind, x << 10, y << 10, spriteId, extra)).setParam(param);
                        insertEffect(actor);
                        break;
                    }
                    ++PacmanCanvas.effectCount;
                    break;
                }
            }
        }
        Actor[] pieces;
        if (!create) {
            PacmanCanvas.activeEffects = new Actor[PacmanCanvas.effectCount];
            PacmanCanvas.activeCount = 0;
            // One spare entry past the counted points is allocated.
            PacmanCanvas.cycleAim = new int[PacmanCanvas.edgeCount + 1];
            PacmanCanvas.cycleHit = new int[PacmanCanvas.edgeCount + 1];
            PacmanCanvas.cycleMiss = new int[PacmanCanvas.edgeCount + 1];
            pieces = new Actor[PacmanCanvas.edgeCount + 1];
        }
        else {
            // The path arrays exist only until buildLevelGraph has used them.
            buildLevelGraph();
            PacmanCanvas.cycleAim = null;
            PacmanCanvas.cycleHit = null;
            PacmanCanvas.cycleMiss = null;
            pieces = null;
        }
        PacmanCanvas.nodePieces = pieces;
    }

    private static void unloadLevel() {
        // Only sprites marked for the current level are released.
        if (PacmanCanvas.spriteUsed != null) {
            for (int i = 0; i < 21; ++i) {
                if (PacmanCanvas.spriteUsed[i] != -1 && PacmanCanvas.sprites[i] != null) {
                    PacmanCanvas.sprites[i].releaseImages();
                    PacmanCanvas.sprites[i].releaseData();
                    PacmanCanvas.sprites[i] = null;
                }
            }
        }
        PacmanCanvas.activeCount = 0;
        PacmanCanvas.activeEffects = null;
        PacmanCanvas.effectCount = 0;
        PacmanCanvas.tileTransforms = null;
        System.gc();
    }

    private static int getScrollPixelX() {
        // Outside state 1, objects are drawn with no ring offset.
        if (currentState == 1) {
            return (PacmanCanvas.columnOffset - PacmanCanvas.pelletCount) * 8 + (PacmanCanvas.scrollFineX >> 10);
        }
        return 0;
    }

    private static int getScrollPixelY() {
        if (currentState == 1) {
            return (PacmanCanvas.delay2 - PacmanCanvas.columnCount) * 8 + (PacmanCanvas.scrollFineY >> 10);
        }
        return 0;
    }

    private static void drawObjects(final Graphics graphics) {
        for (int i = 0; i < PacmanCanvas.effectCount; ++i) {
            final Actor actor;
            if ((actor = PacmanCanvas.activeEffects[i]) != null && actor.hidden == 0) {
                // The actor is shifted into back-buffer coordinates for drawing and then shifted
                // back by the same amount, so its stored position does not change.
                actor.move(-PacmanCanvas.scrollFineX + (getScrollPixelX() << 10), -PacmanCanvas.scrollFineY + (getScrollPixelY() << 10));
                actor.draw(graphics);
                actor.move(PacmanCanvas.scrollFineX - (getScrollPixelX() << 10), PacmanCanvas.scrollFineY - (getScrollPixelY() << 10));
            }
        }
    }

    private static void updateObjects(final boolean visibilityOnly) {
        for (int i = 0; i < PacmanCanvas.effectCount; ++i) {
            final Actor actor;
            (actor = PacmanCanvas.activeEffects[i]).hidden = 1;
            boolean checkBounds = true;
            if (actor.spriteId == -1) {
                if (actor.getKind() != 149) {
                    continue;
                }
                checkBounds = false;
            }
            if (checkBounds) {
                final int spriteIndex = actor.spriteIndex;
                final int frame = PacmanCanvas.sprites[spriteIndex].frameFor(actor.spriteId, actor.frameTime);
                final int left = actor.getX() - PacmanCanvas.sprites[spriteIndex].frameX(frame);
                final int top = actor.getY() - PacmanCanvas.sprites[spriteIndex].frameY(frame);
                final int right = left + PacmanCanvas.sprites[spriteIndex].frameWidth(frame);
                final int bottom = top + PacmanCanvas.sprites[spriteIndex].frameHeight(frame);
                if (left > PacmanCanvas.ghostCount + 128 || right < PacmanCanvas.ghostCount || top > PacmanCanvas.energyTimer + 140 || bottom < PacmanCanvas.energyTimer) {
                    continue;
                }
            }
            actor.hidden = 0;
            // With visibilityOnly, only the hidden flags are refreshed and no actor is updated or
            // reordered.
            if (!visibilityOnly) {
                actor.update();
            }
        }
        if (visibilityOnly) {
            return;
        }
        // Sort the three actors starting at ghostScore by draw order.
        final int first = PacmanCanvas.ghostScore;
        final int end = PacmanCanvas.ghostScore + 3;
        for (int j = first; j < end - 1; ++j) {
            for (int k = j + 1; k < end; ++k) {
                final int zOrder = PacmanCanvas.activeEffects[j].zOrder;
                final int zOrder2 = PacmanCanvas.activeEffects[k].zOrder;
                if (zOrder > zOrder2 || (zOrder == zOrder2 && PacmanCanvas.activeEffects[j].spriteIndex == 7)) {
                    final Actor actor2 = PacmanCanvas.activeEffects[j];
                    PacmanCanvas.activeEffects[j] = PacmanCanvas.activeEffects[k];
                    PacmanCanvas.activeEffects[k] = actor2;
                }
            }
        }
    }

    private static void createBackBuffer() {
        if (PacmanCanvas.backgroundImage == null) {
            // 136 by 152 is 17 by 19 tiles of 8 px. This is one column and 12 px more than the
            // view, which leaves room to scroll before new tiles are needed.
            PacmanCanvas.backgroundImage = Image.createImage(136, 152);
            PacmanCanvas.bufferGraphics = PacmanCanvas.backgroundImage.getGraphics();
        }
    }

    private static boolean loadTiles(final int currentChunk) {
        openArchive("l", 6, TextRenderer.labelE);
        PacmanCanvas.chunkData = loadEntry(currentChunk * 2 + 0);
        closeArchive();
        PacmanCanvas.readPos = 4;
        // The first byte after the 4-byte prefix gives the length of a block that is skipped.
        final short skip = readByte(PacmanCanvas.chunkData);
        PacmanCanvas.readPos += skip;
        PacmanCanvas.imageCount = readByte(PacmanCanvas.chunkData);
        // Clearing isFiring makes the next updateCamera reset the camera and redraw the whole
        // buffer.
        PacmanCanvas.isFiring = false;
        PacmanCanvas.currentMap = currentChunk;
        // Each layer holds a transform flag, width and height as little-endian 16-bit values, two
        // unused bytes, and then one byte per cell. Only layer 0 is kept, but every layer is read
        // to advance readPos.
        for (int i = 0; i < PacmanCanvas.imageCount; ++i) {
            final boolean b = readByte(PacmanCanvas.chunkData) == 1;
            final short n = (short)(readByte(PacmanCanvas.chunkData) + (readByte(PacmanCanvas.chunkData) << 8));
            final short n2 = (short)(readByte(PacmanCanvas.chunkData) + (readByte(PacmanCanvas.chunkData) << 8));
            readByte(PacmanCanvas.chunkData);
            readByte(PacmanCanvas.chunkData);
            final int size = n * n2;
            final byte[] array = new byte[size];
            for (int j = 0; j < size; ++j) {
                final short byte1;
                // A cell byte of 255 leaves the cell at tile 0.
                if ((byte1 = readByte(PacmanCanvas.chunkData)) != 255) {
                    array[j] = (byte)byte1;
                }
            }
            byte[] array2 = null;
            if (b) {
                array2 = new byte[size];
                // Four 2-bit tile transforms are packed into each byte.
                final int packed = size >> 2;
                for (int k = 0; k < packed; ++k) {
                    if (PacmanCanvas.chunkData[PacmanCanvas.readPos + k] != 0) {
                        for (int l = 0; l < 4; ++l) {
                            array2[(k << 2) + l] = (byte)(PacmanCanvas.chunkData[PacmanCanvas.readPos + k] >> (3 - l) * 2 & 0x3);
                        }
                    }
                }
                PacmanCanvas.readPos += packed;
            }
            if (i == 0) {
                PacmanCanvas.bonusValue = n;
                PacmanCanvas.frameHeight = n2;
                PacmanCanvas.tileData = array;
                PacmanCanvas.tileTransforms = array2;
            }
        }
        PacmanCanvas.chunkData = null;
        return true;
    }

    private static void releaseFrames() {
        PacmanCanvas.isFiring = false;
        PacmanCanvas.tileData = null;
        if (PacmanCanvas.frames != null) {
            for (int i = 0; i < PacmanCanvas.frames.length; ++i) {
                PacmanCanvas.frames[i] = null;
            }
            PacmanCanvas.frames = null;
        }
    }

    // Stage 0 reads the palette and image header, stages 1 to 9 build the tile images in slices.
    private static void loadFrames(final int n, int n2, final int n3) {
        int n4 = 0;
        int n5 = 0;
        if (n3 > 0) {
            n5 = n4 = PacmanCanvas.dataOffset;
        }
        switch (n3) {
            case 0: {
                openArchive("t", 3, TextRenderer.labelD);
                PacmanCanvas.tileArchive = loadEntry(n);
                closeArchive();
                PacmanCanvas.dataPos = 0;
                // The low 7 bits of the first byte are the palette count. A requested palette past
                // the end is clamped to the last one.
                final int n6 = PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0x7F;
                if (n2 >= n6) {
                    n2 = n6 - 1;
                }
                final short n7 = (short)((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) + ((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) << 8));
                final byte[] array = new byte[n7];
                PacmanCanvas.header = new byte[33 + n7];
                PacmanCanvas.footer = new byte[12];
                // All palette blocks are read so that dataPos passes them, but only palette n2 is
                // copied in after the 33-byte header prefix.
                for (int i = 0; i < n6; ++i) {
                    PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array, PacmanCanvas.dataPos);
                    if (i == n2) {
                        System.arraycopy(array, 0, PacmanCanvas.header, 33, n7);
                    }
                }
                final byte[] array2 = new byte[33];
                PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array2, PacmanCanvas.dataPos);
                PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, PacmanCanvas.footer, PacmanCanvas.dataPos);
                System.arraycopy(array2, 0, PacmanCanvas.header, 0, 33);
                PacmanCanvas.dataOffset = (PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF);
                PacmanCanvas.tileUsed = new boolean[PacmanCanvas.dataOffset];
                PacmanCanvas.frames = new Image[PacmanCanvas.dataOffset];
                // Only tiles referenced by layer 0 of the map are marked as used. This relies on
                // tileData holding indices below dataOffset.
                for (int j = 0; j < PacmanCanvas.tileData.length; ++j) {
                    PacmanCanvas.tileUsed[PacmanCanvas.tileData[j] & 0xFF] = true;
                }
                return;
            }
            // Stage ranges split the tile count N at 1/16, 1/8, 1/4, 3/8, 1/2, 5/8, 3/4 and 7/8.
            // With N = 160, stage 1 covers tiles 0 to 9, stage 2 covers 10 to 19 and stage 3
            // covers 20 to 39. Any other stage number gives an empty range.
            case 1: {
                n4 = 0;
                n5 >>= 4;
                break;
            }
            case 2: {
                n4 >>= 4;
                n5 >>= 3;
                break;
            }
            case 3: {
                n4 >>= 3;
                n5 >>= 2;
                break;
            }
            case 4: {
                n4 >>= 2;
                n5 = n5 * 3 >> 3;
                break;
            }
            case 5: {
                n4 = n4 * 3 >> 3;
                n5 >>= 1;
                break;
            }
            case 6: {
                n4 >>= 1;
                n5 = n5 * 5 >> 3;
                break;
            }
            case 7: {
                n4 = n4 * 5 >> 3;
                n5 = n5 * 3 >> 2;
                break;
            }
            case 8: {
                n4 = n4 * 3 >> 2;
                n5 = n5 * 7 >> 3;
                break;
            }
            case 9: {
                n4 = n4 * 7 >> 3;
                break;
            }
            default: {
                break;
            }
        }
        // Every entry in this stage's range is read so that dataPos stays in step, but an image is
        // built only for tiles the map uses. Each image is the shared header, then the tile's own
        // bytes, then the shared footer.
        for (int k = n4; k < n5; ++k) {
            final short n8 = (short)((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) + ((PacmanCanvas.tileArchive[PacmanCanvas.dataPos++] & 0xFF) << 8));
            final byte[] array3 = new byte[n8];
            PacmanCanvas.dataPos = copyBytes(PacmanCanvas.tileArchive, array3, PacmanCanvas.dataPos);
            if (PacmanCanvas.tileUsed[k]) {
                final byte[] array4 = new byte[PacmanCanvas.header.length + array3.length + PacmanCanvas.footer.length];
                System.arraycopy(PacmanCanvas.header, 0, array4, 0, PacmanCanvas.header.length);
                System.arraycopy(array3, 0, array4, PacmanCanvas.header.length, n8);
                System.arraycopy(PacmanCanvas.footer, 0, array4, PacmanCanvas.header.length + n8, PacmanCanvas.footer.length);
                PacmanCanvas.frames[k] = Image.createImage(array4, 0, array4.length);
            }
        }
        if (n3 == 9) {
            PacmanCanvas.tileArchive = null;
            PacmanCanvas.tileUsed = null;
            PacmanCanvas.header = null;
            PacmanCanvas.footer = null;
        }
        System.gc();
    }

    /**
     * Copies exactly the destination's length and returns the offset just after it.
     */
    private static int copyBytes(final byte[] array, final byte[] array2, final int n) {
        System.arraycopy(array, n, array2, 0, array2.length);
        return n + array2.length;
    }

    /**
     * Returns the byte as 0 to 255 and advances readPos.
     */
    private static short readByte(final byte[] array) {
        short n = (short)array[PacmanCanvas.readPos];
        ++PacmanCanvas.readPos;
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    private static void drawMap(final Graphics graphics) {
        drawWrappedMap(graphics);
    }

    // Scrolls the 17x19 tile ring buffer and redraws only the newly exposed tiles.
    private static void updateView() {
        // A full redraw is forced when the camera was reset (isFiring false) or when the jump is a
        // whole buffer width or height. In either case the ring offsets restart at 0.
        boolean b = !PacmanCanvas.isFiring;
        if (!b) {
            final int dx;
            // dx is the camera's left edge minus the buffer's left edge in pixels. For dx = -10, n
            // = (10 + 7) / 8 = 2 columns are pulled in on the left.
            if ((dx = PacmanCanvas.ghostCount - PacmanCanvas.pelletCount * 8) < 0) {
                final int n;
                if ((n = (-dx + 7) / 8) >= 17) {
                    b = true;
                }
                else {
                    PacmanCanvas.pelletCount -= n;
                    PacmanCanvas.columnOffset -= n;
                    if (PacmanCanvas.columnOffset < 0) {
                        PacmanCanvas.columnOffset += 17;
                    }
                    int n2 = 0;
                    // When the 19-row window reaches past the map's last row, one row fewer is
                    // drawn.
                    if (PacmanCanvas.columnCount + 19 > PacmanCanvas.mapHeight) {
                        n2 = 1;
                    }
                    drawTileRegion(PacmanCanvas.pelletCount, PacmanCanvas.columnCount, n, 19 - n2);
                }
            }
            else if (dx > 8) {
                final int n;
                if ((n = (dx - 1) / 8) >= 17) {
                    b = true;
                }
                else {
                    PacmanCanvas.pelletCount += n;
                    PacmanCanvas.columnOffset += n;
                    if (PacmanCanvas.columnOffset >= 17) {
                        PacmanCanvas.columnOffset -= 17;
                    }
                    int n3 = 0;
                    if (PacmanCanvas.columnCount + 19 > PacmanCanvas.mapHeight) {
                        n3 = 1;
                    }
                    drawTileRegion(PacmanCanvas.pelletCount + 17 - n, PacmanCanvas.columnCount, n, 19 - n3);
                }
            }
        }
        if (!b) {
            final int dy;
            if ((dy = PacmanCanvas.energyTimer - PacmanCanvas.columnCount * 8) < 0) {
                final int n4;
                if ((n4 = (-dy + 7) / 8) >= 19) {
                    b = true;
                }
                else {
                    PacmanCanvas.columnCount -= n4;
                    PacmanCanvas.delay2 -= n4;
                    if (PacmanCanvas.delay2 < 0) {
                        PacmanCanvas.delay2 += 19;
                    }
                    drawTileRegion(PacmanCanvas.pelletCount, PacmanCanvas.columnCount, 17, n4);
                }
            }
            else if (dy > 12) {
                final int n4;
                if ((n4 = (dy - 1) / 8) >= 19) {
                    b = true;
                }
                else {
                    PacmanCanvas.columnCount += n4;
                    PacmanCanvas.delay2 += n4;
                    if (PacmanCanvas.delay2 >= 19) {
                        PacmanCanvas.delay2 -= 19;
                    }
                    int n5 = 0;
                    if (PacmanCanvas.columnCount + 19 > PacmanCanvas.mapHeight) {
                        n5 = 1;
                    }
                    drawTileRegion(PacmanCanvas.pelletCount, PacmanCanvas.columnCount + 19 - n4, 17, n4 - n5);
                }
            }
        }
        if (b) {
            PacmanCanvas.pelletCount = PacmanCanvas.ghostCount / 8;
            PacmanCanvas.columnCount = PacmanCanvas.energyTimer / 8;
            PacmanCanvas.columnOffset = 0;
            PacmanCanvas.delay2 = 0;
            drawTileRegion(PacmanCanvas.pelletCount, PacmanCanvas.columnCount, 17, 19);
        }
    }

    /**
     * The requested block is clamped to the 17 by 19 tiles currently held. Columns wrap back to 0
     * at the map width, and buffer positions wrap at 136 and 152 px.
     */
    private static void drawTileRegion(int n, int n2, final int n3, final int n4) {
        int n5 = n + n3;
        int n7 = n2 + n4;
        if (n < PacmanCanvas.pelletCount) {
            n = PacmanCanvas.pelletCount;
        }
        if (n5 > PacmanCanvas.pelletCount + 17) {
            n5 = PacmanCanvas.pelletCount + 17;
        }
        if (n2 < PacmanCanvas.columnCount) {
            n2 = PacmanCanvas.columnCount;
        }
        if (n7 > PacmanCanvas.columnCount + 19) {
            n7 = PacmanCanvas.columnCount + 19;
        }
        if (n < n5 && n2 < n7) {
            clipRegionReset(0, 0, 136, 152);
            int rowBase = n2 * PacmanCanvas.bonusValue;
            // This is the ring slot of tile column n. With columnOffset 5 and n = pelletCount +
            // 16, (16 + 5) % 17 = 4, which gives x = 32.
            final int startX = (n + (PacmanCanvas.columnOffset - PacmanCanvas.pelletCount)) % 17 * 8;
            final int startY = (n2 + (PacmanCanvas.delay2 - PacmanCanvas.columnCount)) % 19 * 8;
            final int wrapBase = n - n % PacmanCanvas.bonusValue;
            int colEnd = n5 - wrapBase;
            final int colStart = n - wrapBase;
            if (n3 == 1) {
                int drawY = startY;
                for (int row = n2; row < n7; ++row) {
                    if (drawY >= 152) {
                        drawY -= 152;
                    }
                    final int index;
                    // Cells beyond tileData are skipped rather than drawn.
                    if ((index = colStart + rowBase) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], startX, drawY, index);
                    }
                    rowBase += PacmanCanvas.bonusValue;
                    drawY += 8;
                }
                return;
            }
            if (n4 == 1) {
                int drawX = startX;
                for (int col = colStart; col < colEnd; ++col) {
                    if (col == PacmanCanvas.bonusValue) {
                        col = 0;
                        colEnd -= PacmanCanvas.bonusValue;
                    }
                    if (drawX >= 136) {
                        drawX -= 136;
                    }
                    final int index;
                    if ((index = col + rowBase) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], drawX, startY, index);
                    }
                    drawX += 8;
                }
                return;
            }
            int drawX = startX;
            for (int col = colStart; col < colEnd; ++col) {
                if (col == PacmanCanvas.bonusValue) {
                    col = 0;
                    colEnd -= PacmanCanvas.bonusValue;
                }
                if (drawX >= 136) {
                    drawX -= 136;
                }
                int rowIndex = rowBase;
                int drawY = startY;
                for (int row = n2; row < n7; ++row) {
                    if (drawY >= 152) {
                        drawY -= 152;
                    }
                    final int index;
                    if ((index = col + rowIndex) < PacmanCanvas.tileData.length) {
                        drawTile(PacmanCanvas.bufferGraphics, PacmanCanvas.tileData[index], drawX, drawY, index);
                    }
                    rowIndex += PacmanCanvas.bonusValue;
                    drawY += 8;
                }
                drawX += 8;
            }
        }
    }

    // Copies the wrapped back buffer to the screen in up to four pieces.
    private static void drawWrappedMap(final Graphics graphics) {
        final int n = PacmanCanvas.columnOffset * 8;
        final int n2 = PacmanCanvas.delay2 * 8;
        // n3 and n4 are the buffer pixel at the view's top-left corner. They are wrapped once into
        // the 136 by 152 buffer.
        int n3 = (PacmanCanvas.columnOffset - PacmanCanvas.pelletCount) * 8 + PacmanCanvas.ghostCount;
        int n4 = (PacmanCanvas.delay2 - PacmanCanvas.columnCount) * 8 + PacmanCanvas.energyTimer;
        if (n3 > 136) {
            n3 -= 136;
        }
        if (n4 > 152) {
            n4 -= 152;
        }
        final boolean b2 = !(n3 >= n && n3 > 8);
        final boolean b3 = !(n4 >= n2 && n4 > 12);
        int n5;
        int n6;
        int n7;
        int n8;
        int n9;
        int n10;
        if (b2) {
            if (b3) {
                n5 = 0;
                n6 = 20;
                n7 = 128;
                n8 = 140;
                n9 = 0 - n3;
                n10 = 20 - n4;
            }
            else {
                final int n13 = 152 - n4;
                drawWrappedRegion(0, 20, 128, n13, 0 - n3, 20 - n4, graphics);
                n5 = 0;
                n6 = 20 + n13;
                n7 = 128;
                n8 = 140 - n13;
                n9 = 0 - n3;
                n10 = 20 + n13;
            }
        }
        else if (b3) {
            final int n14 = 136 - n3;
            drawWrappedRegion(0, 20, n14, 140, 0 - n3, 20 - n4, graphics);
            n5 = 0 + n14;
            n6 = 20;
            n7 = 128 - n14;
            n8 = 140;
            n9 = 0 + n14;
            n10 = 20 - n4;
        }
        else {
            final int n15 = 136 - n3;
            final int n16 = 152 - n4;
            drawWrappedRegion(0, 20, n15, n16, 0 - n3, 20 - n4, graphics);
            drawWrappedRegion(0 + n15, 20, 128 - n15, n16, 0 + n15, 20 - n4, graphics);
            drawWrappedRegion(0, 20 + n16, n15, 140 - n16, 0 - n3, 20 + n16, graphics);
            n5 = 0 + n15;
            n6 = 20 + n16;
            n7 = 128 - n15;
            n8 = 140 - n16;
            n9 = 0 + n15;
            n10 = 20 + n16;
        }
        drawWrappedRegion(n5, n6, n7, n8, n9, n10, graphics);
        // The clip is left at the full view rectangle for whatever draws next.
        drawClippedRegion(0, 0, 128, 140, graphics);
    }

    private static void drawWrappedRegion(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics) {
        if (n4 <= 0) {
            return;
        }
        drawClippedRegion(n, n2, n3, n4, graphics);
        // Anchor 20 is TOP | LEFT. The whole buffer image is drawn, and only the clipped piece
        // shows.
        graphics.drawImage(PacmanCanvas.backgroundImage, n5, n6, 20);
    }

    private static void drawClippedRegion(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        setPanelClip(graphics);
        graphics.clipRect(n, n2, n3, n4);
    }

    private static void clipRegionReset(final int n, final int n2, final int n3, final int n4) {
        PacmanCanvas.bufferGraphics.setClip(n, n2, n3, n4);
    }

    private static void drawTile(final Graphics graphics, final byte b, final int n, final int n2, final int n3) {
        final int n4 = b & 0xFF;
        // Transforms are indexed by map cell, and tile images by the unsigned tile number.
        if (PacmanCanvas.tileTransforms != null) {
            graphics.drawRegion(PacmanCanvas.frames[n4], 0, 0, 8, 8, PacmanCanvas.tileTransforms[n3], n, n2, 20);
            return;
        }
        graphics.drawImage(PacmanCanvas.frames[n4], n, n2, 20);
    }

    private static void updateCamera() {
        if (!PacmanCanvas.isFiring) {
            PacmanCanvas.centerX = PacmanCanvas.mapWidth * 8 - 128 << 10;
            PacmanCanvas.centerY = PacmanCanvas.mapHeight * 8 - 140 << 10;
            // 65536 and 71680 are 64 and 70 px in fixed point, half the view size, so the target
            // centers the view on the anchor.
            PacmanCanvas.targetX = PacmanCanvas.anchorX - 65536;
            PacmanCanvas.targetY = PacmanCanvas.anchorY - 71680;
            PacmanCanvas.offsetY2 = PacmanCanvas.targetX;
            PacmanCanvas.playerFrame = PacmanCanvas.targetY;
        }
        int targetX = PacmanCanvas.targetX;
        int targetY = PacmanCanvas.targetY;
        PacmanCanvas.previousCameraX = PacmanCanvas.offsetY2;
        PacmanCanvas.previousCameraY = PacmanCanvas.playerFrame;
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > PacmanCanvas.centerX) {
            targetX = PacmanCanvas.centerX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > PacmanCanvas.centerY) {
            targetY = PacmanCanvas.centerY;
        }
        // Horizontal movement toward the target is limited to 128 px per call.
        if (targetX > PacmanCanvas.offsetY2 && targetX - PacmanCanvas.offsetY2 > 131072) {
            targetX = PacmanCanvas.offsetY2 + 131072;
        }
        if (targetX < PacmanCanvas.offsetY2 && PacmanCanvas.offsetY2 - targetX > 131072) {
            targetX = PacmanCanvas.offsetY2 - 131072;
        }
        if (!PacmanCanvas.isFiring) {
            PacmanCanvas.offsetY2 = targetX;
            PacmanCanvas.playerFrame = targetY;
        }
        else {
            // Once running, the camera moves halfway to the target each call.
            PacmanCanvas.offsetY2 = PacmanCanvas.offsetY2 + targetX >> 1;
            PacmanCanvas.playerFrame = PacmanCanvas.playerFrame + targetY >> 1;
        }
        // Positions are snapped to whole pixels before ghostCount and energyTimer are taken from
        // them.
        PacmanCanvas.offsetY2 &= 0xFFFFFC00;
        PacmanCanvas.playerFrame &= 0xFFFFFC00;
        if (PacmanCanvas.offsetY2 < 0) {
            PacmanCanvas.offsetY2 = 0;
        }
        if (PacmanCanvas.playerFrame < 0) {
            PacmanCanvas.playerFrame = 0;
        }
        if (PacmanCanvas.offsetY2 > PacmanCanvas.centerX - 128) {
            PacmanCanvas.offsetY2 = PacmanCanvas.centerX - 128;
        }
        if (PacmanCanvas.playerFrame > PacmanCanvas.centerY - 140) {
            PacmanCanvas.playerFrame = PacmanCanvas.centerY - 140;
        }
        PacmanCanvas.offsetY2 &= 0xFFFFFC00;
        PacmanCanvas.playerFrame &= 0xFFFFFC00;
        PacmanCanvas.ghostCount = PacmanCanvas.offsetY2 >> 10;
        PacmanCanvas.energyTimer = PacmanCanvas.playerFrame >> 10;
        updateView();
        // Right after a reset, visibility is refreshed so that actors are not drawn with stale
        // hidden flags.
        if (!PacmanCanvas.isFiring) {
            updateObjects(true);
        }
        PacmanCanvas.isFiring = true;
    }
}
