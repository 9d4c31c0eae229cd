package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Game;
import main.HieuNguyen;

/**
 * Runs the MIDlet in this JVM's emulator against the server stand-in, with the test as the other
 * player. Each test class has a JVM of its own, so start is called once per class.
 */
final class Online {
    static Process server;
    static int port;

    static void start(int turnSeconds, int hp) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/GameServer.java", "" + port, "" + turnSeconds, "" + hp).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server.log"))).start();
        for (int i = 0; ; ++i) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                assertTrue("server stand-in did not start", i < 100);
                Thread.sleep(200);
            }
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write("Server-URL: socket://localhost:" + port + "\nPlayer-Name: Tester\n");
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "main.HieuNguyen"});
        await(() -> HieuNguyen.player != null && HieuNguyen.player.id > 0
                && BaseScreen.findPlayer(HieuNguyen.player.id) != null);
    }

    static void stop() {
        server.destroy();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs on the event thread, between frames, as the program's own events do. */
    static <T> T ui(Callable<T> call) throws Exception {
        LinkedBlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
        display().getDisplay().callSerially(() -> {
            try {
                done.add(new Object[] {call.call()});
            } catch (Throwable e) {
                done.add(new Object[] {null, e});
            }
        });
        Object[] result = done.poll(10, TimeUnit.SECONDS);
        if (result == null || result.length > 1) {
            throw new AssertionError("event thread", result == null ? null : (Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !ui(condition); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Until the own program offers Select on a settled board. */
    static void awaitSelect() throws Exception {
        await(() -> screen().leftCommand == screen().selectCommand && settled());
    }

    /** A swap that strikes, else one that makes a run, or null. */
    static int[] strikeOrRun(int[] types) {
        int[] swap = findSwap(types, STRIKES);
        return swap != null ? swap : findSwap(types, ANY);
    }

    /** A key press, then the frame that reads it. */
    static void key(int code) throws Exception {
        int frame = ui(() -> {
            display().keyPressed(code);
            return Game.frameCount;
        });
        await(() -> Game.frameCount > frame + 1);
    }

    static GameScreen screen() {
        return GameScreen.getInstance();
    }

    static Tile[][] board() throws Exception {
        return (Tile[][]) field("board");
    }

    /** A private field of the game screen. */
    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen());
    }

    static int[] types() throws Exception {
        return ui(Online::typesNow);
    }

    /** The board's types, read on the event thread. */
    static int[] typesNow() throws Exception {
        int[] types = new int[64];
        for (int i = 0; i < 64; ++i) {
            types[i] = board()[i / 8][i % 8].type;
        }
        return types;
    }

    static boolean settled() throws Exception {
        for (int i = 0; i < 64; ++i) {
            if (board()[i / 8][i % 8].falling) {
                return false;
            }
        }
        return !screen().isMoving;
    }

    /**
     * The first swap of a cell with its right or lower neighbour that leaves a run of one of the
     * kinds ("0" to "5"), or none when kinds is empty.
     */
    static int[] findSwap(int[] types, String kinds) {
        for (int from = 0; from < 64; ++from) {
            for (int to : new int[] {from + 1, from + 8}) {
                if (to >= 64 || to == from + 1 && to % 8 == 0) {
                    continue;
                }
                int[] after = types.clone();
                after[from] = types[to];
                after[to] = types[from];
                if (kinds.isEmpty() ? !hasRun(after, ANY) : hasRun(after, kinds)) {
                    return new int[] {from, to};
                }
            }
        }
        return null;
    }

    static final String ANY = "012345", STRIKES = "04";

    static boolean hasRun(int[] types, String kinds) {
        for (int i = 0; i < 64; ++i) {
            if (kinds.indexOf('0' + types[i]) >= 0 && i % 8 < 6 && types[i] == types[i + 1] && types[i] == types[i + 2]
                    || i < 48 && types[i] == types[i + 8] && types[i] == types[i + 16]) {
                return true;
            }
        }
        return false;
    }

    /** Walks the cursor to from with the arrow digits, selects it and swaps toward to. */
    static void swapByKeys(int from, int to) throws Exception {
        for (int cursor = ui(() -> screen().cursor); cursor != from; cursor = ui(() -> screen().cursor)) {
            key(cursor % 8 < from % 8 ? '6' : cursor % 8 > from % 8 ? '4' : cursor < from ? '8' : '2');
        }
        key(-6);
        key(to == from + 1 ? '6' : '8');
    }

    static final class Match {
        java.util.Map<Integer, Integer> hp = new java.util.HashMap<>(), mp = new java.util.HashMap<>();
        int multiplier, flags;
    }

    /** Presses the from cell and drags: left to swap with the right neighbour, up with the lower. */
    static void swapByTouch(int from, int to) throws Exception {
        int x = (Game.width - 192) / 2 + from % 8 * 24 + 12;
        int y = 14 + from / 8 * 24 + 12;
        int frame = ui(() -> {
            display().pointerPressed(x, y);
            return Game.frameCount;
        });
        await(() -> Game.frameCount > frame + 1);
        ui(() -> {
            display().pointerDragged(to == from + 1 ? x - 13 : x, to == from + 1 ? y : y - 13);
            return null;
        });
    }

    /** The other player: a plain socket that speaks the protocol. */
    static final class Opponent {
        final Socket socket;
        final DataOutputStream out;
        final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        /** The board as the server's messages leave it, kept as a client keeps its own. */
        final int[] board = new int[64];
        int id;

        Opponent(String name) throws Exception {
            this.socket = new Socket("localhost", port);
            this.out = new DataOutputStream(this.socket.getOutputStream());
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        byte[] message = new byte[in.readUnsignedShort()];
                        in.readFully(message);
                        track(new DataInputStream(new java.io.ByteArrayInputStream(message)));
                        this.inbox.add(message);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            byte[] utf = name.getBytes("UTF-8");
            byte[] join = new byte[3 + utf.length];
            join[0] = 1;
            join[2] = (byte) utf.length;
            System.arraycopy(utf, 0, join, 3, utf.length);
            send(join);
            this.id = next(1).readInt();
        }

        private void track(DataInputStream in) throws Exception {
            synchronized (this.board) {
                switch (in.readByte()) {
                    case 3 :
                        in.skipBytes(6);
                    case 7 :
                        for (int i = 0; i < 64; ++i) {
                            this.board[i] = in.readByte();
                        }
                        break;
                    case 4 :
                        swap(in.readByte(), in.readByte());
                        break;
                    case 5 :
                        boolean[] cleared = new boolean[64];
                        for (int i = in.readByte(); i > 0; --i) {
                            cleared[in.readByte()] = true;
                        }
                        for (int col = 0; col < 8; ++col) {
                            int to = 56 + col;
                            for (int from = to; from >= 0; from -= 8) {
                                if (!cleared[from]) {
                                    this.board[to] = this.board[from];
                                    to -= 8;
                                }
                            }
                        }
                        for (int i = in.readByte(); i > 0; --i) {
                            this.board[in.readByte()] = in.readByte();
                        }
                }
            }
        }

        private void swap(int from, int to) {
            int type = this.board[from];
            this.board[from] = this.board[to];
            this.board[to] = type;
        }

        int[] board() {
            synchronized (this.board) {
                return this.board.clone();
            }
        }

        synchronized void send(byte... message) throws Exception {
            this.out.writeShort(message.length);
            this.out.write(message);
            this.out.flush();
        }

        /** The next message of this type, its type byte read; those before it are dropped. */
        DataInputStream next(int type) throws Exception {
            while (true) {
                byte[] message = this.inbox.poll(15, TimeUnit.SECONDS);
                if (message == null) {
                    fail("no message of type " + type);
                }
                if (message[0] == type) {
                    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(message));
                    in.readByte();
                    return in;
                }
            }
        }

        /** Reads a match: its multiplier, hp and mp changes and flags. */
        Match match(DataInputStream in) throws Exception {
            Match match = new Match();
            in.skipBytes(in.readByte());
            in.skipBytes(in.readByte() * 2);
            match.multiplier = in.readByte();
            for (int i = in.readByte(); i > 0; --i) {
                in.readUTF();
            }
            for (int i = in.readByte(); i > 0; --i) {
                int player = in.readInt();
                match.hp.put(player, (int) in.readShort());
                match.mp.put(player, (int) in.readShort());
                in.skipBytes(5);
            }
            in.readInt();
            match.flags = in.readByte();
            return match;
        }

        /**
         * Reads the server's answers to the swapper's swap up to the other player's turn or the
         * game's end, and sends the board after the fall, as a client does, when the server asks
         * this player for the follow-on check. Returns the matches. A turn that stays with the
         * swapper is an earlier no move's.
         */
        java.util.List<Match> untilTurn(int swapper) throws Exception {
            java.util.List<Match> matches = new java.util.ArrayList<>();
            while (true) {
                byte[] message = this.inbox.poll(15, TimeUnit.SECONDS);
                assertTrue("no turn", message != null);
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(message));
                int type = in.readByte();
                if (type == 6 && in.readInt() != swapper) {
                    return matches;
                } else if (type == 5) {
                    Match match = match(in);
                    matches.add(match);
                    if ((match.flags & 4) != 0) {
                        return matches;
                    } else if ((match.flags & 1) != 0 && swapper == this.id) {
                        int[] types = board();
                        byte[] board = new byte[65];
                        board[0] = 4;
                        for (int i = 0; i < 64; ++i) {
                            board[i + 1] = (byte) types[i];
                        }
                        send(board);
                    }
                }
            }
        }

        /** This player's turn: a swap that strikes, else one that makes a run, or no move. */
        java.util.List<Match> play() throws Exception {
            int[] swap = strikeOrRun(board());
            if (swap == null) {
                send((byte) 3);
                next(6);
                return play();
            }
            synchronized (this.board) {
                swap(swap[0], swap[1]);
            }
            send((byte) 2, (byte) swap[0], (byte) swap[1]);
            return untilTurn(this.id);
        }

        void close() throws Exception {
            this.socket.close();
        }
    }
}
