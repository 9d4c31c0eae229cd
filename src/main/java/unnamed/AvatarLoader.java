package unnamed;

/**
 * Gives a player its figure: sheet "av", one row of two 24 x 32 frames per pose.
 */
public final class AvatarLoader {
    private static SpriteSheet figures;

    public static void load(Player player) {
        if (figures == null) {
            figures = SpriteSheet.load("av", 24, 32);
        }
        player.avatar = figures;
        player.height = 32;
    }
}
