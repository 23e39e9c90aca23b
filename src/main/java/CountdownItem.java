/*
 * Runs a seat that plays words and bets automatically. The seat's rating sets a target score, and
 * it keeps whichever offered word scores closest to that target. Its betting choice comes from a
 * strength value computed in update. A TextEffectGroup hud shows its letters: onEnter or update
 * creates it, the reveal, shake, fall and completion steps are polled through canAct, isReady and
 * isDone, and reset discards it. The stream constructor must read fields in the same order that
 * save writes them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class CountdownItem extends Unit {
    /**
     * Rating chosen from the skill id; it supplies the target score, span, message weight and the
     * fold and raise tests.
     */
    private Rating mode;
    /**
     * Percentage set in update and passed to the rating's fold and raise tests.
     */
    private int strength = 0;
    private int target;
    /**
     * True only after the completion animation ends while the seat has not folded.
     */
    private boolean finished;
    // Cached width of the label font's sample text, computed on first draw
    private static int labelWidth;

    public CountdownItem(Level2 table, String name, int money, int seat, int skill) {
        super(table, name, money, seat);
        this.mode = Rating.fromId(skill);
    }

    /**
     * Reads the rating index, strength, finished and target in exactly the order save writes them.
     */
    public CountdownItem(Level2 level, DataInputStream in) throws IOException {
        super(level, in);
        this.mode = Rating.getByIndex(in.readInt());
        this.strength = in.readInt();
        this.finished = in.readBoolean();
        this.target = in.readInt();
    }

    public final void onEnter() {
        this.hud = new TextEffectGroup(this);

        for(int i = 0; i < this.ownLetters; ++i) {
            this.hud.addChar(this.table.findLetter(this, i), this.table.findValue(this, i));
        }

    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(this.mode.indexOf());
        out.writeInt(this.strength);
        out.writeBoolean(this.finished);
        out.writeInt(this.target);
    }

    /**
     * Example: scoreValue 10 and span 5 give strength 100*(10-5)/5 = 100. In slot 2 the target
     * becomes 8, clamped to at least 1, and the span becomes 3, giving 100*5/3 = 166 after integer
     * division.
     */
    public final void update() {
        super.initDefaults();
        this.hud = new TextEffectGroup(this);
        this.target = this.mode.scoreValue();
        int span = this.mode.span;
        if(this.table.slot == 2) {
            this.target -= 2;
            this.target = this.target < 1 ? 1 : this.target;
            span -= 2;
        }

        this.strength = 100 * (this.target - span) / span;
    }

    public final void addCounter(int index, char kind) {
        // Records the count before the superclass adds letters, so only the newly added ones go to
        // the hud; kind 1 adds none.
        int before = this.ownLetters;
        super.addCounter(index, kind);
        if(kind != 1) {
            for(index = before; index < this.ownLetters; ++index) {
                this.hud.addChar(this.table.findLetter(this, index), kind);
            }
        }

    }

    public final void onExit() {
        this.hud.setAllVisible();
        // startShake's result picks one of six message ids, so it must be between 0 and 5.
        int result = this.hud.startShake();
        int[] messageIds = new int[]{78, 79, 80, 81, 82, 83};
        this.showMessage(ResourceLoader.getString(77), ResourceLoader.getString(messageIds[result]), 0);
        this.popup.show();
    }

    /**
     * Returns true once the hud finishes, dropping the popup and hiding the letters.
     */
    public final boolean canAct() {
        if(this.hud.isFinished()) {
            this.popup = null;
            this.hud.hideAll();
            return true;
        } else {
            return false;
        }
    }

    public final void onTurn() {
        this.hud.setAllVisible();
        this.decideBet();
    }

    public final boolean isReady() {
        if(!this.popup.isOpen()) {
            this.hud.hideAll();
            return true;
        } else {
            return false;
        }
    }

    public final void dropUnusedTiles() {
        this.hud.startFall();
    }

    public final void onEvent() {
        this.hud.buildLetters();
        Whe.playSoundEffect(-2147483631);
    }

    public final boolean isDone() {
        if(this.hud.completeAnimation()) {
            this.finished = !this.folded;
            return true;
        } else {
            return false;
        }
    }

    public final void reset() {
        super.reset();
        this.hud = null;
        this.finished = false;
    }

    /**
     * A message below the rating's weight is not passed upward, but it can still become the word
     * while the score is 0.
     */
    public final void setPriorityMessage(int priority, String text, int value) {
        if(priority >= this.mode.weight) {
            super.setPriorityMessage(priority, text, value);
        }

        if(this.score == 0) {
            this.setWord(text, value);
        } else {
            if(priority >= this.mode.weight) {
                int currentDistance = Math.abs(this.target - this.score);
                int newDistance;
                // Example: with target 7 and score 5 the distance is 2; a value of 8 has distance
                // 1 and replaces the word, and on a tie the longer text wins.
                if((newDistance = Math.abs(this.target - value)) < currentDistance) {
                    this.setWord(text, value);
                } else if(newDistance == currentDistance && this.word.length() < text.length()) {
                    this.setWord(text, value);
                    return;
                }
            }

        }
    }

    /**
     * Folding is considered only when facing a bet. Raising is tried next, then calling, and the
     * seat folds when it cannot pay.
     */
    private void decideBet() {
        if(this.facesBet() && this.mode.folds(this.strength, this.belowCap())) {
            this.fold();
        } else if(this.canRaise() && this.mode.raises(this.strength, this.raiseGoesAllIn(), this.noRaiseYet())) {
            this.raise();
        } else if(this.canPayCall()) {
            this.call();
        } else {
            this.fold();
        }
    }

    public final void fold() {
        super.fold();
        this.hud.stopAnimation();
    }

    public final void notifyPopup(int event) {
        super.notifyPopup(event);
        // Event 12 skips a running hud animation; the null check covers the time before the hud
        // exists and after reset.
        if(this.hud != null && this.hud.animating && event == 12) {
            this.hud.skipAnimation();
        }

    }

    private static void initFont() {
        // Measured once from formatted string 100 with "10", plus 4 pixels; zero means it has not
        // been measured yet.
        labelWidth = Ui.getFont(2).stringWidth(ResourceLoader.getFormattedString(100, new String[]{"10"})) + 4;
    }

    public final void draw(Graphics graphics) {
        if(labelWidth == 0) {
            initFont();
        }

        if(this.hud != null) {
            this.hud.draw(graphics);
        }

        int x = this.getX();
        int y = this.getY();
        // Shows the money not yet committed; for example money 500 and bet 120 draw "$380".
        int amount = this.money - this.bet;
        BitmapFont font = Ui.getFont(2);
        int baseline = y + Ui.getKeyHeight() - font.getHeight() / 3;
        font.drawString(graphics, "$" + amount, x, baseline, this.getAnchor());
    }

    public final void updatePopup(int value) {
        super.updatePopup(value);
        if(this.hud != null) {
            this.hud.update(value);
        }

    }
}
