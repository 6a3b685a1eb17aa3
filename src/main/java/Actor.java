import javax.microedition.lcdui.Graphics;

/**
 * One instance of a sprite sheet: an animation playing at a position kept in 10-bit fixed point.
 * Board pieces (kind 149) also walk the squares of the board's path, and pieces standing on house
 * squares keep an owner and a level. Per-piece values live in values[] so that they can be saved
 * and restored as a block: a player keeps all 17, a house the first two.
 */
public final class Actor {
    // values[] slots of a player
    private static final int CELL = 0;
    private static final int X = 1;
    private static final int Y = 2;
    private static final int POINTS = 3;
    private static final int COUNT = 4;
    private static final int PROGRESS = 5;
    private static final int TURN_PROGRESS = 6;
    private static final int STEPS = 8;
    private static final int SPIN = 9;
    private static final int SKIP = 10;
    private static final int PLAYER = 11;
    // values[] slots of a house
    private static final int OWNER = 0;
    private static final int LEVEL = 1;
    // The piece the camera follows.
    public static Actor selected;

    public int kind;
    public int spriteIndex;
    public int animation;
    public int frame;
    private int tick;
    private boolean done;
    public int posX;
    public int posY;
    public int palette;
    public int depth;
    public int hidden;
    public int drawMode;
    // 0 still, 1 walking, 8 waiting for the player's confirm.
    public int state;
    public int moveSpeed;
    public int param;
    // A Sprite.TRANS_* transform of MIDP for drawing.
    public short drawTransform;
    public int gap;
    public int[] values;

    public Actor(int kind, int sheet) {
        this.kind = kind;
        spriteIndex = sheet;
        animation = sheet < 0 ? -1 : 0;
        values = new int[17];
    }

    /**
     * A level object: position already in fixed point, extra is the animation it starts with.
     */
    public Actor(int kind, int x, int y, int sheet, int startAnimation) {
        this(kind, sheet);
        posX = x;
        posY = y;
        depth = y >> 10;
        animation = startAnimation;
    }

    private Sprite sheet() {
        if (spriteIndex < 0 || PacmanCanvas.sprites == null || spriteIndex >= PacmanCanvas.sprites.length) {
            return null;
        }
        return PacmanCanvas.sprites[spriteIndex];
    }

    /**
     * The same animation again changes nothing; -1 shows nothing.
     */
    public void setAnimation(int anim) {
        if (anim == animation) {
            return;
        }
        animation = anim;
        reset();
    }

    // A negative frame draws nothing until the next animation starts.
    public void setFrame(int f) {
        frame = f;
        tick = 0;
    }

    public void setDrawTransform(short transform) {
        drawTransform = transform;
    }

    public void nextAnimation() {
        setAnimation(animation + 1);
    }

    public void reset() {
        frame = 0;
        tick = 0;
        done = false;
    }

    /**
     * A one-shot animation is done once its last frame has run its ticks; a looping one never is.
     * No animation, or one the sheet does not have, counts as done.
     */
    public boolean isAnimationDone() {
        Sprite s = sheet();
        if (animation < 0 || s == null || !s.hasAnimation(animation)) {
            return true;
        }
        return done;
    }

    public void advanceFrame() {
        Sprite s = sheet();
        if (s != null && s.hasAnimation(animation)) {
            frame = (frame + 1) % s.frameCounts[animation];
            tick = 0;
        }
    }

    // One game tick: the animation steps on, and a piece that is walking moves.
    public void update() {
        Sprite s = sheet();
        if (s != null && s.hasAnimation(animation) && !done && frame >= 0) {
            if (++tick >= s.ticks(animation, frame)) {
                tick = 0;
                if (frame + 1 < s.frameCounts[animation]) {
                    frame++;
                } else if (s.isLooping(animation)) {
                    frame = 0;
                } else {
                    done = true;
                }
            }
        }
        if (state == 1) {
            walk();
        }
    }

    public void paint(Graphics g) {
        Sprite s = sheet();
        if (animation < 0 || s == null) {
            return;
        }
        s.palette = (short) palette;
        s.drawFrame(g, animation, frame, posX >> 10, posY >> 10, drawTransform);
    }

