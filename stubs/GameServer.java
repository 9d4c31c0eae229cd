/*
 * Stand-in for the game server, which this project does not have: a plain Java SE program on a
 * loopback port that plays the server's part for two clients, with plain rules worked from their
 * messages. Start it with: java stubs/GameServer.java [port] [turn seconds] [hp]
 * Messages both ways: a two-byte length, then a type byte and its fields (see the README).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class GameServer {
    static final Random random = new Random();
    static final List<Client> seats = new ArrayList<>();
    static int nextId = 1, turnSeconds = 30, maxHp = 100;
    static int[] board = new int[64];
    static Client turn;
    /** A game is on; chain counts the runs of this turn so far; ending waits for the loser's leave. */
    static boolean playing, chainPending, ending;
    static int chain;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5201;
        if (args.length > 1) {
            turnSeconds = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            maxHp = Integer.parseInt(args[2]);
        }
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in on port " + port);
        while (true) {
            Client client = new Client(server.accept());
            new Thread(client::serve).start();
        }
    }

    static final class Client {
        final Socket socket;
        final DataOutputStream out;
        int id = -1, hp, maxHp = GameServer.maxHp, mp, maxMp = 100, shield;
        String name;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void serve() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    synchronized (GameServer.class) {
                        handle(this, new DataInputStream(new java.io.ByteArrayInputStream(message)));
                    }
                }
            } catch (IOException e) {
                synchronized (GameServer.class) {
                    leave(this);
                    if (seats.remove(this)) {
                        sendRoom();
                    }
                }
            }
        }

        synchronized void send(byte[] message) {
            try {
                out.writeShort(message.length);
                out.write(message);
                out.flush();
            } catch (IOException e) {
                System.out.println("client " + id + ": " + e);
            }
        }
    }

    /** A message is built on one of these; bytes() ends it. */
    static final class Message extends DataOutputStream {
        Message(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeByte(type);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void toBoth(Message message) {
        for (Client client : seats) {
            client.send(message.bytes());
        }
    }

    static Client other(Client client) {
        return seats.get(0) == client ? seats.get(1) : seats.get(0);
    }

    static void handle(Client client, DataInputStream in) throws IOException {
        int type = in.readByte();
        if (type == 1 && client.id == -1) {
            client.id = nextId++;
            String name = in.readUTF();
            client.name = name.isEmpty() ? "Player " + client.id : name;
            Message welcome = new Message(1);
            welcome.writeInt(client.id);
            client.send(welcome.bytes());
            if (seats.size() < 2) {
                seats.add(client);
            }
            sendRoom();
            if (seats.size() == 2 && !playing) {
                // The room shows both players for two seconds before the board falls in.
                new Thread(GameServer::startSoon).start();
            }
        } else if (!playing || client != turn) {
            // Only the player on turn acts; a late message of the other is dropped.
            if (type == 49) {
                leave(client);
            }
        } else if (type == 2 && !chainPending) {
            int from = in.readByte(), to = in.readByte();
            int distance = Math.abs(from - to);
            if (distance != 8 && !(distance == 1 && from / 8 == to / 8)) {
                return;
            }
            swap(from, to);
            if (findRuns() == null) {
                swap(from, to);
                return;
            }
            Message relay = new Message(4);
            relay.writeByte(from);
            relay.writeByte(to);
            other(client).send(relay.bytes());
            chain = 1;
            resolve(findRuns());
        } else if (type == 3 && !chainPending) {
            Message layout = new Message(7);
            newBoard(layout);
            toBoth(layout);
            Message again = new Message(6);
            again.writeInt(turn.id);
            toBoth(again);
        } else if (type == 4 && chainPending) {
            // The turn player's board after the fall: its runs are the next link of the chain.
            for (int i = 0; i < 64; ++i) {
                board[i] = in.readByte();
            }
            boolean[] runs = findRuns();
            if (runs == null) {
                passTurn();
            } else {
                ++chain;
                resolve(runs);
            }
        } else if (type == 49) {
            leave(client);
        }
    }

    static void sendRoom() {
        try {
            Message room = new Message(2);
            room.writeByte(1);
            room.writeByte(seats.size());
            for (Client seat : seats) {
                room.writeInt(seat.id);
                room.writeUTF(seat.name);
                room.writeShort(seat.hp);
                room.writeShort(seat.maxHp);
                room.writeShort(seat.mp);
                room.writeShort(seat.maxMp);
            }
            for (Client seat : seats) {
                seat.send(room.bytes());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void startSoon() {
        try {
            Thread.sleep(2000);
            synchronized (GameServer.class) {
                if (seats.size() == 2 && !playing) {
                    startGame();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first seated player begins. */
    static void startGame() throws IOException {
        for (Client seat : seats) {
            seat.hp = seat.maxHp;
            seat.mp = 0;
            seat.shield = 0;
        }
        sendRoom();
        playing = true;
        chainPending = ending = false;
        turn = seats.get(0);
        Message start = new Message(3);
        start.writeInt(turn.id);
        start.writeShort(turnSeconds);
        newBoard(start);
        toBoth(start);
    }

    /** A random board with no run on it yet, written to the message row by row. */
    static void newBoard(Message message) throws IOException {
        for (int i = 0; i < 64; ++i) {
            do {
                board[i] = random.nextInt(6);
            } while (i % 8 >= 2 && board[i - 1] == board[i] && board[i - 2] == board[i]
                    || i >= 16 && board[i - 8] == board[i] && board[i - 16] == board[i]);
            message.writeByte(board[i]);
        }
    }

    static void swap(int a, int b) {
        int type = board[a];
        board[a] = board[b];
        board[b] = type;
    }

    /** The cells in runs of three or more in a row or column, or null when there are none. */
    static boolean[] findRuns() {
        boolean[] runs = new boolean[64];
        boolean any = false;
        for (int i = 0; i < 64; ++i) {
            int row = i / 8, col = i % 8;
            if (col <= 5 && board[i] == board[i + 1] && board[i] == board[i + 2]) {
                runs[i] = runs[i + 1] = runs[i + 2] = any = true;
            }
            if (row <= 5 && board[i] == board[i + 8] && board[i] == board[i + 16]) {
                runs[i] = runs[i + 8] = runs[i + 16] = any = true;
            }
        }
        return any ? runs : null;
    }

    /**
     * Clears the runs for the turn player: type 0 strikes for 3 a tile and type 4 for 5, type 1
     * adds 2 shield, type 2 heals 3, type 3 adds 4 mp, type 5 only scores. The chain multiplies
     * all, and a full mp bar doubles a strike and is spent on it. Then the columns fall and the
     * top is filled.
     */
    static void resolve(boolean[] runs) throws IOException {
        Client attacker = turn, target = other(turn);
        int[] counts = new int[6];
        Message match = new Message(5);
        int cleared = 0;
        for (boolean run : runs) {
            cleared += run ? 1 : 0;
        }
        match.writeByte(cleared);
        for (int i = 0; i < 64; ++i) {
            if (runs[i]) {
                match.writeByte(i);
                ++counts[board[i]];
            }
        }
        int attack = (counts[0] * 3 + counts[4] * 5) * chain;
        boolean boosted = attack > 0 && attacker.mp >= attacker.maxMp;
        int[] before = {attacker.hp, attacker.mp, target.hp, target.mp};
        if (boosted) {
            attack *= 2;
            attacker.mp = 0;
        }
        int absorbed = Math.min(target.shield, attack);
        target.shield -= absorbed;
        target.hp = Math.max(0, target.hp - (attack - absorbed));
        attacker.shield += counts[1] * 2 * chain;
        attacker.hp = Math.min(attacker.maxHp, attacker.hp + counts[2] * 3 * chain);
        attacker.mp = Math.min(attacker.maxMp, attacker.mp + counts[3] * 4 * chain);

        ByteArrayOutputStream fills = new ByteArrayOutputStream();
        int filled = 0;
        for (int col = 0; col < 8; ++col) {
            int to = 56 + col;
            for (int from = to; from >= 0; from -= 8) {
                if (!runs[from]) {
                    board[to] = board[from];
                    to -= 8;
                }
            }
            for (; to >= 0; to -= 8) {
                board[to] = random.nextInt(6);
                fills.write(to);
                fills.write(board[to]);
                ++filled;
            }
        }
        match.writeByte(filled);
        match.write(fills.toByteArray());
        match.writeByte(chain);

        List<String> messages = new ArrayList<>();
        if (attack > 0) {
            messages.add((boosted ? "Power strike " : "Strike ") + attack);
        }
        if (attacker.hp > before[0]) {
            messages.add("+" + (attacker.hp - before[0]) + " HP");
        }
        match.writeByte(messages.size());
        for (String text : messages) {
            match.writeUTF(text);
        }
        match.writeByte(2);
        for (Client player : new Client[] {attacker, target}) {
            int at = player == attacker ? 0 : 2;
            match.writeInt(player.id);
            match.writeShort(player.hp - before[at]);
            match.writeShort(player.mp - before[at + 1]);
            match.writeShort(player.shield);
            match.writeShort(player == target ? attack : 0);
            match.writeBoolean(player.mp >= player.maxMp);
        }
        match.writeInt(attack > 0 ? target.id : -1);
        // A game won by this match waits for the winner's board to settle: its program then
        // leaves, and the results follow.
        ending |= target.hp == 0;
        chainPending = findRuns() != null || ending;
        match.writeByte((chainPending ? 1 : 0) | (boosted ? 2 : 0) | (ending ? 4 : 0));
        toBoth(match);
        if (!chainPending) {
            passTurn();
        }
    }

    static void passTurn() throws IOException {
        chainPending = false;
        turn = other(turn);
        Message next = new Message(6);
        next.writeInt(turn.id);
        toBoth(next);
    }

    /**
     * A player who leaves loses; a game already won ends with both players' results.
     */
    static void leave(Client client) {
        if (!playing || !seats.contains(client)) {
            return;
        }
        playing = false;
        try {
            for (Client seat : seats) {
                Message dialog = new Message(8);
                if (ending) {
                    dialog.writeByte(3);
                    dialog.writeUTF(seat.hp > 0 ? "You win!" : "You lose.");
                    dialog.writeUTF(seats.get(0).name + ": " + seats.get(0).hp + " HP");
                    dialog.writeUTF(seats.get(1).name + ": " + seats.get(1).hp + " HP");
                } else if (seat != client) {
                    dialog.writeByte(2);
                    dialog.writeUTF(client.name + " left the game.");
                    dialog.writeUTF("You win!");
                } else {
                    continue;
                }
                seat.send(dialog.bytes());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
