package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.NetworkClient;
import unnamed.Player;

/**
 * The MIDlet. The server's address and the player's name are the application properties
 * Server-URL and Player-Name; without them it joins a server on this machine.
 */
public final class HieuNguyen extends MIDlet {
    public static Player player;

    protected void startApp() {
        // startApp runs again after a pause, when everything is already running.
        if (player != null) {
            return;
        }
        player = new Player();
        Game.screen = GameScreen.getInstance();
        new Game(Display.getDisplay(this));
        String url = getAppProperty("Server-URL");
        String name = getAppProperty("Player-Name");
        NetworkClient.getInstance().connect(url != null ? url : "socket://localhost:5201",
                name != null ? name : "");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        NetworkClient.getInstance().close();
    }
}
