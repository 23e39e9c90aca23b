// Deals letters to every player still in the hand: 3 face down, 2 face up, 1 shared.
final class DispatchAction implements Updatable {
    private int count;
    private char kind;

    public DispatchAction(int count, char kind) {
        this.count = count;
        this.kind = kind;
    }

    public final void update() {
        Level2 table = Whe.getTable();

        // Folded players get no letters.
        for (int index = 0; index < table.activeItems.length; ++index) {
            if (!table.activeItems[index].folded) {
                table.activeItems[index].addCounter(this.count, this.kind);
            }
        }

        // Kind 1 letters are shared, so the table's progress counts them once, not once per
        // player.
        if (this.kind == 1) {
            table.addProgress(this.count);
        }
    }

    public final boolean isDone() {
        return true;
    }
}
