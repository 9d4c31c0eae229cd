package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Online.await;
import static unnamed.Online.screen;
import static unnamed.Online.types;
import static unnamed.Online.ui;

import java.io.DataInputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.HieuNguyen;

/**
 * How a game ends, with 10-second turns and 1 hp, so that any strike wins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndOfGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start(10, 1);
    }

    @AfterClass
    public static void stop() {
        Online.stop();
    }

    @Test
    public void a_turnTimeoutLeavesTheGame() throws Exception {
        Online.Opponent waiter = new Online.Opponent("Waiter");
        // The game starts about two seconds after the second join. The program joined first, so it
        // holds the first turn.
        waiter.next(3);
        await(() -> screen().leftCommand == screen().selectCommand);
        // No swap is made, so this message arrives only after the program leaves at the end of its
        // 10-second turn, which fits inside the 15-second wait of next. The first byte counts the
        // dialog's lines.
        DataInputStream dialog = waiter.next(8);
        assertEquals(2, dialog.readByte());
        assertEquals("Tester left the game.", dialog.readUTF());
        await(() -> !BaseScreen.playing);
        // When the socket closes, the server removes this player from its seats, which leaves room
        // for the next test's player.
        waiter.close();
    }

    @Test
    public void b_gameOverShowsTheResultsAndCloseReturnsToTheRoom() throws Exception {
        Online.Opponent striker = new Online.Opponent("Striker");
        int own = HieuNguyen.player.id;
        while (true) {
            Online.awaitSelect();
            int[] swap = Online.strikeOrRun(types());
            Online.swapByTouch(swap[0], swap[1]);
            List<Online.Match> matches = striker.untilTurn(own);
            // Flag 4 marks the game's end. untilTurn stops at such a match, so it is always the
            // last one in the list.
            if ((matches.get(matches.size() - 1).flags & 4) != 0) {
                break;
            }
            matches = striker.play();
            if ((matches.get(matches.size() - 1).flags & 4) != 0) {
                // The winner's program leaves once its board settles.
                striker.send((byte) 49);
                break;
            }
        }
        await(() -> Dialog.getInstance().isOpen());
        String result = ui(() -> (String) Dialog.getInstance().lines.elementAt(0));
        assertTrue(result, result.equals("You win!") || result.equals("You lose."));
        // The program holds seat 0, so the second line starts with its name: "Tester: " is exactly
        // its first 8 characters, ahead of the hp.
        assertEquals("Tester: ", ui(() -> Dialog.getInstance().lines.elementAt(1).toString().substring(0, 8)));
        Online.key(-6);
        // The -6 key closes the results dialog, and the program is back in the room with no game
        // on.
        await(() -> !Dialog.getInstance().isOpen() && !BaseScreen.playing);
    }
}
