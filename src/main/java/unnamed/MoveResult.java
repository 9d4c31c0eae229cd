package unnamed;

/**
 * One tile placed by the server after the fall: position is row * 8 + col.
 */
public final class MoveResult {
    public byte position;
    public short type;

    public MoveResult(byte position, short type) {
        this.position = position;
        this.type = type;
    }
}
