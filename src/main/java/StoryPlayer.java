/*
 * Input is queued by onKey and onCommand and handled in tick, which moves the cursor, steps option
 * values in SaveStore's slots, follows links or starts the game. showScreen picks the visible rows
 * of a page, places the cursor and sets the soft commands; buildLines then turns those rows into
 * wrapped screen lines, each tied to its row so paint can highlight the selection and scrolling
 * can follow it. The cursor, the page and every option value live in SaveStore, so they outlast
 * this object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The menu: pages of rows. A row opens a page, changes an option, starts the game, or is text.
// Rows are numbered as the hidden flags of SaveStore.setAltSlot number them.
public final class StoryPlayer implements Screen {
    private static final int LINK = 0;
    private static final int OPTION = 1;
    private static final int NUMBER = 2;
    private static final int ACTION = 3;
    private static final int TEXT = 4;
    // LINK: label, slot set (-1 none), its value, page; OPTION: label, slot, values, first value's
    // label; NUMBER: label, slot, values, what value 0 shows; ACTION: label, slot 9's value; TEXT: label.
    private static final int[][] ROWS = new int[][]{
        {LINK, 2, 7, 0, 2}, {LINK, 3, 7, 1, 2}, {LINK, 5, 7, 2, 2}, null, null, null, null,
        {OPTION, 6, 3, 2, 10}, {ACTION, 14, 3}, {ACTION, 15, 4}, {OPTION, 16, 10, 3, 17}, null,
        {NUMBER, 22, 12, 6, 1}, {NUMBER, 21, 13, 5, 0}, {NUMBER, 20, 14, 5, 2}, {NUMBER, 23, 15, 5, 1},
        {OPTION, 24, 16, 3, 25}, {OPTION, 28, 17, 3, 29}, null, {LINK, 12, -1, 0, 10}, {LINK, 13, -1, 0, 15},
        {TEXT, 33}, {TEXT, 32}, {ACTION, 7, 4}
    };
    /**
     * Rows of each page by number; only pages 1, 2, 10 and 15 exist.
     */
    private static final int[][] PAGES = new int[16][];
    /**
     * The page Back returns to; 0 means no Back command.
     */
    private static final int[] PARENTS = new int[16];
    /**
     * Title string of each page; page 2 takes its title from the link that opened it instead.
     */
    private static final int[] TITLES = new int[16];
    private GameCanvas canvas;
    private BitmapFont header;
    private Command selectCommand;
    private Command backCommand;
    /**
     * Indexes into ROWS of the current page's visible rows; SaveStore.cursor indexes this array.
     */
    private int[] rows;
    private String[] lines;
    /**
     * For each screen line, the index in rows of the row it belongs to.
     */
    private int[] lineRows;
    private int scroll;
    /**
     * The flags value last applied to this page, so a new value from the game moves the cursor
     * again.
     */
    private int flag;
    private Vector pending = new Vector();

    static {
        PAGES[1] = new int[]{0, 1, 2, 7, 19, 20};
        PAGES[2] = new int[]{8, 9, 10, 14, 13, 12, 15, 16, 17};
        PAGES[10] = new int[]{21};
        PAGES[15] = new int[]{22, 23};
        PARENTS[2] = 1;
        PARENTS[10] = 1;
        PARENTS[15] = 1;
        TITLES[10] = 12;
        TITLES[15] = 13;
    }

    public StoryPlayer(GameCanvas canvas) {
        this.canvas = canvas;
        this.header = new BitmapFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffff00);
    }

    public final BitmapFont getHeader() {
        return this.header;
    }

    public final void changeScreen(int page) {
        SaveStore.setScene(0);
        this.showScreen(page);
    }

    // Shows a page as its rows and their values stand now.
    public final void showScreen(int page) {
        // The commands are made on first use because their labels come from ResourceLoader.
        if (this.selectCommand == null) {
            this.selectCommand = new Command(ResourceLoader.getString(1), Command.OK, 1);
            this.backCommand = new Command(ResourceLoader.getString(4), Command.BACK, 1);
        }

        // Scrolling resets on a new page or the first build, but not when the same page is
        // rebuilt.
        boolean opened = page != SaveStore.getPage() || this.lines == null;
        if (opened) {
            this.scroll = 0;
        }

        SaveStore.setPage(page);
        Vector shown = new Vector();
        int selectable = 0;

        for (int index = 0; index < PAGES[page].length; ++index) {
            if (!SaveStore.isHidden(PAGES[page][index])) {
                shown.addElement(new Integer(PAGES[page][index]));
                if (ROWS[PAGES[page][index]][0] != TEXT) {
                    ++selectable;
                }
            }
        }

        this.rows = new int[shown.size()];
        for (int index = 0; index < this.rows.length; ++index) {
            this.rows[index] = ((Integer)shown.elementAt(index)).intValue();
        }

        // The cursor starts on the page's first row, or the row flags names, and goes there again
        // when the game names another.
        if (opened || SaveStore.flags[page - 1] != this.flag) {
            this.flag = SaveStore.flags[page - 1];
            // A flag of 0 gives -1, which the clamp below turns into the first row.
            SaveStore.cursor = this.flag - 1;
        }

        // On a page with no visible rows this gives 0; selectable is then 0, so ROWS is not read
        // through it.
        SaveStore.cursor = Math.max(0, Math.min(SaveStore.cursor, this.rows.length - 1));
        // The cursor may not rest on text while some row can be chosen.
        if (selectable > 0 && ROWS[this.rows[SaveStore.cursor]][0] == TEXT) {
            this.move(1);
        }

        this.buildLines();
        this.canvas.removeCommand(this.selectCommand);
        this.canvas.removeCommand(this.backCommand);
        // Commands are removed and added again so each page shows Select only with a choosable row
        // and Back only with a parent.
        if (selectable > 0) {
            this.canvas.addCommand(this.selectCommand);
        }

        if (PARENTS[page] != 0) {
            this.canvas.addCommand(this.backCommand);
        }
    }

    private void buildLines() {
        Vector text = new Vector();
        Vector owners = new Vector();
        BitmapFont font = Ui.getFont(2);

        for (int index = 0; index < this.rows.length; ++index) {
            int[] row = ROWS[this.rows[index]];
            String[] wrapped;
            if (row[0] == OPTION || row[0] == NUMBER) {
                int value = SaveStore.getSlot(row[2]);
                // Row 7 on slot 3 shows string 10 for value 0 and 11 for value 1; row 12 on slot
                // 12 shows values 0 to 5 as 1 to 6.
                String shown = row[0] == OPTION ? ResourceLoader.getString(row[4] + value) : "" + (value + row[4]);
                if (index == SaveStore.cursor) {
                    shown = "< " + shown + " >";
                }

                wrapped = new String[]{ResourceLoader.getString(row[1]) + ": " + shown};
            } else {
                // Only these rows wrap; an option line stays one line however wide it is.
                wrapped = Ui.wrapText(ResourceLoader.getString(row[1]), GameMIDlet.screenWidth - 8, font);
            }

            for (int line = 0; line < wrapped.length; ++line) {
                text.addElement(wrapped[line]);
                owners.addElement(new Integer(index));
            }
        }

        this.lines = new String[text.size()];
        text.copyInto(this.lines);
        this.lineRows = new int[owners.size()];
        for (int line = 0; line < this.lineRows.length; ++line) {
            this.lineRows[line] = ((Integer)owners.elementAt(line)).intValue();
            if (this.lineRows[line] == SaveStore.cursor && ROWS[this.rows[SaveStore.cursor]][0] != TEXT) {
                // Keeps the cursor's line inside the window: with 5 visible lines, scroll 0 and
                // the line at 7, scroll becomes max(0, 3) = 3.
                this.scroll = Math.max(Math.min(this.scroll, line), line - this.visibleLines() + 1);
            }
        }
    }

    private int visibleLines() {
        // Space below the header and its 6-pixel gap, counted in whole lines of the body font.
        return (GameMIDlet.screenHeight - this.header.getHeight() - 6) / Ui.getFont(2).getHeight();
    }

    // Moves the cursor to the next row that can be chosen; a page of text scrolls instead.
    private void move(int step) {
        int cursor = SaveStore.cursor;

        for (int tries = 0; tries < this.rows.length; ++tries) {
            // Wraps at both ends: stepping up from row 0 of 4 rows lands on row 3.
            cursor = (cursor + step + this.rows.length) % this.rows.length;
            if (ROWS[this.rows[cursor]][0] != TEXT) {
                SaveStore.cursor = cursor;
                return;
            }
        }

        // Reached only when no row can be chosen; scroll stays within 0 and the last full window,
        // and at 0 when all lines fit.
        this.scroll = Math.max(0, Math.min(this.scroll + step, this.lines.length - this.visibleLines()));
    }

    private void change(int step) {
        int[] row = ROWS[this.rows[SaveStore.cursor]];
        if (row[0] == OPTION || row[0] == NUMBER) {
            // Cycles through row[3] values, so left from 0 on a 6-value row gives 5.
            SaveStore.setSlot(row[2], (SaveStore.getSlot(row[2]) + step + row[3]) % row[3]);
        }
    }

    private void activate() {
        int[] row = ROWS[this.rows[SaveStore.cursor]];
        if (row[0] == LINK) {
            // Links with -1 set no slot; links 0 to 2 store which one was used in slot 7, which
            // paint reads for page 2's title.
            if (row[2] >= 0) {
                SaveStore.setSlot(row[2], row[3]);
            }

            this.showScreen(row[4]);
        } else if (row[0] == ACTION) {
            // Slot 9 tells the new game which action row started it.
            SaveStore.setSlot(9, row[2]);
            this.canvas.removeCommand(this.selectCommand);
            this.canvas.removeCommand(this.backCommand);
            Whe.getInstance().startNewGame();
            SaveStore.setScene(1);
        } else {
            // Choosing an option or number steps it forward; text rows fall through here and
            // change leaves them alone.
            this.change(1);
        }
    }

    public final void update() {
        // Builds the saved page on first use; later calls keep what is shown.
        if (this.lines == null) {
            this.showScreen(SaveStore.getPage());
        }
    }

    // Entering the menu: changeScreen and showScreen have built the page already.
    public final void enter() {
    }

    // Keys and commands arrive on the event thread; they act here, on the game's.
    public final void tick(int frameTime, int totalTime) {
        if (this.pending.isEmpty()) {
            return;
        }

        // Stops once an action has left the menu scene, and the rest of the queue is dropped
        // below.
        while (!this.pending.isEmpty() && SaveStore.getScene() == 0) {
            Object input = this.pending.elementAt(0);
            this.pending.removeElementAt(0);
            // Commands carry action 0, which matches none of the Canvas game actions, so they
            // reach only the command checks.
            int action = input instanceof Integer ? ((Integer)input).intValue() : 0;
            if (action == Canvas.UP || action == Canvas.DOWN) {
                this.move(action == Canvas.UP ? -1 : 1);
            } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                this.change(action == Canvas.LEFT ? -1 : 1);
            } else if (action == Canvas.FIRE || input == this.selectCommand) {
                this.activate();
            } else if (input == this.backCommand) {
                // Back appears only on pages with a parent, so this never goes to page 0.
                this.showScreen(PARENTS[SaveStore.getPage()]);
            }
        }

        if (SaveStore.getScene() != 0) {
            this.pending.removeAllElements();
        }

        // Rebuilt after every batch so values and the marked option follow the cursor.
        this.buildLines();
    }

    public final void paint(Graphics graphics, boolean loading) {
        int width = GameMIDlet.screenWidth;
        graphics.setClip(0, 0, width, GameMIDlet.screenHeight);
        graphics.setColor(0x0b2a12);
        graphics.fillRect(0, 0, width, GameMIDlet.screenHeight);
        // Page 2's title is the label of the link row whose number slot 7 holds.
        int title = SaveStore.getPage() == 2 ? ROWS[SaveStore.getSlot(7)][1] : TITLES[SaveStore.getPage()];
        this.header.drawString(graphics, ResourceLoader.getString(title), width / 2, 2, Graphics.HCENTER);
        BitmapFont font = Ui.getFont(2);
        int y = this.header.getHeight() + 6;

        for (int line = this.scroll; line < this.lines.length && line < this.scroll + this.visibleLines(); ++line) {
            // Every line of the cursor's row is highlighted, but never a text row.
            boolean selected = this.lineRows[line] == SaveStore.cursor && ROWS[this.rows[SaveStore.cursor]][0] != TEXT;
            if (selected) {
                graphics.setColor(0x2f6b3a);
                graphics.fillRect(2, y, width - 4, font.getHeight());
            }

            font.drawString(graphics, this.lines[line], width / 2, y, Graphics.HCENTER);
            y += font.getHeight();
        }
    }

    public final void onKey(int keyCode, int gameAction) {
        this.pending.addElement(new Integer(gameAction));
    }

    public final void onCommand(Command command) {
        this.pending.addElement(command);
    }
}
