/*
 * Holds the shared fonts, draws letter tiles and wraps text into lines by pixel width. It also
 * keeps one static message panel: showPanel fills its state, setMessage and setSelection change
 * the lines shown, paint draws it while it is open, and closePanel clears it. init must run before
 * any method that uses these fonts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Fonts, letter tiles, text wrapping and the full-screen message panel.
public final class Ui {
    // Tile faces: 0 shared on the table, 1 shared in a hand, 2 face up, 3 face down seen by its owner.
    private static final int[] TILE_COLORS = new int[]{0xf0e0a0, 0xc8e0ff, 0xffffff, 0xf0d8b0};
    /**
     * These fonts are null until init runs. The tile fonts are dark, for drawing on light tiles.
     */
    private static BitmapFont smallFont;
    private static BitmapFont normalFont;
    private static BitmapFont valueFont;
    private static BitmapFont smallTileFont;
    private static BitmapFont tileFont;
    /**
     * The panel state is static, so only one panel exists, and each showPanel replaces the one
     * before.
     */
    private static boolean panelOpen;
    private static Image panelImage;
    private static String panelTitle;
    private static int panelType;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static String[] panelLines;
    private static int firstLine;

    public static final void init(BitmapFont header) {
        smallFont = new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff);
        normalFont = new BitmapFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xffffff);
        valueFont = header;
        smallTileFont = new BitmapFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0x202020);
        tileFont = new BitmapFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x202020);
    }

    // 1 small, 2 normal, 4 a highlighted value.
    public static final BitmapFont getFont(int kind) {
        // Any kind other than 1 or 4, such as 2 or 3, gives the normal font.
        if (kind == 1) {
            return smallFont;
        } else if (kind == 4) {
            return valueFont;
        } else {
            return normalFont;
        }
    }

    public static final String[] wrapText(String text, int width, BitmapFont font) {
        Vector lines = new Vector();
        int start = 0;

        // Using <= keeps a final empty segment: text ending in a line break gives a last empty
        // line, and empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            String line = "";
            int index = start;

            while (index < end) {
                int space = text.indexOf(' ', index);
                if (space < 0 || space > end) {
                    space = end;
                }

                String word = text.substring(index, space);
                String longer = line.length() == 0 ? word : line + " " + word;
                // A word starts a new line only when the line already holds a word and the joined
                // text is too wide. A single word wider than width therefore stays whole on its
                // own line.
                if (line.length() > 0 && font.stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }

                // Two spaces in a row make an empty word, so the extra spacing is kept in the
                // line.
                index = space + 1;
            }

            lines.addElement(line);
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Small tiles: seven, with their gaps, fill half the screen.
    public static final int getKeyWidth(int size) {
        // On a 240 pixel screen a small tile is (120 - 2) / 7 - 1 = 15 wide, and seven tiles with
        // six 2 pixel gaps take 117 pixels. Other sizes fit a W plus 4.
        return size == 1 ? (GameMIDlet.screenWidth / 2 - 2) / 7 - 1 : tileFont.stringWidth("W") + 4;
    }

    public static final int getKeyHeight() {
        return tileFont.getHeight() + 2;
    }

    public static final int getKeyGap() {
        return 2;
    }

    public static final int getSpacing() {
        return 4;
    }

    // Draws a letter tile; a letter of 0 is a tile lying face down.
    public static final void drawKeyState(Graphics graphics, int size, int kind, boolean selected, char letter, int x, int y, int anchor) {
        int width = getKeyWidth(size);
        int height = getKeyHeight();
        // x is the left edge unless RIGHT or HCENTER is set; y is always the top.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }

        if (letter == 0) {
            graphics.setColor(0x8c2020);
            graphics.fillRect(x, y, width - 1, height - 1);
            graphics.setColor(selected ? 0xffff00 : 0xe0c080);
            graphics.drawRect(x + 1, y + 1, width - 4, height - 4);
        } else {
            // kind & 3 keeps the index in range, so kind 4 draws like kind 0.
            graphics.setColor(TILE_COLORS[kind & 3]);
            // Fill and frame both cover width - 1 pixels, which leaves the last column and row
            // free as a gap to the next tile.
            graphics.fillRect(x, y, width - 1, height - 1);
            graphics.setColor(selected ? 0xffff00 : 0x5a4020);
            graphics.drawRect(x, y, width - 2, height - 2);
            BitmapFont font = size == 1 ? smallTileFont : tileFont;
            font.drawString(graphics, String.valueOf(letter), x + width / 2, y + (height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static final void showPanel(Image image, String title, int type, int x, int y, int width, int height, String text) {
        panelOpen = true;
        panelImage = image;
        panelTitle = title;
        panelType = type;
        panelX = x;
        panelY = y;
        panelWidth = width;
        panelHeight = height;
        // Each new panel starts at its first line and drops the previous message; null text leaves
        // it with none.
        firstLine = 0;
        panelLines = null;
        if (text != null) {
            setMessage(text);
        }
    }

    public static final void setMessage(String text) {
        // Wraps to the width of the panel last shown, minus 8 pixels of margin.
        panelLines = wrapText(text, panelWidth - 8, normalFont);
    }

    // The first line of the message shown.
    public static final void setSelection(int line) {
        firstLine = line;
    }

    public static final void closePanel() {
        panelOpen = false;
        panelImage = null;
        panelLines = null;
    }

    public static final void paint(Graphics graphics) {
        if (panelOpen) {
            // The clip keeps the fill, image and text inside the panel.
            graphics.setClip(panelX, panelY, panelWidth, panelHeight);
            graphics.setColor(panelType == 1 ? 0x102040 : 0);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            int centerX = panelX + panelWidth / 2;
            if (panelImage != null) {
                graphics.drawImage(panelImage, centerX, panelY + panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            valueFont.drawString(graphics, panelTitle, centerX, panelY + 4, Graphics.HCENTER);
            if (panelLines != null) {
                // Only lines from firstLine on are drawn, centred as a block: with 5 lines and
                // firstLine 2, three lines are centred in the panel's height.
                int y = panelY + (panelHeight - (panelLines.length - firstLine) * normalFont.getHeight()) / 2;
                for (int index = firstLine; index < panelLines.length; ++index) {
                    normalFont.drawString(graphics, panelLines[index], centerX, y, Graphics.HCENTER);
                    y += normalFont.getHeight();
                }
            }
        }
    }
}
