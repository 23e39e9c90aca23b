/*
 * Plays game 1 until the human holds seven letters, then draws the table offscreen and samples one
 * pixel per letter of a computer player. Each sample reads face down or face up, and the test
 * expects the pattern vv^^^^v before playing on to state 5.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StudTest {
    @Test
    public void sevenLettersSomeFaceUp() {
        Phone.toMenu();
        SaveStore.setSlot(12, 1);
        Phone.newGame(1, 0);
        Level2 table = Whe.getTable();
        Level human = (Level)table.items[0];
        Phone.playUntil("the seventh letter", () -> human.ownLetters == 7 && Phone.hasSoftKey(ResourceLoader.getString(52)));

        // Uses item 1 unless it has folded, else item 2.
        Unit computer = !table.items[1].folded ? table.items[1] : table.items[2];
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        table.draw(image.getGraphics());
        String faces = "";
        for (int index = 0; index < 7; ++index) {
            int[] pixel = new int[1];
            int x = computer.getX() + index * (Ui.getKeyWidth(1) + 1);
            // Right of centre, letters run leftward: with key width 10 and getX 200, index 0 sits
            // at 200 - 7 * 11 = 123.
            if (computer.getX() > GameMIDlet.screenWidth / 2) {
                x = computer.getX() - (7 - index) * (Ui.getKeyWidth(1) + 1);
            }

            image.getRGB(pixel, 0, 1, x + 3, computer.getY() + 3, 1, 1);
            // Alpha is masked off; the sample sits 3 pixels inside each letter, and only colour
            // 0x8c2020 counts as 'v'.
            faces += (pixel[0] & 0xffffff) == 0x8c2020 ? 'v' : '^';
        }

        assertEquals("two down, four up, one down", "vv^^^^v", faces);
        Phone.playUntil("the winner", () -> table.state == 5);
    }
}
