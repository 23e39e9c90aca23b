/*
 * Starts a party with slots 14 and 13 set to 0 and 1, and waits for one of the first two seats to
 * be busy. Neither seat shows its letters until FIRE is pressed, and then only the busy seat does.
 * When its turn ends its letters are hidden again, and the table is still in state 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PartyTest {
    @Test
    public void eachPlayersLettersShowOnlyOnItsTurn() {
        Phone.toMenu();
        SaveStore.setSlot(14, 0);
        SaveStore.setSlot(13, 1);
        Phone.newGame(0, 2);
        Level2 table = Whe.getTable();
        Level first = (Level)table.items[0];
        Level second = (Level)table.items[1];
        Phone.await("a player's turn", () -> first.busy || second.busy);
        Level turn = first.busy ? first : second;
        Level other = first.busy ? second : first;
        assertFalse("the phone is passed first", turn.isShowing());
        assertFalse(other.isShowing());

        Phone.key(Phone.FIRE);
        Phone.await("the letters", turn::isShowing);
        assertFalse(other.isShowing());
        Phone.key(Phone.FIRE);
        Phone.await("the end of the turn", () -> !turn.busy);
        assertFalse(turn.isShowing());
        assertTrue(table.state == 3);
    }
}
