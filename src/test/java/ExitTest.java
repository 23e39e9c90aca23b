/*
 * Walks the main menu: three rows down, then RIGHT turns sound on (slot 3 becomes 1), and the help
 * page is opened and left again. Slot 7 is then set to 2 and the game is left through the exit
 * page. Once the end scene is reached, the GAME_OPTIONS record must start with 2, and loading the
 * game must bring slot 7 back to 2.
 */
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ExitTest {
    @Test
    public void soundHelpThenExitKeepsTheOptions() throws IOException {
        Phone.toMenu();
        for (int row = 0; row < 3; ++row) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.RIGHT);
        Phone.await("sound on", () -> SaveStore.getSlot(3) == 1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await("the help page", () -> SaveStore.getPage() == 10);
        Phone.soft(ResourceLoader.getString(4));
        Phone.await("the main menu", () -> SaveStore.getPage() == 1);

        SaveStore.setSlot(7, 2);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.await("the exit page", () -> SaveStore.getPage() == 15);
        Phone.key(Phone.FIRE);
        Phone.await("the end", () -> SaveStore.getScene() == 4);
        // Waits after the end scene before the record is opened.
        Phone.pause(300);

        DataInputStream options = SaveStore.openForRead("GAME_OPTIONS");
        assertNotNull(options);
        assertEquals(2, options.readInt());
        // Zeroing slot 7 first shows that the 2 comes back from the record, not from memory.
        SaveStore.setSlot(7, 0);
        Whe.getInstance().loadGame();
        assertEquals("the next start reads them back", 2, SaveStore.getSlot(7));
    }
}
