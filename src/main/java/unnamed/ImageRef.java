package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A loaded image. id is -1 when the image could not be loaded, so callers skip drawing it.
 */
public final class ImageRef {
    public short id;
    public Image image;

    ImageRef(short id, Image image) {
        this.id = id;
        this.image = image;
    }
}
