/*
 * The table starts each of this player's turns with onTurn, onEvent or onExit and then polls
 * isReady, isDone or canAct until one returns true; all three run the same phase machine. A turn
 * goes through an optional hand-over message, then the choice panel or the word editor, then one
 * last poll that resets the state and reports the turn over. The editor holds the player's own and
 * shared letters, and onEnter rebuilds it from the table's letters. save and the stream
 * constructor keep the same field order after Unit's fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The human player: bets through a choice panel and makes words with its editor. With several
// humans on one phone, a player's letters show only on its turn, after a message hands the phone on.
final class Level extends Unit {
    private static final int IDLE = 0;
    private static final int PASSING = 1;
    private static final int CHOOSING = 2;
    private static final int BETTING = 3;
    private static final int EDITING = 4;
    public int attempts;
    public int bestScore;
    public String bestWord = "";
    /**
     * Set during the hand-over message and for a whole betting turn; word and letter-change turns
     * clear it when they start.
     */
    public boolean busy;
    private boolean several;
    private boolean shown;
    /**
     * How many shared letters the editor holds, which is also the index of the next one asked of
     * findBlankLetter.
     */
    private int shared;
    private int phase;
    private int turn;
    private TextEntryEditor editor;

    public Level(Level2 table, String name, int money, int seat, boolean several) {
        super(table, name, money, seat);
        this.several = several;
        this.editor = new TextEntryEditor(this);
    }

    /**
     * Reads the fields in the order save writes them and leaves the editor unset until onEnter or
     * update builds one.
     */
    public Level(Level2 table, DataInputStream in) throws IOException {
        super(table, in);
        this.attempts = in.readInt();
        this.bestScore = in.readInt();
        this.bestWord = in.readUTF();
        this.several = in.readBoolean();
        this.shared = in.readInt();
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(this.attempts);
        out.writeInt(this.bestScore);
        out.writeUTF(this.bestWord);
        out.writeBoolean(this.several);
        out.writeInt(this.shared);
    }

    public final void update() {
        this.initDefaults();
        this.editor = new TextEntryEditor(this);
        this.shared = 0;
    }

    /**
     * Own letters go in first with their values, then the shared ones with kind 1, the same order
     * addCounter adds them in.
     */
    public final void onEnter() {
        this.editor = new TextEntryEditor(this);

        for (int index = 0; index < this.ownLetters; ++index) {
            this.editor.appendChar(this.table.findLetter(this, index), this.table.findValue(this, index));
        }

        for (int index = 0; index < this.shared; ++index) {
            this.editor.appendChar(this.table.findBlankLetter(index), (char)1);
        }
    }

    public final void addCounter(int count, char kind) {
        for (int index = 0; index < count; ++index) {
            if (kind == 1) {
                this.editor.appendChar(this.table.findBlankLetter(this.shared++), kind);
            } else {
                // Own letters are numbered on from ownLetters, which is read here before
                // super.addCounter runs.
                this.editor.appendChar(this.table.findLetter(this, this.ownLetters + index), kind);
            }
        }

        super.addCounter(count, kind);
    }

    public final boolean isShowing() {
        return !this.several || this.shown;
    }

    // A new letter for the exchanged tile.
    public final char getChar(int index) {
        return this.table.assignLetter(this, index);
    }

    public final void recordResult(String word, int value) {
        this.setWord(word, value);
    }

    // After each showdown.
    public final void finish() {
        ++this.attempts;
        // Only a strictly higher score replaces the best, so a tie keeps the earlier word.
        if (this.score > this.bestScore) {
            this.bestScore = this.score;
            this.bestWord = this.word;
        }
    }

    public final void onTurn() {
        this.begin(1);
    }

    public final void onEvent() {
        this.begin(2);
    }

    public final void onExit() {
        this.begin(3);
    }

    public final boolean isReady() {
        return this.poll();
    }

    public final boolean isDone() {
        return this.poll();
    }

    public final boolean canAct() {
        return this.poll();
    }

    // A turn to bet (1), to make the word (2) or to change letters (3).
    private void begin(int turn) {
        this.turn = turn;
        // With several humans the letters stay hidden until the message naming this player has
        // been closed.
        if (this.several && !this.shown) {
            this.busy = true;
            this.popup = new DialogPanel(this.table.slot, this.name, ResourceLoader.getFormattedString(40, new String[]{this.name}), null, 1, 0);
            this.phase = PASSING;
        } else {
            this.startTurn();
        }
    }

    private void startTurn() {
        this.shown = true;
        this.busy = this.turn == 1;
        if (this.turn == 1) {
            this.openChoice();
        } else {
            this.popup = null;
            this.phase = EDITING;
            if (this.turn == 2) {
                this.editor.enterWordMode();
            } else {
                this.editor.enterExchangeMode();
            }
        }
    }

    private void openChoice() {
        // The amount still to put in, capped by the player's money: a highest bet of 50, money 30
        // and a bet of 10 give 20.
        int call = Math.min(this.table.getHighestBet(), this.money) - this.bet;
        String options = ResourceLoader.getString(34) + "\n";
        if (call == 0) {
            options += ResourceLoader.getString(35);
        } else {
            options += ResourceLoader.getFormattedString(this.canPayCall() ? 36 : 38, new String[]{"" + call});
        }

        // Panel rows are numbered from the top and poll reads 0 as fold, 1 as call and anything
        // higher as raise; the raise row is added only when canRaise allows it.
        if (this.canRaise()) {
            int raise = Math.min(this.table.getRaiseTo(), this.money) - this.bet;
            options += "\n" + ResourceLoader.getFormattedString(this.raiseGoesAllIn() ? 38 : 37, new String[]{"" + raise});
        }

        String money = ResourceLoader.getFormattedString(100, new String[]{"" + (this.money - this.bet)});
        this.popup = new DialogPanel(this.table.slot, this.name, options, money, 2, this.table.getPot());
        this.phase = CHOOSING;
    }

    // True once the turn is over.
    private boolean poll() {
        if (this.phase == EDITING) {
            // A word turn ends once editor.isDone() is true; a letter-change turn ends once
            // editor.isEditing() is true.
            if (this.turn == 2 ? !this.editor.isDone() : !this.editor.isEditing()) {
                return false;
            }
        } else if (this.popup != null && this.popup.isOpen()) {
            return false;
        } else if (this.phase == PASSING) {
            this.startTurn();
            return false;
        } else if (this.phase == CHOOSING) {
            int choice = this.popup.selected;
            // The phase leaves CHOOSING before the move is made, so the next poll ends the turn
            // unless a panel is open by then.
            this.phase = BETTING;
            if (choice == 0) {
                this.fold();
            } else if (choice == 1) {
                this.call();
            } else {
                this.raise();
            }

            return false;
        }

        this.phase = IDLE;
        this.busy = false;
        // With several humans the letters hide again until this player's next hand-over.
        this.shown = !this.several;
        return true;
    }

    public final void notifyPopup(int key) {
        super.notifyPopup(key);
        this.editor.handleKey(key);
    }

    public final void draw(Graphics graphics) {
        if (this.isShowing()) {
            this.editor.paint(graphics);
            BitmapFont font = Ui.getFont(2);
            String money = ResourceLoader.getFormattedString(100, new String[]{"" + (this.money - this.bet)});
            // Right-aligned 2 pixels in from the screen edge, one font line plus 2 pixels above
            // the editor's top.
            font.drawString(graphics, this.several ? this.name + "  " + money : money, GameMIDlet.screenWidth - 2, TextEntryEditor.getTop() - font.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
