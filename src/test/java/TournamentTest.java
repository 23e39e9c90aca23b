/*
 * Starts game 0 in mode 1 with seven items and the human holding 60, drains the human's money
 * until state 10, then checks that the soft key returns to the main menu and drops the table
 * index.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TournamentTest {
    @Test
    public void outOfMoneyEndsTheTournament() {
        Phone.toMenu();
        Phone.newGame(0, 1);
        Level2 table = Whe.getTable();
        assertEquals(7, table.items.length);
        Level human = (Level)table.items[0];
        assertEquals(60, human.money);
        Phone.playUntil("the human out", () -> {
            if (table.state == 3 && human.hasMoney()) {
                // Each time state 3 is seen while money remains, money is cut to the current bet,
                // so every such hand stakes all that is left.
                human.money = human.bet;
            }

            return table.state == 10;
        });

        assertFalse(human.hasMoney());
        assertTrue("hands played", human.attempts > 0);
        Phone.soft(ResourceLoader.getString(54));
        Phone.await("the main menu", () -> SaveStore.getScene() == 0 && SaveStore.getPage() == 1);
        // An index of -1 shows that no table is held any more.
        assertEquals("the table is dropped", -1, Whe.getInstance().holdemIndex);
    }
}
