package unnamed;

/**
 * Opens a resource pack: while one is open, SpriteSheet reads its images from the pack's folder.
 */
public final class Audio {
    static String pack;

    public static void open(String name) {
        pack = name;
    }

    public static void close() {
        pack = null;
    }

    static String path(String name) {
        return (pack == null ? "/" : "/" + pack + "/") + name + ".png";
    }
}
