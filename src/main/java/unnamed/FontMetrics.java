package unnamed;

/**
 * The height of a dialog's button row, set by Game from the normal font.
 */
public final class FontMetrics {
    public static int buttonHeight;
}
