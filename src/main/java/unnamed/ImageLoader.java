package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images are read once from /img/ID.png and kept. A missing image is kept as id -1 too, so it is
 * not looked for again every frame.
 */
public final class ImageLoader {
    private static Hashtable cache = new Hashtable();

    public static ImageRef get(short id) {
        Short key = new Short(id);
        ImageRef ref = (ImageRef) cache.get(key);
        if (ref == null) {
            try {
                ref = new ImageRef(id, Image.createImage("/img/" + id + ".png"));
            } catch (Exception e) {
                ref = new ImageRef((short) -1, null);
            }
            cache.put(key, ref);
        }
        return ref;
    }

    public static void draw(Graphics g, int id, int x, int y, int anchor) {
        ImageRef ref = get((short) id);
        if (ref.id != -1) {
            g.drawImage(ref.image, x, y, anchor);
        }
    }
}
