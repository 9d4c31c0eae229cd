package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Game;

/**
 * A screen of the game, and the room that it is played in: the seats, the game's clock and the
 * soft-key commands.
 */
public abstract class BaseScreen {
    public static Vector players = new Vector();
    public static int maxPlayers = 2;
    public static boolean playing;
    /**
     * True from the join until the server's room message, while there is no room to show yet.
     */
    public static boolean waiting;
    public static int turnSeconds;
    public static long turnDeadline, currentTime;
    public static ScreenState disabledCommand = new ScreenState("", 0);
    public static ScreenState closedCommand = new ScreenState("", 0);
    /**
     * What the soft-key bar shows and runs: an open dialog's command, else the screen's.
     */
    static ScreenState softLeft, softRight;

    static {
        for (int i = 0; i < maxPlayers; ++i) {
            players.addElement(new Player());
        }
    }

    public ScreenState leftCommand, rightCommand, centerCommand;
    public int turnPlayerId = -1;
    private int seatWidth;

    public static Player findPlayer(int id) {
        for (int i = 0; i < players.size(); ++i) {
            Player player = (Player) players.elementAt(i);
            if (player.id == id) {
                return player;
            }
        }
        return null;
    }

    public static void refreshCommands() {
        Dialog dialog = Dialog.getInstance();
        softLeft = dialog.isOpen() ? dialog.leftCommand : Game.screen.leftCommand;
        softRight = dialog.isOpen() ? null : Game.screen.rightCommand;
    }

    /**
     * Event -1 is the dialog's Close: the game is over, and the room is shown again.
     */
    public void onEvent(int event, int param) {
        if (event == -1) {
            onExit();
        }
    }

    public void updateLayout() {
        BarRenderer.getInstance().reset();
        this.seatWidth = Game.width / maxPlayers;
    }

    public void update() {
        for (int i = 0; i < players.size(); ++i) {
            Player player = (Player) players.elementAt(i);
            if (player.id != -1) {
                player.update();
            }
        }
    }

    /**
     * The soft keys run the commands that the bar shows. The screen may have changed its commands
     * since the last frame was painted, so the bar is refreshed first.
     */
    public void handleInput() {
        refreshCommands();
        ScreenState command = Game.keyPressed(Game.SOFT_LEFT) ? softLeft
                : Game.keyPressed(Game.SOFT_RIGHT) ? softRight : null;
        if (command != null) {
            (command.target != null ? command.target : this).onEvent(command.event, 0);
        }
    }

    public void paint(Graphics g) {
        refreshCommands();
        Game.resetClip(g);
        if (Dialog.getInstance().isOpen()) {
            Dialog.getInstance().paint(g);
        }
        BarRenderer.getInstance().paint(g, softLeft, softRight);
    }

    public void paintGame(Graphics g) {
        Game.resetClip(g);
        g.setColor(0x283040);
        g.fillRect(0, 0, Game.width, Game.height);
        if (playing) {
            paintBoard(g);
        }
    }

    public abstract void paintBoard(Graphics g);

    public void paintRoom(Graphics g) {
        for (int i = 0; i < players.size(); ++i) {
            Player player = (Player) players.elementAt(i);
            if (player.id != -1) {
                player.paint(g);
                if (!playing) {
                    Game.smallFont.drawString(g, player.getName() + " " + Text.levelLabel(),
                            player.x, player.y + 2, 2);
                }
            }
        }
    }

    /**
     * Each seated player walks to its seat; the later seats face the first.
     */
    public void updateWaiting() {
        for (int i = 0; i < players.size(); ++i) {
            Player player = (Player) players.elementAt(i);
            player.targetX = this.seatWidth * i + this.seatWidth / 2;
            player.targetY = Game.height / 2;
            player.facing = i > 0 ? TurnRules.leftFacing : 0;
        }
    }

    public void onExit() {
        clearState();
        this.leftCommand = null;
        this.rightCommand = null;
    }

    /**
     * Drops what belonged to the last game: its turn, clock and floating texts.
     */
    public void clearState() {
        this.turnPlayerId = -1;
        turnDeadline = 0L;
        this.centerCommand = null;
        Game.floatingTexts.removeAllElements();
    }
}
