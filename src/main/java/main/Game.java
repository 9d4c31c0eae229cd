/*
 * Runs the game's frame loop and holds the screen, input and layout state that the screens read. A
 * Timer ticks every 50 ms and only posts this object to the display with callSerially, so each
 * frame runs on the event thread. There it re-lays out on a size change, dispatches queued server
 * messages, lets the screen read input and move on, ages the floating texts, clears the one-frame
 * input and repaints. The View canvas writes keys and pointer positions into the static fields
 * that the next frame reads.
 */
package main;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.FontMetrics;
import unnamed.InputManager;
import unnamed.Metrics;
import unnamed.NetworkClient;

/**
 * The frame loop and the input and screen state that the screens read. Every frame, every key
 * and pointer event and every server message runs on the display's event thread, so none of them
 * lands halfway through another.
 */
public final class Game implements Runnable {
    /**
     * These are indices into keys, just past the digits 0 to 9, which is why keys holds 12
     * entries.
     */
    public static final int SOFT_LEFT = 10, SOFT_RIGHT = 11;
    /**
     * width and height stay 0 until the first layout, and paint draws nothing until then;
     * layoutMode is 1 in landscape, else 0.
     */
    public static int width, height, canvasHeight, centerX, centerY, softkeyHeight, layoutMode,
            frameCount;
    /**
     * pointerPressed and pointerReleased last one frame, because run clears them; pointerDragged
     * stays set until the next press.
     */
    public static boolean pointerPressed, pointerReleased, pointerDragged;
    public static int pointerX, pointerY;
    public static GameFont smallFont = new GameFont(Font.SIZE_SMALL, 0xffffff);
    public static GameFont normalFont = new GameFont(Font.SIZE_MEDIUM, 0xffffff);
    public static GameFont largeFont = new GameFont(Font.SIZE_LARGE, 0xffe060);
    public static BaseScreen screen;
    /**
     * Holds FloatingText entries; run ages and removes them, and View.paint draws those whose
     * delay has run out.
     */
    public static Vector floatingTexts = new Vector();
    static Display display;
    static View view;
    /**
     * Keys pressed since the last frame, by phone digit (2 up, 4 left, 6 right, 8 down) or
     * SOFT_LEFT and SOFT_RIGHT.
     */
    private static boolean[] keys = new boolean[12];

    /**
     * Game.screen must be set before this runs, because the first tick calls layout and the
     * screen's handleInput.
     */
    Game(Display display) {
        Game.display = display;
        view = new View();
        view.setFullScreenMode(true);
        display.setCurrent(view);
        // The Timer thread does no game work itself, so frames and the canvas's input callbacks
        // never run at the same time.
        new Timer().schedule(new TimerTask() {
            public void run() {
                Game.display.callSerially(Game.this);
            }
        }, 0, 50);
    }

    /**
     * One frame: the screen reads the input, then moves on, then is painted.
     */
    public void run() {
        // On the first tick width is 0, so layout always runs once; it runs again after a rotation
        // or resize.
        if (view.getWidth() != width || view.getHeight() != height) {
            layout();
        }
        // Server messages are applied before the screen reads input, so input acts on the newest
        // state.
        NetworkClient.getInstance().dispatch();
        screen.handleInput();
        screen.update();
        // Walking backwards lets removeElementAt drop an entry without skipping the next one. A
        // text with delay 2 waits 2 frames, then life climbs 1 to 30 and is drawn 1 to 30 pixels
        // up; at 31 it is removed.
        for (int i = floatingTexts.size() - 1; i >= 0; --i) {
            FloatingText text = (FloatingText) floatingTexts.elementAt(i);
            if (text.delay > 0) {
                --text.delay;
            } else if (++text.life > 30) {
                floatingTexts.removeElementAt(i);
            }
        }
        ++frameCount;
        // Keys are cleared only after the screen has read them, so a press acts in exactly one
        // frame.
        clearKeys();
        pointerPressed = false;
        pointerReleased = false;
        view.repaint();
    }

