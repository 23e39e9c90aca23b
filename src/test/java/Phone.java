/*
 * Runs the game headless under MicroEmulator and drives it as a user would. key sends a press and
 * a release, soft fires the command behind the soft button with a given label, and await polls a
 * condition every 20 ms, failing the test after 30 seconds. toMenu and newGame build on these to
 * reach a table, and playUntil answers the human prompts with fixed choices. The tests read the
 * game's state straight from SaveStore and Whe.
 */
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import static org.junit.Assert.fail;

// The game running in MicroEmulator with no window (one per test class: surefire forks for each),
// worked with its keys and soft keys.
final class Phone {
    /**
     * These are negative codes for the navigation keys and FIRE, apart from the character codes
     * such as '*' and '5' that key also sends.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /**
     * Lets start run more than once in a test class while launching the emulator only the first
     * time.
     */
    private static boolean started;

    static void start() {
        if (!started) {
            Headless.main(new String[]{"--usesystemclassloader", "Whe"});
            started = true;
        }
    }

    // Starts the game, answers the sound prompt and waits for the main menu.
    static void toMenu() {
        start();
        soft(ResourceLoader.getString(8));
        await("the main menu", () -> SaveStore.getScene() == 0 && hasSoftKey(ResourceLoader.getString(1)));
    }

    // From the main menu: game 0 Hold'em, 1 Stud, 2 Draw, in mode 0 table, 1 tournament, 2 party.
    static void newGame(int game, int mode) {
        for (int row = 0; row < game; ++row) {
            key(DOWN);
        }

        key(FIRE);
        await("the set-up page", () -> SaveStore.getPage() == 2);
        SaveStore.setSlot(10, mode);
        SaveStore.setSlot(17, 2);
        await("the rows of the mode", () -> SaveStore.isHidden(12) == (mode != 0));
        // Moves down until the cursor is on the start row, which is row 0 when row 8 is hidden and
        // row 1 otherwise.
        while (SaveStore.cursor != (SaveStore.isHidden(8) ? 0 : 1)) {
            key(DOWN);
        }

        key(FIRE);
        await("the table", () -> Whe.getTable() != null && Whe.getTable().state == 3);
    }

    // The humans call every bet, keep their letters and give up their words, and hands follow
    // each other, until the condition holds.
    static void playUntil(String what, BooleanSupplier until) {
        // Each poll does at most one action and then returns false, so the condition is checked
        // again before anything else is pressed.
        await(what, () -> {
            if (until.getAsBoolean()) {
                return true;
            }

            Unit[] units = Whe.getTable().items;
            for (int index = 0; index < units.length; ++index) {
                // A busy human with a popup open is answered with FIRE before any soft key is
                // tried.
                if (units[index] instanceof Level && ((Level)units[index]).busy && units[index].popup != null) {
                    key(FIRE);
                    return false;
                }
            }

            // States 5 and 6 are moved on with soft key 54. Because the condition is checked
            // first, a test waiting for state 5 stops there.
            if (Whe.getTable().state == 5 || Whe.getTable().state == 6) {
                soft(ResourceLoader.getString(54));
            } else if (hasSoftKey(ResourceLoader.getString(52))) {
                soft(ResourceLoader.getString(52));
                // After soft key 52, '*' follows.
                key('*');
            } else if (hasSoftKey(ResourceLoader.getString(53))) {
                soft(ResourceLoader.getString(53));
            }

            return false;
        });
    }

    static int money(Level2 table) {
        int sum = 0;
        for (int index = 0; index < table.items.length; ++index) {
            sum += table.items[index].money;
        }

        return sum;
    }

    static void key(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // The 60 ms gap lets the game handle one key before the next arrives.
        pause(60);
    }

    static boolean hasSoftKey(String label) {
        return softKey(label) != null;
    }

    static void soft(String label) {
        await("the soft key " + label, () -> hasSoftKey(label));
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The command is fired on the current displayable, as a press of that soft button would.
        display.commandAction(softKey(label), display.getCurrent());
        pause(60);
    }

    private static Command softKey(String label) {
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int index = 0; index < buttons.size(); ++index) {
            Command command = ((SoftButton)buttons.elementAt(index)).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                return command;
            }
        }

        return null;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails only once the condition has stayed false past 30 seconds.
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }

            pause(20);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the checked interrupt into an unchecked exception, so callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
}
