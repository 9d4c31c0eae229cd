package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * The facing of a player who looks left. Facings are sprite transforms, so a figure that faces
 * left is the mirrored image of one that faces right (0).
 */
public final class TurnRules {
    public static final int leftFacing = Sprite.TRANS_MIRROR;
}
