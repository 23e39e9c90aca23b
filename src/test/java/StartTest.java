/*
 * Starts the MIDlet, answers the sound prompt with soft key 7, and expects the main menu on page 1
 * with slot 3 set to 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void soundPromptThenSplashThenMainMenu() {
        Phone.start();
        Phone.await("the sound prompt", () -> Phone.hasSoftKey(ResourceLoader.getString(7)));
        // The prompt offers two choices, 7 and 8.
        assertTrue(Phone.hasSoftKey(ResourceLoader.getString(8)));
        Phone.soft(ResourceLoader.getString(7));
        Phone.await("the main menu", () -> SaveStore.getScene() == 0 && Phone.hasSoftKey(ResourceLoader.getString(1)));
        assertEquals(1, SaveStore.getSlot(3));
        assertEquals(1, SaveStore.getPage());
    }
}
