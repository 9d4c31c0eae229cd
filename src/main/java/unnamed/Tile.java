package unnamed;

/**
 * A board cell, and also an effect particle, a flash or a score icon. The meaning of each field
 * depends on the use, as GameScreen describes at each place.
 */
public final class Tile {
    public int x, y, dx, dy, frame, life;
    public short type, targetX, targetY, kind, turnRate;
    public byte motion, speed;
    public boolean falling, matched;

    public Tile() {
    }

    /**
     * A tile rests where it is made: a swap slides it back to this spot.
     */
    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = (short) x;
        this.targetY = (short) y;
    }

    public Tile(int x, int y, int type) {
        this(x, y);
        this.type = (short) type;
    }
}
