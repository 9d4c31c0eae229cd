package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font in one colour. align is 0 left, 1 right or 2 centred on x; y is the top.
 */
public final class GameFont {
    private static final int[] ANCHORS = {Graphics.LEFT, Graphics.RIGHT, Graphics.HCENTER};
    private final Font font;
    private final int color;

    GameFont(int size, int color) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        this.color = color;
    }

    public void drawString(Graphics g, String text, int x, int y, int align) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, ANCHORS[align] | Graphics.TOP);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }
}
