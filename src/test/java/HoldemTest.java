/*
 * Plays a Hold'em table hand through the phone's keys, with playUntil answering the prompts until
 * the word step. There the human must hold two own letters, and a blank letter must be found. A
 * word that is not in the list is refused and the word step stays open; after that the human's
 * word is given up, so its score is 0. At the winner, money must be conserved, only the unfolded
 * seats with the best score may be marked won, and every bet must be cleared. The test then steps
 * through the scores and the winner again into the next hand.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HoldemTest {
    @Test
    public void aHandAgainstTwoComputers() {
        Phone.toMenu();
        SaveStore.setSlot(12, 1);
        Phone.newGame(0, 0);
        Level2 table = Whe.getTable();
        Level human = (Level)table.items[0];
        int money = Phone.money(table);
        String done = ResourceLoader.getString(52);
        Phone.playUntil("the word", () -> Phone.hasSoftKey(done));
        assertEquals(2, human.ownLetters);
        assertTrue(table.findBlankLetter(4) != 0);

        Phone.key('*');
        Phone.key('5');
        Phone.soft(done);
        Phone.pause(300);
        assertEquals("not a word: still making one", "", human.word);
        assertTrue(Phone.hasSoftKey(done));
        Phone.key('*');
        Phone.soft(done);
        Phone.key('*');
        Phone.await("the winner", () -> table.state == 5);

        assertEquals(money, Phone.money(table));
        assertEquals(0, human.score);
        int best = 0;
        // best is taken over unfolded seats only, so a folded seat with a higher score neither
        // sets it nor wins.
        for (int index = 0; index < table.activeItems.length; ++index) {
            if (!table.activeItems[index].folded) {
                best = Math.max(best, table.activeItems[index].score);
            }
        }

        for (int index = 0; index < table.activeItems.length; ++index) {
            Unit unit = table.activeItems[index];
            assertEquals(unit.name, !unit.folded && unit.score == best, unit.won);
            assertEquals(0, unit.bet);
        }

        Phone.key('*');
        Phone.await("the scores", () -> table.state == 6);
        String next = ResourceLoader.getString(54);
        Phone.soft(next);
        Phone.await("the winner again", () -> table.state == 5);
        Phone.soft(next);
        Phone.await("the next hand", () -> table.state == 3);
        assertEquals(1, human.attempts);
        assertFalse(human.won);
    }
}
