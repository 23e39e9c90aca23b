/*
 * Drives the emulated phone through leaving a game table and coming back to it. It checks that the
 * same in-memory table returns after a soft-key exit and after the help page, and that the stored
 * bytes survive a release and reload. It also checks that a table rebuilt from those bytes has the
 * same fingerprint and state. The letters helper builds the fingerprint, and resume walks from the
 * main menu into a game's set-up page and picks the first entry. The steps share static state in
 * SaveStore and Whe, so they only hold in the order written.
 */
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class SaveTest {
    /**
     * Concatenates the five findBlankLetter results, then, for each active item, a space, its
     * money and each of its ownLetters letters, so tables with equal content give equal strings.
     */
    private static String letters(Level2 table) {
        String letters = "";
        for (int index = 0; index < 5; ++index) {
            letters += table.findBlankLetter(index);
        }

        for (int unit = 0; unit < table.activeItems.length; ++unit) {
            letters += " " + table.activeItems[unit].money;
            for (int index = 0; index < table.activeItems[unit].ownLetters; ++index) {
                letters += table.findLetter(table.activeItems[unit], index);
            }
        }

        return letters;
    }

    // From the main menu to the set-up page of a game, and Continue.
    private static void resume(int game) {
        // One DOWN per row, so the highlighted row index equals the slot the table must report at
        // the final wait.
        for (int row = 0; row < game; ++row) {
            Phone.key(Phone.DOWN);
        }

        Phone.key(Phone.FIRE);
        Phone.await("Continue", () -> SaveStore.getPage() == 2 && !SaveStore.isHidden(8));
        // Moves up until cursor is 0, the entry the wait above calls Continue.
        while (SaveStore.cursor != 0) {
            Phone.key(Phone.UP);
        }

        Phone.key(Phone.FIRE);
        // The slot check means that entering a different game's table never satisfies this wait.
        Phone.await("the table", () -> SaveStore.getScene() == 1 && Whe.getTable().slot == game);
    }

    @Test
    public void leaveATableAndTakeItUpAgain() throws MIDletStateChangeException {
        Phone.toMenu();
        SaveStore.setSlot(12, 1);
        Phone.newGame(0, 0);
        Level2 table = Whe.getTable();
        Level human = (Level)table.items[0];
        // The fingerprint is taken once the human's busy flag is set, that is, in the middle of a
        // hand.
        Phone.await("the human's bet", () -> human.busy);
        String saved = letters(table);

        Phone.soft(ResourceLoader.getString(4));
        Phone.await("the set-up page", () -> SaveStore.getScene() == 0 && SaveStore.getPage() == 2);
        Phone.soft(ResourceLoader.getString(4));
        resume(0);
        // Continue after a soft-key exit reuses the very same table object rather than rebuilding
        // it.
        assertSame(table, Whe.getTable());

        Phone.key(Phone.FIRE);
        Phone.await("the bet made", () -> !human.busy);
        Phone.key('#');
        Phone.await("the help page", () -> SaveStore.getScene() == 0 && SaveStore.getPage() == 10);
        Phone.soft(ResourceLoader.getString(4));
        resume(0);
        assertSame(table, Whe.getTable());

        // Pausing and restarting the app sends it back to the set-up page, not straight into the
        // table.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.pause(100);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.await("the set-up page after a pause", () -> SaveStore.getScene() == 0 && SaveStore.getPage() == 2);

        // releaseGame and clearing holdemData leave loadGame only stored data to rebuild from, so
        // byte equality proves the save outlived the field.
        byte[] data = Whe.getInstance().holdemData;
        Whe.getInstance().releaseGame();
        Whe.getInstance().holdemData = null;
        Whe.getInstance().loadGame();
        assertArrayEquals("kept through an exit", data, Whe.getInstance().holdemData);

        Phone.soft(ResourceLoader.getString(4));
        // Starting game 1 replaces the held table, so resuming game 0 must build a new object from
        // saved bytes.
        Phone.newGame(1, 0);
        Phone.soft(ResourceLoader.getString(4));
        Phone.await("the set-up page", () -> SaveStore.getScene() == 0 && SaveStore.getPage() == 2);
        Phone.soft(ResourceLoader.getString(4));
        resume(0);
        Level2 loaded = Whe.getTable();
        assertNotSame(table, loaded);
        assertEquals(saved, letters(loaded));
        // State 3 plus soft key 51 show the restored hand is back in play.
        assertEquals(3, loaded.state);
        Phone.await("the soft key of a hand in play", () -> Phone.hasSoftKey(ResourceLoader.getString(51)));
    }
}
