/*
 * Drives the set-up page: it opens at mode 0 with no Continue row, and two RIGHTs set slot 10 to
 * 2, which shows rows 13 and 14 and hides row 12. Further keys change the party counts. One change
 * leaves slot 14 at 0, while later slot 13 reads 3 and slot 14 reads 1, which the messages tie to
 * seven seats not fitting and six fitting. Starting then gives a table of kind 2 with six seats.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @Test
    public void setUpAPartyWithinSixSeats() {
        Phone.toMenu();
        Phone.key(Phone.FIRE);
        Phone.await("the set-up page", () -> SaveStore.getPage() == 2);
        assertEquals(0, SaveStore.getSlot(7));
        assertTrue("nothing saved: no Continue", SaveStore.isHidden(8));

        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.await("the party's rows", () -> SaveStore.getSlot(10) == 2 && !SaveStore.isHidden(14) && SaveStore.isHidden(12));
        assertFalse(SaveStore.isHidden(13));

        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        // A fixed pause is used here instead of await, because the check is that a value did not
        // change.
        Phone.pause(200);
        assertEquals("three players and four computers do not fit", 0, SaveStore.getSlot(14));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        Phone.pause(200);
        assertEquals(3, SaveStore.getSlot(13));
        assertEquals("three players and three computers fit", 1, SaveStore.getSlot(14));

        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.await("the party", () -> Whe.getTable() != null);
        assertEquals(2, Whe.getTable().kind);
        assertEquals(6, Whe.getTable().items.length);
    }
}
