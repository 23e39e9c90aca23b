// A betting round: each player still in it and not all in acts in turn, until the bets are even.
final class TurnSequencer implements Updatable {
    /**
     * Chooses the table's big bet rather than its small bet as the bet size that update opens the
     * round with.
     */
    private boolean bigBet;
    private int index;
    /**
     * Counts the actions finished this round. The round ends only once this reaches the number of
     * seats still able to act, so each of them acts at least once.
     */
    private int turns;
    private boolean waiting;

    public TurnSequencer(boolean bigBet) {
        this.bigBet = bigBet;
    }

    public final void update() {
        Level2 table = Whe.getTable();
        table.startRound(this.bigBet ? table.getBigBet() : table.getSmallBet());
        this.index = 0;
        this.turns = 0;
        this.waiting = false;
    }

    public final boolean isDone() {
        Level2 table = Whe.getTable();
        Unit[] units = table.activeItems;
        table.pollSolver();
        // A turn in progress is counted, and the next seat chosen, only on the poll where its unit
        // first reports ready.
        if (this.waiting) {
            if (!units[this.index].isReady()) {
                return false;
            }

            this.waiting = false;
            ++this.turns;
            this.index = (this.index + 1) % units.length;
        }

        while (!table.isLastOne()) {
            int able = 0;

            for (int other = 0; other < units.length; ++other) {
                if (!units[other].folded && !units[other].isAllIn()) {
                    ++able;
                }
            }

            // With three seats able to act, three calls end the round. A raise leaves the bets
            // uneven, so the others act again even though turns is already past three.
            if (this.turns >= able && table.isBalanced()) {
                return true;
            }

            Unit unit = units[this.index];
            if (!unit.folded && !unit.isAllIn()) {
                unit.onTurn();
                this.waiting = true;
                return false;
            }

            this.index = (this.index + 1) % units.length;
        }

        return true;
    }
}
