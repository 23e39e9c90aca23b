// A step of the hand that goes round the players in it one at a time.
abstract class SequenceTask implements Updatable {
    private int index;
    private boolean started;

    public void update() {
        this.index = 0;
        this.started = false;
    }

    public final boolean isDone() {
        Unit[] units = Whe.getTable().activeItems;

        while (this.index < units.length) {
            if (!this.started) {
                this.execute(units[this.index]);
                this.started = true;
            }

            if (!this.checkStep(units[this.index])) {
                return false;
            }

            ++this.index;
            this.started = false;
        }

        return true;
    }

    public abstract void execute(Unit unit);

    public abstract boolean checkStep(Unit unit);
}
