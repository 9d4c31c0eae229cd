package unnamed;

/**
 * The texts the screens show.
 */
public final class Text {
    public static String selectLabel = "Select";
    public static String quitLabel = "Quit";
    public static String closeLabel = "Close";
    public static String boardPack = "board";
    /**
     * The room's level, as the server's room message gives it.
     */
    public static int level;

    public static String levelLabel() {
        return "Lv" + level;
    }
}
