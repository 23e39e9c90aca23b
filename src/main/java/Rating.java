// A computer player's skill: the word score it aims at, the words it notices and how boldly it bets.
final class Rating {
    private static final Rating[] RATINGS = new Rating[]{
        new Rating(0, 6, 70, 10, 60),
        new Rating(1, 7, 55, 0, 50),
        new Rating(2, 8, 40, -10, 40),
        new Rating(3, 9, 25, -20, 30),
        new Rating(4, 10, 10, -30, 20)
    };
    private int index;
    public int span;
    public int weight;
    private int foldLine;
    private int raiseLine;

    private Rating(int index, int span, int weight, int foldLine, int raiseLine) {
        this.index = index;
        this.span = span;
        this.weight = weight;
        this.foldLine = foldLine;
        this.raiseLine = raiseLine;
    }

    // Skill 0, 1 or 2: one of the three ratings from that one up.
    public static final Rating fromId(int skill) {
        // Skill must be 0 to 2 so that skill plus 2 stays within the five ratings.
        return RATINGS[skill + Whe.randomInt(3)];
    }

    public static final Rating getByIndex(int index) {
        return RATINGS[index];
    }

    public final int indexOf() {
        return this.index;
    }

    // The word score aimed at this hand: from half the span to twice it.
    public final int scoreValue() {
        // Span 6 gives 3 plus 0 to 9, so 3 to 12.
        return this.span / 2 + Whe.randomInt(this.span * 3 / 2 + 1);
    }

    // Folds against a bet? More readily once the betting is capped.
    public final boolean folds(int strength, boolean belowCap) {
        // At the cap the fold line rises by 25.
        return strength + Whe.randomInt(50) < this.foldLine + (belowCap ? 0 : 25);
    }

    // Raises? Less readily when it puts all its money in or re-raises.
    public final boolean raises(int strength, boolean allIn, boolean unraised) {
        return strength - Whe.randomInt(50) > this.raiseLine + (allIn ? 40 : 0) + (unraised ? 0 : 20);
    }
}