    public int getKind() {
        return kind;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public void setParam(int p) {
        param = p;
    }

    public void setGap(int g) {
        gap = g;
    }

    public void setPosition(int x, int y) {
        posX = x << 10;
        posY = y << 10;
        values[X] = x;
        values[Y] = y;
        depth = y;
    }

    public void setX(int x) {
        setPosition(x, posY >> 10);
    }

    public void setY(int y) {
        setPosition(posX >> 10, y);
    }

    public int getX() {
        return posX >> 10;
    }

    public int getY() {
        return posY >> 10;
    }

    // Fixed-point offset.
    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public void scrollBy(int dy) {
        posY += dy;
    }

    public int getValue(int i) {
        return values[i];
    }

    public void setValue(int i, int v) {
        values[i] = v;
    }

    public void setPlayerIndex(int p) {
        values[PLAYER] = p;
    }

    public int getCell() {
        return values[CELL];
    }

    public int getPoints() {
        return values[POINTS];
    }

    public void setScore(int points) {
        values[POINTS] = points;
    }

    // On the board a player's change blinks in the HUD, points beside the icon, the count under it.
    private void showChange(int n, boolean points) {
        if (kind == 149 && n != 0 && PacmanCanvas.gameMode == 80) {
            PacmanCanvas.showHudChange(values[PLAYER], n, points);
        }
    }

    // Points never drop below 0.
    public void addPoints(int n) {
        int before = values[POINTS];
        values[POINTS] += n;
        if (values[POINTS] < 0) {
            values[POINTS] = 0;
        }
        showChange(values[POINTS] - before, true);
    }

    // Takes up to n points and returns how many were really taken.
    public int takePoints(int n) {
        int taken = n < values[POINTS] ? n : values[POINTS];
        values[POINTS] -= taken;
        showChange(-taken, true);
        return taken;
    }

    public int getCounter() {
        return values[COUNT];
    }

    public void setCounter(int n) {
        values[COUNT] = n;
    }

    public void addCount(int n) {
        values[COUNT] += n;
        showChange(n, false);
    }

    /**
     * Gives the piece its steps for this turn and puts the camera on it. A skipped turn gives none, and a Cheat-PlayerN
     * MoveXSquares value replaces the spin.
     */
    public void startTurn(int steps) {
        int player = values[PLAYER];
        int cheat = player == 0 ? PacmanCanvas.cheatPlayer0Squares : player == 1 ? PacmanCanvas.cheatPlayer1Squares : PacmanCanvas.cheatPlayer2Squares;
        if (cheat > 0) {
            steps = cheat;
        }
        if (values[SKIP] != 0) {
            values[SKIP] = 0;
            steps = 0;
        }
        values[SPIN] = steps;
        values[STEPS] = steps;
        values[TURN_PROGRESS] = values[PROGRESS];
        state = steps == 0 ? 0 : 1;
        selected = this;
    }

    public void confirm() {
        if (state == 8) {
            state = 1;
        }
    }

    public boolean isTurnDone() {
        return state == 0 && values[STEPS] == 0;
    }

    public boolean movedThisTurn() {
        return values[PROGRESS] != values[TURN_PROGRESS];
    }

    // Where the turn started, counted in squares walked on this board, so that passing another
    // piece over the start square counts.
    public int startPosition() {
        return values[TURN_PROGRESS];
    }

    public int progress() {
        return values[PROGRESS];
    }

    public int previousProgress() {
        return values[TURN_PROGRESS];
    }

    public int getSpin() {
        return values[SPIN];
    }

    // More steps in the same turn.
    public void addSteps(int steps) {
        values[STEPS] += steps;
        if (values[STEPS] > 0) {
            state = 1;
        }
    }

    public void setSkipTurn(boolean skip) {
        values[SKIP] = skip ? 1 : 0;
    }

    public void select() {
        selected = this;
    }

    public boolean isSelected() {
        return selected == this;
    }

    /**
     * Moves towards the next square of the path, moveSpeed pixels a tick, twice that while the
     * player holds fire (fireMode 8). Arriving on a square counts one step.
     */
    private void walk() {
        if (values[STEPS] <= 0 || PacmanCanvas.squareCount == 0) {
            state = 0;
            return;
        }
        int next = (values[CELL] + 1) % PacmanCanvas.squareCount;
        int dx = (PacmanCanvas.squareX[next] << 10) - posX;
        int dy = (PacmanCanvas.squareY[next] << 10) - posY;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        int step = moveSpeed * PacmanCanvas.fireMode / 4 << 10;
        if (dist > step) {
            posX += (int) ((long) dx * step / dist);
            posY += (int) ((long) dy * step / dist);
            values[X] = posX >> 10;
            values[Y] = posY >> 10;
            depth = values[Y];
            return;
        }
        setPosition(PacmanCanvas.squareX[next], PacmanCanvas.squareY[next]);
        values[CELL] = next;
        values[PROGRESS]++;
        // Now and then the piece's character says something on the way.
        PacmanCanvas.rollEvent(values[PLAYER]);
        if (--values[STEPS] == 0) {
            state = 0;
            // A walk that ends on a plain square plays the square's marker, and the turn waits for it.
            if ((PacmanCanvas.squareFlags[next] & 0x40) != 0) {
                PacmanCanvas.moveMarker(next);
            }
        }
    }

    // House pieces: owner -1 is nobody; the animation shows the level, and palette c + 1 shows the
    // owner's character c.
    public void clearOwner() {
        values[OWNER] = -1;
        values[LEVEL] = 0;
        applyHouseState();
    }

    public int getOwner() {
        return values[OWNER];
    }

    public int getLevel() {
        return values[LEVEL];
    }

    public void setOwner(int player) {
        values[OWNER] = player;
        if (values[LEVEL] == 0) {
            values[LEVEL] = 1;
        }
        applyHouseState();
    }

    public void upgrade() {
        if (values[LEVEL] < 3) {
            values[LEVEL]++;
        }
        applyHouseState();
    }

    public void applyHouseState() {
        setAnimation(values[LEVEL]);
        int owner = values[OWNER];
        palette = owner < 0 ? 0 : PacmanCanvas.colorSlots[owner] + 1;
    }
}
