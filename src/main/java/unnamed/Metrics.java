package unnamed;

/**
 * Sizes that follow the screen and its fonts, set by Game when the canvas size is known. scale
 * stays 1 since the shipped images are drawn for scale 1.
 */
public final class Metrics {
    public static int scale = 1;
    public static int lineHeight, rowHeight, margin;
}
