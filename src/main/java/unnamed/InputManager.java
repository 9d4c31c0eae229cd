package unnamed;

import main.Game;

/**
 * Where the pointer went down. The drag deltas are measured from there.
 */
public final class InputManager {
    public static int pressX, pressY;

    /**
     * A press, drag or release that began before this call is dropped, so it cannot act on a
     * board that was just laid.
     */
    public static void reset() {
        pressX = Game.pointerX;
        pressY = Game.pointerY;
        Game.pointerPressed = false;
        Game.pointerDragged = false;
        Game.pointerReleased = false;
    }
}
