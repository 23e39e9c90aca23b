/*
 * Keeps one seat's part of a hand: its money, what it has bet, its fold and win flags, its word
 * and score, its count of own letters, and the seat index that fixes where it is drawn. The stream
 * constructor reads exactly the fields save writes, in the same order, while hud and popup are
 * left out of the saved form. The betting helpers weigh the seat's bet and money against the
 * table's highest bet, start bet and bet size. Each bet action replaces the popup with one showing
 * what was put in, and subclasses supply turns, events and drawing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// A seat at the table: its money, its bets in limit style, its letters and its word.
abstract class Unit {
    protected Level2 table;
    public String name;
    public int money;
    /**
     * This is the total put in this hand, and raise, call and payAnte all cap it at money. lose
     * and win take the settled stake back out.
     */
    public int bet;
    public boolean folded;
    public boolean won;
    public int score;
    public String word = "";
    public int ownLetters;
    protected int seat;
    protected TextEffectGroup hud;
    protected DialogPanel popup;

    public Unit(Level2 table, String name, int money, int seat) {
        this.table = table;
        this.name = name;
        this.money = money;
        this.seat = seat;
    }

    /**
     * A loaded seat starts with hud and popup null.
     */
    public Unit(Level2 table, DataInputStream in) throws IOException {
        this.table = table;
        this.name = in.readUTF();
        this.money = in.readInt();
        this.bet = in.readInt();
        this.folded = in.readBoolean();
        this.won = in.readBoolean();
        this.score = in.readInt();
        this.word = in.readUTF();
        this.ownLetters = in.readInt();
        this.seat = in.readInt();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeUTF(this.name);
        out.writeInt(this.money);
        out.writeInt(this.bet);
        out.writeBoolean(this.folded);
        out.writeBoolean(this.won);
        out.writeInt(this.score);
        out.writeUTF(this.word);
        out.writeInt(this.ownLetters);
        out.writeInt(this.seat);
    }

    // A new hand.
    public abstract void update();

    // Rebuilds what is shown of the hand after a load.
    public abstract void onEnter();

    public abstract void onTurn();

    public abstract boolean isReady();

    public abstract void onExit();

    public abstract boolean canAct();

    public abstract void onEvent();

    public abstract boolean isDone();

    public abstract void draw(Graphics graphics);

    /**
     * Clears all the per-hand state and keeps name, money and seat.
     */
    protected final void initDefaults() {
        this.bet = 0;
        this.folded = false;
        this.won = false;
        this.score = 0;
        this.word = "";
        this.ownLetters = 0;
        this.popup = null;
    }

    /**
     * Unlike initDefaults, this keeps bet, score, word and the flags.
     */
    public void reset() {
        this.ownLetters = 0;
        this.popup = null;
    }

    public final boolean hasMoney() {
        return this.money > 0;
    }

    /**
     * This is also true for a seat with no money and no bet, since 0 >= 0.
     */
    public final boolean isAllIn() {
        return this.bet >= this.money;
    }

    public final void payAnte(int ante) {
        this.bet = Math.min(ante, this.money);
    }

    /**
     * For example, bet 10 and money 20 losing a stake of 10 leave bet 0 and money 10.
     */
    public final void lose(int stake) {
        this.bet -= stake;
        this.money -= stake;
    }

    /**
     * The money rises by share minus stake. For example, stake 20 and share 45 on money 20 give
     * money 45 and bet 0.
     */
    public final void win(int stake, int share) {
        this.bet -= stake;
        this.money += share - stake;
        this.won = true;
    }

    // Faces a bet it has not matched.
    public final boolean facesBet() {
        return this.bet < this.table.getHighestBet();
    }

    // Fewer than a bet and three raises this round.
    public final boolean belowCap() {
        // With startBet 1 and betSize 2 the cap is 9, reached by bets to 3, 5, 7 and 9.
        return this.table.getHighestBet() < this.table.startBet + 4 * this.table.betSize;
    }

    /**
     * The seat also needs more money than the highest bet, so a raise adds something beyond a
     * call.
     */
    public final boolean canRaise() {
        return this.belowCap() && this.money > this.table.getHighestBet();
    }

    // A raise would put all its money in.
    public final boolean raiseGoesAllIn() {
        return this.money <= this.table.getRaiseTo();
    }

    // Nobody has raised a bet this round yet.
    public final boolean noRaiseYet() {
        // With startBet 1 and betSize 2 this stays true while the highest bet is below 5, so at
        // most the opening bet of 3 has been made.
        return this.table.getHighestBet() < this.table.startBet + 2 * this.table.betSize;
    }

    // Can pay the whole call.
    public final boolean canPayCall() {
        return this.table.getHighestBet() <= this.money;
    }

    public final void raise() {
        int before = this.bet;
        this.bet = Math.min(this.table.getRaiseTo(), this.money);
        // Text 38 is used when the raise put all its money in, and 37 otherwise, with the amount
        // added this time.
        this.showBet(this.isAllIn() ? 38 : 37, this.bet - before);
    }

    public final void call() {
        int before = this.bet;
        this.bet = Math.min(this.table.getHighestBet(), this.money);
        // Text 35 is used when nothing was added, 38 when the call went all in, and 36 otherwise.
        this.showBet(this.bet == before ? 35 : (this.isAllIn() ? 38 : 36), this.bet - before);
    }

    public void fold() {
        this.folded = true;
        this.showBet(34, 0);
    }

    private void showBet(int text, int amount) {
        // Each bet action drops any earlier popup for a new panel on the table's slot and shows it
        // at once.
        this.showMessage(this.name, ResourceLoader.getFormattedString(text, new String[]{"" + amount}), 0);
        this.popup.show();
    }

    public final void showMessage(String title, String text, int type) {
        this.popup = new DialogPanel(this.table.slot, title, text, null, type, 0);
    }

    public void addCounter(int count, char kind) {
        // Letters of kind 1 are not counted among the seat's own.
        if (kind != 1) {
            this.ownLetters += count;
        }
    }

    public final void setWord(String word, int value) {
        this.word = word;
        this.score = value;
    }

    // A word this player could make; the computer players choose among them.
    public void setPriorityMessage(int priority, String word, int value) {
    }

    public void notifyPopup(int key) {
        if (this.popup != null) {
            this.popup.handleKey(key);
        }
    }

    public void updatePopup(int elapsed) {
        if (this.popup != null) {
            this.popup.tick(elapsed);
        }
    }

    public final void drawPopup(Graphics graphics) {
        if (this.popup != null) {
            this.popup.draw(graphics);
        }
    }

    // The seat's place: three seats down the left side, three down the right.
    public final int getX() {
        // Seats 0 to 2 sit at the left edge, and seats 3 to 5 at the right edge, 2 pixels in from
        // it.
        return this.seat % 6 < 3 ? 2 : GameMIDlet.screenWidth - 2;
    }

    public final int getY() {
        // seat % 3 picks the row, so seat 4 gets row 1, 2 pixels plus one key height and one line
        // of font 2 from the top.
        return 2 + this.seat % 3 * (Ui.getKeyHeight() + Ui.getFont(2).getHeight());
    }

    public final int getAnchor() {
        return this.seat % 6 < 3 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
    }
}
