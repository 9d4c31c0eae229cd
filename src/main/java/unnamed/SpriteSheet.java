package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered left to right, then top to bottom.
 */
public final class SpriteSheet {
    private Image image;
    private int frameW, frameH, columns;

    public static SpriteSheet load(String name, int frameW, int frameH) {
        SpriteSheet sheet = new SpriteSheet();
        try {
            sheet.image = Image.createImage(Audio.path(name));
        } catch (Exception e) {
            // A sheet that is missing draws nothing rather than stopping the game.
            e.printStackTrace();
            return sheet;
        }
        sheet.frameW = frameW;
        sheet.frameH = frameH;
        sheet.columns = sheet.image.getWidth() / frameW;
        return sheet;
    }

    public void drawFrame(int frame, int x, int y, int transform, int anchor, Graphics g) {
        if (this.image != null) {
            g.drawRegion(this.image, frame % this.columns * this.frameW,
                    frame / this.columns * this.frameH, this.frameW, this.frameH, transform, x, y,
                    anchor);
        }
    }
}
