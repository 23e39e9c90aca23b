/*
 * Keeps one dialog's wrapped text and state, and draws it inside a centred panel at a quarter of
 * the available height. The owner passes keys to handleKey and elapsed time to tick, and calls
 * draw each frame; draw paints nothing once open turns false.
 */
import javax.microedition.lcdui.Graphics;

// A panel over the table: a message that closes by itself (type 0), one that waits for
// 5 or the soft key (type 1), or a choice among the lines of its text (type 2).
final class DialogPanel {
    private static final int[] COLORS = new int[]{0x0b3d1a, 0x102a52, 0x4a1010};
    private static final int LIFE = 1500;
    private int slot;
    private String title;
    private String[] lines;
    private String value;
    private int type;
    private int amount;
    private int time;
    private boolean open;
    /**
     * For type 2, this is the index of the option on show. It stays readable after the panel
     * closes.
     */
    public int selected;

    public DialogPanel(int slot, String title, String text, String value, int type, int amount) {
        this.slot = slot;
        this.title = title;
        this.value = value;
        this.type = type;
        this.amount = amount;
        this.open = true;
        if (type == 2) {
            this.lines = Ui.wrapText(text, Integer.MAX_VALUE, Ui.getFont(2));
            this.selected = 1;
        } else {
            this.lines = Ui.wrapText(text, getBoxContentWidth(), Ui.getFont(2));
        }
    }

    public final boolean isActive() {
        return this.open;
    }

    public final void show() {
        this.open = true;
        this.time = 0;
    }

    public final boolean isOpen() {
        return this.isActive();
    }

    public final void handleKey(int key) {
        if (this.open && this.type == 2) {
            if (key == 0) {
                // Keys 0 and 1 step through the options and wrap around: with 3 options, stepping
                // back from 0 gives (0 + 3 - 1) % 3 = 2.
                this.selected = (this.selected + this.lines.length - 1) % this.lines.length;
            } else if (key == 1) {
                this.selected = (this.selected + 1) % this.lines.length;
            }
        }

        // Keys 2 and 6 close types 1 and 2; type 0 closes only when its time runs out.
        if (this.open && this.type != 0 && (key == 2 || key == 6)) {
            this.open = false;
        }
    }

    public final void tick(int elapsed) {
        // With ticks of 100, time reaches LIFE's 1500 on the 15th tick, and that tick closes the
        // panel.
        if (this.open && this.type == 0) {
            this.time += elapsed;
            if (this.time >= LIFE) {
                this.open = false;
            }
        }
    }

    public final void draw(Graphics graphics) {
        if (this.open) {
            BitmapFont font = Ui.getFont(2);
            int y = drawPanel(graphics, this.title, this.slot + 2, Whe.getAvailableHeight() / 4, true) + getContentY();
            int centerX = GameMIDlet.screenWidth / 2;
            if (this.type == 2) {
                // A choice shows only its selected option and skips two line heights. Other types
                // show at most two lines, so the value line still fits the panel's room for three.
                Ui.getFont(4).drawString(graphics, "< " + this.lines[this.selected] + " >", centerX, y, Graphics.HCENTER);
                y += font.getHeight() * 2;
            } else {
                for (int index = 0; index < this.lines.length && index < 2; ++index) {
                    font.drawString(graphics, this.lines[index], centerX, y, Graphics.HCENTER);
                    y += font.getHeight();
                }
            }

            String last = this.value != null ? this.value : "";
            // A positive amount is added through string 39, with the amount as its argument.
            if (this.amount > 0) {
                last += "  " + ResourceLoader.getFormattedString(39, new String[]{"" + this.amount});
            }

            Ui.getFont(4).drawString(graphics, last, centerX, y, Graphics.HCENTER);
        }
    }

    // Draws an empty panel with its title, for three lines of text; type 1 is a winner's panel,
    // 2 and up the colour of each game. y is its top, or its bottom when fromTop is false.
    public static final int drawPanel(Graphics graphics, String title, int type, int y, boolean fromTop) {
        int height = getContentY() + Ui.getFont(2).getHeight() * 3 + 4;
        int width = getBoxContentWidth() + 8;
        int top = fromTop ? y : y - height;
        int left = (GameMIDlet.screenWidth - width) / 2;
        graphics.setColor(type == 1 ? 0x5a4000 : COLORS[(type - 2) % 3]);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0xffff00);
        graphics.drawRect(left, top, width - 1, height - 1);
        graphics.drawLine(left, top + getContentY() - 2, left + width - 1, top + getContentY() - 2);
        Ui.getFont(4).drawString(graphics, title, GameMIDlet.screenWidth / 2, top + 1, Graphics.HCENTER);
        // Returning the top lets callers that anchor the panel by its bottom still place content
        // under the title.
        return top;
    }

    public static final int getContentY() {
        return Ui.getFont(4).getHeight() + 4;
    }

    public static final int getBoxContentWidth() {
        // On a 240 pixel screen, 240 * 7 / 8 - 8 = 202, so drawPanel's width is 210 and its left
        // edge is at 15.
        return GameMIDlet.screenWidth * 7 / 8 - 8;
    }
}