    private static void layout() {
        width = view.getWidth();
        height = canvasHeight = view.getHeight();
        centerX = width / 2;
        centerY = height / 2;
        // Example: a 320 x 240 canvas gives layoutMode 1 and centre (160, 120).
        layoutMode = width > height ? 1 : 0;
        Metrics.lineHeight = smallFont.getHeight();
        Metrics.rowHeight = normalFont.getHeight() + 2;
        Metrics.margin = 6;
        FontMetrics.buttonHeight = normalFont.getHeight() + 6;
        // The screen is told last, so it reads the line, row and button sizes just set.
        screen.updateLayout();
    }

    public static void clearKeys() {
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = false;
        }
    }

    /**
     * key must be 0 to 11; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static boolean keyPressed(int key) {
        return keys[key];
    }

    /**
     * The rectangle is half-open: with x 10 and w 20, pointerX 10 to 29 is inside and 30 is not.
     */
    public static boolean pointerInside(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    public static int dragDeltaX() {
        return pointerX - InputManager.pressX;
    }

    public static int dragDeltaY() {
        return pointerY - InputManager.pressY;
    }

    /**
     * Back to screen coordinates and the whole screen.
     */
    public static void resetClip(Graphics g) {
        // Translating by minus the current offset puts the origin back at the screen's corner.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
    }

    /**
     * The text waits delay frames, then rises for 30 frames. font is 0 small, 1 normal, 2 large.
     */
    public static void addFloatingText(String text, int x, int y, int font, int delay) {
        FloatingText floating = new FloatingText();
        floating.text = text;
        floating.x = x;
        floating.y = y;
        // Any font value other than 0 or 1 gives the large font.
        floating.font = font == 0 ? smallFont : font == 1 ? normalFont : largeFont;
        floating.delay = delay;
        floatingTexts.addElement(floating);
    }

    private static final class FloatingText {
        String text;
        int x, y, delay, life;
        GameFont font;
    }

    static final class View extends Canvas {
        protected void paint(Graphics g) {
            if (width == 0) {
                return;
            }
            screen.paint(g);
            // Screens may leave a translation or clip behind, so the texts are drawn in
            // whole-screen coordinates.
            resetClip(g);
            for (int i = 0; i < floatingTexts.size(); ++i) {
                FloatingText text = (FloatingText) floatingTexts.elementAt(i);
                if (text.delay == 0) {
                    text.font.drawString(g, text.text, text.x, text.y - text.life, 2);
                }
            }
        }

        /**
         * Soft keys arrive as -6 and -7; the digits and the arrows move as on a phone pad.
         */
        protected void keyPressed(int keyCode) {
            int key = -1;
            if (keyCode == -6 || keyCode == -7) {
                key = keyCode == -6 ? SOFT_LEFT : SOFT_RIGHT;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                // A digit key maps to its own value 0 to 9.
                key = keyCode - KEY_NUM0;
            } else {
                // Only up, left, right and down are mapped; other actions leave key at -1 and are
                // ignored.
                switch (getGameAction(keyCode)) {
                    case UP :
                        key = 2;
                        break;
                    case LEFT :
                        key = 4;
                        break;
                    case RIGHT :
                        key = 6;
                        break;
                    case DOWN :
                        key = 8;
                }
            }
            if (key != -1) {
                keys[key] = true;
            }
        }

        protected void pointerPressed(int x, int y) {
            // A press also records the drag origin that dragDeltaX and dragDeltaY measure from.
            pointerX = InputManager.pressX = x;
            pointerY = InputManager.pressY = y;
            Game.pointerPressed = true;
            Game.pointerDragged = false;
        }

        protected void pointerDragged(int x, int y) {
            pointerX = x;
            pointerY = y;
            Game.pointerDragged = true;
        }

        protected void pointerReleased(int x, int y) {
            pointerX = x;
            pointerY = y;
            Game.pointerReleased = true;
        }
    }
}
