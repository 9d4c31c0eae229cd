/*
 * Talks to the game server over one stream connection from a background reader thread. connect
 * stores the address and name and starts run, which opens the connection, sends the join message
 * and then queues every incoming message as raw bytes. On the frame thread, dispatch takes
 * messages off the queue in order and handle applies each one to the players, Text.level and
 * GameScreen. The queue is the only state the two threads share, and each access to it is
 * synchronized on it. All outgoing messages go through write, which adds the length prefix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.HieuNguyen;

/**
 * The link to the game server. Every message either way is a two-byte length, then a type byte
 * and its fields, as the README lists. A reader thread queues the server's messages, and the frame
 * loop hands them to the screen between frames.
 */
public final class NetworkClient implements Runnable {
    private static NetworkClient instance;
    /**
     * Written by the reader thread and read by the frame thread; each access locks it.
     */
    private final Vector queue = new Vector();
    private String url, name;
    private StreamConnection connection;
    /**
     * Stays null until run has opened the connection, and until then write throws.
     */
    private DataOutputStream out;

    public static NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    public void connect(String url, String name) {
        this.url = url;
        this.name = name;
        // Returns at once; the connection is opened and joined on the new thread.
        new Thread(this).start();
    }

    public void run() {
        try {
            this.connection = (StreamConnection) Connector.open(this.url);
            DataInputStream in = this.connection.openDataInputStream();
            this.out = this.connection.openDataOutputStream();
            BaseScreen.waiting = true;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream join = new DataOutputStream(bytes);
            // For the name "Al" the join body is 1, 0, 2, 'A', 'l' (writeUTF adds a two-byte
            // length), and write sends 0, 5 ahead of it.
            join.writeByte(1);
            join.writeUTF(this.name);
            write(bytes.toByteArray());
            while (true) {
                // The length is read unsigned, 0 to 65535, and readFully blocks until the whole
                // body has arrived.
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                synchronized (this.queue) {
                    this.queue.addElement(message);
                }
            }
        } catch (IOException e) {
            // Any read failure, end of stream included, ends the reader thread; messages already
            // queued are still dispatched.
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the queued messages. While a swap slides, they wait: a match must find the swapped
     * tiles in their places.
     */
    public void dispatch() {
        GameScreen screen = GameScreen.getInstance();
        while (!screen.isMoving) {
            byte[] message;
            synchronized (this.queue) {
                if (this.queue.isEmpty()) {
                    return;
                }
                // Messages are taken first in, first out.
                message = (byte[]) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            try {
                // Each message is parsed from its own stream. One that must wait is put back at
                // the head, keeping the order, and is parsed again from its start on a later
                // frame.
                if (!handle(screen, new DataInputStream(new ByteArrayInputStream(message)))) {
                    synchronized (this.queue) {
                        this.queue.insertElementAt(message, 0);
                    }
                    return;
                }
            } catch (IOException e) {
                // A message that fails to parse is dropped, and the next one is tried.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the message must wait for a later frame.
     */
    private boolean handle(GameScreen screen, DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 1 :
                HieuNguyen.player.id = in.readInt();
                break;
            case 2 :
                // Room message: level, seated count, then id, name, hp, max hp, mp and max mp per
                // seated player; seats past the count are emptied by id -1.
                Text.level = in.readByte();
                int seated = in.readByte();
                for (int i = 0; i < BaseScreen.maxPlayers; ++i) {
                    Player player = (Player) BaseScreen.players.elementAt(i);
                    player.id = -1;
                    if (i < seated) {
                        player.id = in.readInt();
                        player.name = in.readUTF();
                        player.hp = in.readShort();
                        player.maxHp = in.readShort();
                        player.mp = in.readShort();
                        player.maxMp = in.readShort();
                        AvatarLoader.load(player);
                    }
                }
                BaseScreen.waiting = false;
                break;
            case 3 :
                // Java evaluates arguments left to right, so the int, the short and then the 64
                // board bytes are read in stream order.
                screen.startGame(in.readInt(), in.readShort(), readBoard(in));
                break;
            case 4 :
                // The other player's swap slides here as well. While this board still settles,
                // swapTiles refuses, and the swap waits.
                screen.dragFrom = in.readByte();
                screen.cursor = in.readByte();
                screen.swapTiles();
                if (!screen.isMoving) {
                    // dragFrom is cleared so nothing is left half set while the swap waits in the
                    // queue.
                    screen.dragFrom = -1;
                    return false;
                }
                break;
            case 5 :
                readMatch(screen, in);
                break;
            case 6 :
                screen.startTurn(in.readInt());
                break;
            case 7 :
                screen.loadBoard(readBoard(in));
                break;
            case 8 :
                Vector lines = new Vector();
                // Dialog message: a count byte, then that many UTF strings. Unknown types fall
                // through, return true and are dropped.
                for (int i = in.readByte(); i > 0; --i) {
                    lines.addElement(in.readUTF());
                }
                screen.showDialog(lines);
        }
        return true;
    }

    private static byte[][] readBoard(DataInputStream in) throws IOException {
        // 64 bytes, row by row: the first 8 are row 0.
        byte[][] board = new byte[8][8];
        for (int row = 0; row < 8; ++row) {
            in.readFully(board[row]);
        }
        return board;
    }

    private static void readMatch(GameScreen screen, DataInputStream in) throws IOException {
        // Match layout: positions, placed tiles as (position, type) pairs, multiplier, message
        // strings, player updates, last target and a flags byte.
        byte[] positions = new byte[in.readByte()];
        in.readFully(positions);
        MoveResult[] results = new MoveResult[in.readByte()];
        for (int i = 0; i < results.length; ++i) {
            // The tile type arrives as one signed byte and widens to short.
            results[i] = new MoveResult(in.readByte(), in.readByte());
        }
        byte multiplier = in.readByte();
        Vector messages = new Vector();
        for (int i = in.readByte(); i > 0; --i) {
            messages.addElement(in.readUTF());
        }
        for (int i = in.readByte(); i > 0; --i) {
            Player player = BaseScreen.findPlayer(in.readInt());
            // The hp and mp changes add to what is still pending, while shield and attack are
            // replaced.
            player.hpDelta += in.readShort();
            player.mpDelta += in.readShort();
            player.shield = in.readShort();
            player.attack = in.readShort();
            player.charged = in.readBoolean();
        }
        screen.lastTarget = in.readInt();
        // Example: flags 5 sets hintPending and waitingReset and clears boosted.
        int flags = in.readByte();
        screen.hintPending = (flags & 1) != 0;
        screen.boosted = (flags & 2) != 0;
        screen.waitingReset = (flags & 4) != 0;
        // applyMatch runs last, so it sees the players and flags just set.
        screen.applyMatch(positions, results, multiplier, messages);
    }

    /**
     * Synchronized so two sends cannot interleave their bytes on the stream.
     */
    private synchronized void write(byte[] message) throws IOException {
        if (this.out == null) {
            throw new IOException("not connected");
        }
        // The prefix counts only the body, not its own two bytes.
        this.out.writeShort(message.length);
        this.out.write(message);
        this.out.flush();
    }

    /**
     * The sends that the screen cannot act on print their failure only; the connection's loss
     * shows on the reader's side.
     */
    private void post(byte[] message) {
        try {
            write(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike post, this passes a failure on to the caller.
     */
    public void sendCommand(byte command) throws IOException {
        write(new byte[] {command});
    }

    public void sendSwap(int from, int to) {
        // Positions are cast to byte; 0 to 63 fit unchanged.
        post(new byte[] {2, (byte) from, (byte) to});
    }

    public void sendNoMove() {
        post(new byte[] {3});
    }

    public void sendBoard(Tile[][] board) {
        byte[] message = new byte[65];
        message[0] = 4;
        for (int i = 0; i < 64; ++i) {
            // Index i is row i / 8, column i % 8: i 10 is row 1, column 2.
            message[i + 1] = (byte) board[i / 8][i % 8].type;
        }
        post(message);
    }

    /**
     * Back to the room, without waiting for the server.
     */
    public void leaveGame() {
        // Nothing is sent to the server here.
        GameScreen.getInstance().onExit();
    }
}
