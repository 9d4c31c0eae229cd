/*
 * Draws the single shared message box over the screen. It counts as open while lines is set, and
 * hide closes it by clearing lines and its command. The box's position, size, title and title
 * width come from the fields the opening code fills in; paint stacks a title tab above the box,
 * the lines inside it and the command label near its bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Game;

/**
 * The one message box. It is open while it has lines; the soft keys then show its commands.
 */
public final class Dialog {
    private static Dialog instance;
    public String title;
    public int titleWidth;
    public Vector lines;
    public int x, y, width, height;
    public ScreenState leftCommand;

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    public boolean isOpen() {
        return this.lines != null;
    }

    public void hide() {
        this.lines = null;
        this.leftCommand = null;
    }

    public void paint(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(0xd7b8b9);
        // drawRect covers width + 1 pixels, so the border uses width - 1 to stay inside the filled
        // box.
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        if (this.title.length() > 0) {
            // The title tab sits one row above the box, filled in the border's colour.
            g.fillRect((Game.width - this.titleWidth) / 2, this.y - Metrics.rowHeight,
                    this.titleWidth, Metrics.rowHeight);
            Game.normalFont.drawString(g, this.title, Game.width / 2, this.y - Metrics.rowHeight, 2);
        }
        // Lines start one margin below the box's top and are a row apart.
        int lineY = this.y + Metrics.margin;
        for (int i = 0; i < this.lines.size(); ++i) {
            Game.normalFont.drawString(g, (String) this.lines.elementAt(i), Game.width / 2, lineY, 2);
            lineY += Metrics.rowHeight;
        }
        // The button row names the command that the left soft key runs.
        if (this.leftCommand != null) {
            // The label sits in the button row, which ends one margin above the box's bottom edge.
            Game.normalFont.drawString(g, "[ " + this.leftCommand.label + " ]", Game.width / 2,
                    this.y + this.height - Metrics.margin - FontMetrics.buttonHeight + 3, 2);
        }
    }
}
