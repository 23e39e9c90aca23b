// A letter tile of a computer player; enabled means lit.
final class TextItem extends ChainedHandler {
    public char letter;
    public char kind;
    public int offsetX;

    public TextItem(char letter, char kind) {
        this.letter = letter;
        this.kind = kind;
        this.enabled = false;
    }
}
