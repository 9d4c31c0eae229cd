/*
 * Plays one game, step by step, between the program and the test's own socket player, with each
 * test picking up the turn where the last one left it. d and a successful g end on the other
 * player's turn, which e then checks and h hands back. opponent and own are set once and read by
 * every later test. ownTurn finds the first swap that makes a run and enters it by keys. It then
 * collects the server's matches until the turn passes and waits for the program to show the other
 * player's turn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Online.await;
import static unnamed.Online.screen;
import static unnamed.Online.types;
import static unnamed.Online.ui;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Game;
import main.HieuNguyen;

/**
 * A game from the join to the quit, in the order a game runs, between the MIDlet and the test as
 * the other player, through the server stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineGameTest {
    static Online.Opponent opponent;
    static int own;

    @BeforeClass
    public static void start() throws Exception {
        Online.start(60, 1000);
        // The program is seated first, so the server gives this id the first turn.
        own = HieuNguyen.player.id;
    }

    @AfterClass
    public static void stop() {
        Online.stop();
    }

    /** The own turn: waits for Select, then swaps by keys; returns the server's answers. */
    static List<Online.Match> ownTurn() throws Exception {
        Online.awaitSelect();
        int[] swap = Online.findSwap(types(), Online.ANY);
        Online.swapByKeys(swap[0], swap[1]);
        List<Online.Match> matches = opponent.untilTurn(own);
        await(() -> screen().turnPlayerId == opponent.id);
        return matches;
    }

    @Test
    public void a_joinSeatsThePlayersInTheRoom() throws Exception {
        // Only one seat is filled at this point, so no game has started and nobody is waiting.
        assertFalse(ui(() -> BaseScreen.playing || BaseScreen.waiting));
        assertEquals("Tester", ui(() -> BaseScreen.findPlayer(own).getName()));
        opponent = new Online.Opponent("Other");
        await(() -> BaseScreen.findPlayer(opponent.id) != null);
    }

    @Test
    public void b_gameStartLaysTheBoardAndOffersSelect() throws Exception {
        DataInputStream start = opponent.next(3);
        // The start message gives the first player's id, the turn seconds, and then the 64 types
        // row by row.
        assertEquals(own, start.readInt());
        assertEquals(60, start.readShort());
        int[] board = new int[64];
        for (int i = 0; i < 64; ++i) {
            board[i] = start.readByte();
        }
        Online.awaitSelect();
        assertTrue(ui(() -> BaseScreen.playing && screen().rightCommand == screen().quitCommand));
        // The program's own figure is drawn to the left of the other player's.
        assertTrue(ui(() -> BaseScreen.findPlayer(own).x < BaseScreen.findPlayer(opponent.id).x));
        // A start board with no move is replaced at once; then the server sent a new one.
        if (opponent.inbox.stream().noneMatch(message -> message[0] == 7)) {
            assertArrayEquals(board, types());
        }
    }

    @Test
    public void c_swapWithoutRunSlidesBack() throws Exception {
        int[] before = types();
        // With an empty kinds string, findSwap picks a swap that leaves no run anywhere.
        int[] swap = Online.findSwap(before, "");
        Online.swapByKeys(swap[0], swap[1]);
        Online.awaitSelect();
        assertArrayEquals(before, types());
        // The server relays, as type 4, only the swaps it accepts, so none may reach the other
        // player.
        assertTrue(opponent.inbox.stream().noneMatch(message -> message[0] == 4));
    }

    @Test
    public void d_swapByKeysIsSentAndItsMatchShown() throws Exception {
        List<Online.Match> matches = ownTurn();
        Online.Match first = matches.get(0);
        // The swap's own runs are the first link of the chain, so their multiplier is 1.
        assertEquals(1, first.multiplier);
        // No Select is offered while the turn belongs to the other player.
        assertNull(ui(() -> screen().leftCommand));
        // After the drop and the server's new tiles, the board is the server's.
        await(() -> Online.settled() && Arrays.equals(opponent.board(), Online.typesNow()));
        // The bars step to the server's values.
        for (int id : new int[] {own, opponent.id}) {
            // The deltas are summed from 1000 hp and 0 mp. For example, a single match of three
            // type-0 tiles at multiplier 1 strikes for 9 and leaves the other player 991. An
            // hpDelta and mpDelta of 0 mean the bars have finished stepping.
            int hp = 1000, mp = 0;
            for (Online.Match match : matches) {
                hp += match.hp.get(id);
                mp += match.mp.get(id);
            }
            int[] expected = {hp, mp, 0, 0};
            await(() -> {
                Player player = BaseScreen.findPlayer(id);
                return Arrays.equals(expected, new int[] {player.hp, player.mp, player.hpDelta, player.mpDelta});
            });
        }
    }

    @Test
    public void e_turnPassesAndComesBack() throws Exception {
        assertEquals(opponent.id, (int) ui(() -> screen().turnPlayerId));
        // The 60-second turn began only moments ago, so more than 50 seconds must remain.
        assertTrue(ui(() -> BaseScreen.turnDeadline - System.currentTimeMillis() > 50000));
        // The other player's mana run sends its stars to the end of its mp bar, still empty.
        int[] aim = ui(() -> {
            // spawnEffect is private, so it is reached by reflection on the event thread, with 3
            // as the server's mp-giving type.
            java.lang.reflect.Method spawn = GameScreen.class.getDeclaredMethod("spawnEffect", int.class, int.class, int.class);
            spawn.setAccessible(true);
            spawn.invoke(screen(), 12, 12, 3);
            java.util.Vector<?> effects = (java.util.Vector<?>) Online.field("effects");
            return new int[] {BaseScreen.findPlayer(opponent.id).mp, ((Tile) effects.lastElement()).targetX,
                    (int) Online.field("enemyBarX") + 20 + (int) Online.field("barLength")};
        });
        assertEquals(0, aim[0]);
        assertEquals(aim[2], aim[1]);
        // The other player's turn ends by passing the turn back to the program.
        opponent.play();
        await(() -> screen().leftCommand == screen().selectCommand);
    }

    @Test
    public void f_swapByTouch() throws Exception {
        Online.awaitSelect();
        int[] swap = Online.findSwap(types(), Online.ANY);
        Online.swapByTouch(swap[0], swap[1]);
        // next drops the messages before the relay. The server sends the relay ahead of its
        // matches, so untilTurn still finds them.
        DataInputStream relay = opponent.next(4);
        assertEquals(swap[0], relay.readByte());
        assertEquals(swap[1], relay.readByte());
        opponent.untilTurn(own);
        await(() -> screen().turnPlayerId == opponent.id);
        opponent.play();
    }

    @Test
    public void g_followOnRunsAreSentAfterTheFall() throws Exception {
        // Follow-on runs depend on random fills, so the test retries for up to 40 own turns.
        for (int round = 0; round < 40; ++round) {
            List<Online.Match> matches = ownTurn();
            if (matches.size() > 1) {
                // Flag 1 means the server waits for the swapper's board after the fall. Here the
                // program sends that board, and its runs come back as the second match at
                // multiplier 2.
                assertTrue((matches.get(0).flags & 1) != 0);
                assertEquals(2, matches.get(1).multiplier);
                return;
            }
            opponent.play();
        }
        throw new AssertionError("no follow-on run in 40 turns");
    }

    @Test
    public void h_noMoveGetsANewBoard() throws Exception {
        // g returned on the other player's turn, and this play hands the turn back to the program.
        opponent.play();
        Online.awaitSelect();
        // Clearing the inbox means next(7) can only see the answer to the board loaded below.
        opponent.inbox.clear();
        ui(() -> {
            byte[][] dead = new byte[8][8];
            for (int i = 0; i < 64; ++i) {
                // Each type is (row + column) mod 6, so row 0 reads 0,1,2,3,4,5,0,1 and every
                // later row is shifted by one. No two neighbours share a type, and no swap forms a
                // run of three.
                dead[i / 8][i % 8] = (byte) ((i / 8 + i % 8) % 6);
            }
            screen().loadBoard(dead);
            screen().startTurn(own);
            return null;
        });
        DataInputStream fresh = opponent.next(7);
        int[] board = new int[64];
        for (int i = 0; i < 64; ++i) {
            board[i] = fresh.readByte();
        }
        // The server answers a no move with a new layout, then names the same player for the turn
        // again.
        assertEquals(own, opponent.next(6).readInt());
        await(() -> Arrays.equals(board, Online.typesNow()));
        await(() -> screen().leftCommand == screen().selectCommand);
    }

    @Test
    public void i_quitLeavesTheGameAndTellsTheOther() throws Exception {
        // -7 is the right soft key, which holds Quit, as b asserted.
        Online.key(-7);
        DataInputStream dialog = opponent.next(8);
        assertEquals(2, dialog.readByte());
        assertEquals("Tester left the game.", dialog.readUTF());
        // A turnPlayerId of -1 means no player is on turn.
        await(() -> !BaseScreen.playing && screen().turnPlayerId == -1);
    }
}
