/*
 * Checks the rules for pots, limit bets, antes, mode endings and words on tables made directly
 * with Level2.create, without going through the menus. The game is started only to host these
 * tables and is left waiting at its sound prompt, and one WordTable is loaded for all the tests.
 * Most tests set bets, money and scores by hand, then either call the betting methods in turn or
 * set nextState and run update(0) to reach the step under test. The last test loads ResourceLoader
 * again in a class loader whose streams give at most 1000 bytes a read, and compares what it loads
 * with the normal result.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the hands rest on, on tables of their own; the game itself waits at its sound prompt.
public class RulesTest {
    @BeforeClass
    public static void host() {
        Phone.start();
        // Soft key 7 appearing shows the game has reached its sound prompt.
        Phone.await("the game", () -> Whe.getInstance() != null && Phone.hasSoftKey(ResourceLoader.getString(7)));
        Whe.wordTable = new WordTable();
    }

    // A table with a human and three computers, all in the hand, each with 20.
    private static Level2 table() {
        Level2 table = Level2.create(0, 0, 3, 1);
        // Putting every seat in activeItems counts all four seats in the hand.
        table.activeItems = table.items;
        return table;
    }

    private static void bet(Unit unit, int bet, int score, boolean folded) {
        unit.bet = bet;
        unit.score = score;
        unit.folded = folded;
    }

    @Test
    public void potSplitWithTiesAndAllIns() {
        Level2 table = table();
        Unit[] units = table.items;
        units[0].money = 5;
        bet(units[0], 5, 9, false);
        bet(units[1], 20, 5, false);
        bet(units[2], 20, 9, false);
        bet(units[3], 10, 12, true);
        // nextState 4 makes update(0) run the settling asserted below.
        table.nextState = 4;
        table.update(0);

        assertEquals("a share of the main pot", 10, units[0].money);
        assertEquals(0, units[1].money);
        assertEquals("a share of the main pot and both side pots", 45, units[2].money);
        assertEquals("folded: loses what it put in", 10, units[3].money);
        assertTrue(units[0].won && units[2].won && !units[1].won && !units[3].won);
        assertEquals(0, table.getPot());
        assertEquals(1, ((Level)units[0]).attempts);
    }

    @Test
    public void limitBetting() {
        Level2 table = table();
        Unit[] units = table.items;
        for (int index = 0; index < units.length; ++index) {
            units[index].payAnte(1);
        }

        // After the ante each seat has bet 1, and a round with bet size 2 sends the raises to 3,
        // 5, 7 and then 9, the cap of 1 plus four bets.
        table.startRound(2);
        assertFalse(units[0].facesBet());
        units[0].raise();
        assertEquals("a raise goes to the limit", 3, units[0].bet);
        assertTrue(units[1].facesBet());
        units[1].raise();
        units[2].raise();
        assertTrue(units[3].canRaise());
        units[3].raise();
        assertEquals(9, table.getHighestBet());
        assertFalse("a bet and three raises: capped", units[0].canRaise());

        // Money 6 is below the highest bet of 9, so the call stops at 6 and puts seat 0 all in.
        units[0].money = 6;
        assertFalse(units[0].canPayCall());
        units[0].call();
        assertEquals("a call it cannot pay puts all in", 6, units[0].bet);
        assertTrue(units[0].isAllIn());
        assertFalse(table.isBalanced());
        units[1].call();
        units[2].call();
        // The bets count as even once every seat not all in has reached 9, with seat 0 left at 6.
        assertTrue("all in and the rest even", table.isBalanced());
    }

    @Test
    public void anteRisesAsPlayersRunOut() {
        Level2 table = table();
        assertEquals(1, table.getSmallBet());
        table.items[1].money = 0;
        table.items[2].money = 0;
        // Once two of the four seats are out of money, the small bet rises from 1 to 3, and the
        // big bet is twice it.
        assertEquals(1 + 2, table.getSmallBet());
        assertEquals(6, table.getBigBet());
    }

    @Test
    public void howEachModeGoesOnOrEnds() {
        Level2 table = table();
        table.items[0].money = 0;
        table.items[1].money = 0;
        // nextState 8 is the step that deals with seats out of money. A second update then shows
        // where a table goes next.
        table.nextState = 8;
        table.update(0);
        assertEquals("a human out starts again", 20, table.items[0].money);
        assertEquals("a computer out is replaced", 20, table.items[1].money);
        table.update(0);
        assertEquals("a table goes on", 1, table.nextState);

        // In a tournament, state 9 follows when only the human has money, and state 10 when the
        // human has none.
        Level2 tournament = Level2.create(0, 0);
        for (int index = 1; index < tournament.items.length; ++index) {
            tournament.items[index].money = 0;
        }

        tournament.nextState = 8;
        tournament.update(0);
        assertEquals("the human has all the money", 9, tournament.nextState);
        tournament.items[0].money = 0;
        tournament.items[1].money = 60;
        tournament.nextState = 8;
        tournament.update(0);
        assertEquals("the human is out", 10, tournament.nextState);

        // In this party, state 9 follows once one human is out, and state 10 once none is left.
        Level2 party = Level2.create(0, 0, 2, 1, 1);
        party.items[0].money = 0;
        party.nextState = 8;
        party.update(0);
        assertEquals("one human left", 9, party.nextState);
        party.items[1].money = 0;
        party.nextState = 8;
        party.update(0);
        assertEquals("no human left", 10, party.nextState);
    }

    @Test
    public void wordScoresAndTheWordsAComputerFinds() {
        WordTable words = Whe.wordTable;
        assertTrue(words.contains("TRAY"));
        // TRAY scores T 1, R 1, A 1 and Y 4.
        assertEquals(1 + 1 + 1 + 4, words.lookup("TRAY"));
        assertEquals(0, words.lookup("TRYA"));
        assertFalse(words.contains("A"));
        String word = words.lookup(2, 3);
        assertTrue(word, word.length() >= 2 && word.length() <= 3 && words.contains(word));
        byte[] bag = words.getCodes();
        // Changing the bag that is handed out leaves the next one full, because getCodes copies
        // COUNTS on each call.
        --bag[0];
        assertEquals(9, words.getCodes()[0]);

        Level2 table = table();
        Unit computer = table.items[1];
        // C and T carry mask 255, A carries only toBit(1) and X only toBit(0). The asserts expect
        // seat 1's word to leave out X.
        char[] masks = {255, 255, Level2.toBit(1), Level2.toBit(0)};
        WordSearch search = new WordSearch(table.items, new char[]{'C', 'T', 'A', 'X'}, masks);
        Phone.await("the search", search::hasMore);
        assertTrue(computer.word, words.contains(computer.word));
        assertFalse("the human's letters are not the computer's", computer.word.indexOf('X') >= 0);
        // The score set on the computer must equal the word's letter sum from lookup.
        assertEquals(words.lookup(computer.word), computer.score);
    }

    // A resource stream may give fewer bytes than asked for at a time: the word list still comes
    // whole, and so does the sound that is read after it from the same stream.
    @Test
    public void resourcesFromAStreamThatGivesALittleAtATime() throws Exception {
        URL[] urls = {ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation(), Image.class.getProtectionDomain().getCodeSource().getLocation()};
        // With no parent, this loader loads ResourceLoader and the lcdui classes afresh from the
        // locations of the game and of Image, and wraps every resource stream it opens.
        ClassLoader loader = new URLClassLoader(urls, null) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Caps each read at 1000 bytes, so a large resource takes several reads.
                        return super.read(buffer, offset, Math.min(length, 1000));
                    }
                };
            }
        };
        Class<?> resources = loader.loadClass("ResourceLoader");
        // The fresh copy must be initialised before it can load anything.
        resources.getMethod("init").invoke(null);
        Method loadBytes = resources.getMethod("loadBytes", int.class);
        assertArrayEquals(ResourceLoader.loadBytes(23), (byte[])loadBytes.invoke(null, 23));
        // Resource 24 is read after 23, from the same stream.
        assertArrayEquals(ResourceLoader.loadBytes(24), (byte[])loadBytes.invoke(null, 24));
    }
}
