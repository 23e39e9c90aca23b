/*
 * Tiles are TextItems in seat order, each with its own queue of handlers that set its lit flag or
 * its offset. Each step runs one handler of every tile that has one, and animating stays true
 * while any tile has handlers left. update turns elapsed time into steps of STEP units, and
 * skipAnimation runs them all at once. startShake, startFall and buildLetters each rework the
 * tiles against the player's word at a stage of the hand, and draw lays them out from the seat's
 * anchor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A computer player's tiles at its seat, lit while it acts, and their animations:
// chains of flag and offset setters, one step of each tile's chain at a time.
final class TextEffectGroup {
    private static final int STEP = 60;
    private Unit unit;
    private Vector items = new Vector();
    public boolean animating;
    /**
     * Time not yet spent on a step, less than STEP after each update.
     */
    private int clock;

    public TextEffectGroup(Unit unit) {
        this.unit = unit;
    }

    private TextItem item(int index) {
        return (TextItem)this.items.elementAt(index);
    }

    public final void addChar(char letter, char kind) {
        this.items.addElement(new TextItem(letter, kind));
    }

    public final void setAllVisible() {
        this.light(true);
    }

    public final void hideAll() {
        this.light(false);
    }

    private void light(boolean lit) {
        for (int index = 0; index < this.items.size(); ++index) {
            this.item(index).enabled = lit;
        }
    }

    // Marks the tiles that the player's word uses.
    private boolean[] wordTiles() {
        boolean[] used = new boolean[this.items.size()];
        String word = this.unit.word;

        for (int position = 0; position < word.length(); ++position) {
            for (int index = 0; index < used.length; ++index) {
                // Each word letter takes the first unused tile of that letter, so tiles A, B, A
                // and the word AA mark tiles 0 and 2; letters with no tile mark nothing.
                if (!used[index] && this.item(index).letter == word.charAt(position)) {
                    used[index] = true;
                    break;
                }
            }
        }

        return used;
    }

    // Draw: shakes and replaces the tiles the word does not use; returns how many.
    public final int startShake() {
        boolean[] keep = this.wordTiles();
        int thrown = 0;

        for (int index = 0; index < keep.length; ++index) {
            if (!keep[index]) {
                TextItem tile = this.item(index);
                // The new letter is set at once; the handlers below only move the tile.
                tile.letter = this.unit.table.assignLetter(this.unit, index);
                for (int step = 0; step < 8; ++step) {
                    // Nine steps per tile: 2 and -2 in turn eight times, then 0 to leave it in
                    // place.
                    tile.addHandler(new ValueSetter(step % 2 == 0 ? 2 : -2));
                }

                tile.addHandler(new ValueSetter(0));
                ++thrown;
            }
        }

        this.animating = thrown > 0;
        return thrown;
    }

    public final boolean isFinished() {
        return !this.animating;
    }

    // The showdown begins: the tiles the word does not use fall away.
    public final void startFall() {
        boolean[] keep = this.wordTiles();

        // Removing from the back keeps the indexes of tiles not yet visited valid.
        for (int index = keep.length - 1; index >= 0; --index) {
            if (!keep[index]) {
                this.items.removeElementAt(index);
            }
        }

        this.light(false);
    }

    // Lays out the word face up, shared letters included, and lights it letter by letter.
    public final void buildLetters() {
        Vector tiles = new Vector();
        String word = this.unit.word;

        for (int position = 0; position < word.length(); ++position) {
            TextItem tile = null;

            // The loop stops at the first match, so a repeated letter takes a different tile each
            // time.
            for (int index = 0; index < this.items.size() && tile == null; ++index) {
                if (this.item(index).letter == word.charAt(position)) {
                    tile = this.item(index);
                    this.items.removeElementAt(index);
                }
            }

            // A letter no tile holds is a shared one and gets a new tile of kind 1.
            if (tile == null) {
                tile = new TextItem(word.charAt(position), (char)1);
            } else if (tile.kind == 3) {
                tile.kind = 2;
            }

            // The letter at position n stays dark for 3n steps and lights on step 3n + 1: the
            // third letter lights on step 7.
            for (int wait = 0; wait < position * 3; ++wait) {
                tile.addHandler(new BooleanFlagSetter(false));
            }

            tile.addHandler(new BooleanFlagSetter(true));
            tiles.addElement(tile);
        }

        // Tiles the word does not use are dropped here.
        this.items = tiles;
        this.animating = tiles.size() > 0;
    }

    public final boolean completeAnimation() {
        return this.isFinished();
    }

    // Folded: the letters are gone.
    public final void stopAnimation() {
        this.items.removeAllElements();
        this.animating = false;
    }

    public final void skipAnimation() {
        while (this.animating) {
            this.step();
        }
    }

    public final void update(int elapsed) {
        this.clock += elapsed;

        // The clock runs even when nothing moves; 130 units elapsed gives two steps with 10 left
        // over.
        while (this.clock >= STEP) {
            this.clock -= STEP;
            if (this.animating) {
                this.step();
            }
        }
    }

    private void step() {
        // Recomputed each step from the tiles that still have handlers.
        this.animating = false;

        for (int index = 0; index < this.items.size(); ++index) {
            TextItem tile = this.item(index);
            if (tile.hasHandler()) {
                tile.dispatch(index);
                this.animating |= tile.hasHandler();
            }
        }
    }

    public final void draw(Graphics graphics) {
        int x = this.unit.getX();
        int y = this.unit.getY();
        boolean right = (this.unit.getAnchor() & Graphics.RIGHT) != 0;
        int width = Ui.getKeyWidth(1) + 1;
        int count = this.items.size();

        for (int index = 0; index < count; ++index) {
            TextItem tile = this.item(index);
            // Right-anchored seats end the row at x: with 3 tiles, tile 0 starts three widths left
            // of x.
            int left = right ? x - (count - index) * width : x + index * width;
            // Kind 3 tiles pass 0 instead of their letter.
            Ui.drawKeyState(graphics, 1, tile.kind, tile.enabled, tile.kind == 3 ? 0 : tile.letter, left + tile.offsetX, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
