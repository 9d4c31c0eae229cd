package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Game;

/**
 * The soft-key bar at the bottom of the screen, with the left and right commands' labels.
 */
public final class BarRenderer {
    private static BarRenderer instance;

    public static BarRenderer getInstance() {
        if (instance == null) {
            instance = new BarRenderer();
        }
        return instance;
    }

    /**
     * The bar's height follows the small font, and the players are placed above it.
     */
    public void reset() {
        Game.softkeyHeight = Game.smallFont.getHeight() + 4;
    }

    public void paint(Graphics g, ScreenState left, ScreenState right) {
        int top = Game.height - Game.softkeyHeight;
        g.setColor(0x101018);
        g.fillRect(0, top, Game.width, Game.softkeyHeight);
        if (left != null) {
            Game.smallFont.drawString(g, left.label, 3, top + 2, 0);
        }
        if (right != null) {
            Game.smallFont.drawString(g, right.label, Game.width - 3, top + 2, 1);
        }
    }
}
