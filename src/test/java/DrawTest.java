/*
 * Plays a Draw hand on a table, with the human's five letters read before and after the exchange.
 * After the keys sent at the exchange, the first four letters must differ as a group and the fifth
 * must stay. Play then runs to the winner, where the money at the table must add up as before.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawTest {
    @Test
    public void changeUpToFourLetters() {
        Phone.toMenu();
        SaveStore.setSlot(12, 1);
        Phone.newGame(2, 0);
        Level2 table = Whe.getTable();
        Level human = (Level)table.items[0];
        int money = Phone.money(table);
        String change = ResourceLoader.getString(53);
        Phone.playUntil("the exchange", () -> Phone.hasSoftKey(change));
        String before = "";
        for (int index = 0; index < 5; ++index) {
            before += table.findLetter(human, index);
        }

        Phone.key('*');
        for (int index = 0; index < 5; ++index) {
            Phone.key('5');
            Phone.key('6');
        }

        Phone.soft(change);
        Phone.await("the letters", () -> !Phone.hasSoftKey(change));
        String after = "";
        for (int index = 0; index < 5; ++index) {
            after += table.findLetter(human, index);
        }

        // The four letters are compared as one string, so a change in any one of them satisfies
        // it.
        assertTrue(before + " to " + after, !before.substring(0, 4).equals(after.substring(0, 4)));
        assertEquals("the fifth stays", before.charAt(4), after.charAt(4));
        Phone.playUntil("the winner", () -> table.state == 5);
        // Settling only moves money between seats, so the sum over all seats is unchanged.
        assertEquals(money, Phone.money(table));
    }
}
