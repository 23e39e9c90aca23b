// Draw: each player in turn changes letters.
final class StepController extends SequenceTask {
    public final void execute(Unit unit) {
        if (!unit.folded && !Whe.getTable().isLastOne()) {
            unit.onExit();
        }
    }

    public final boolean checkStep(Unit unit) {
        // Folded players, and a hand down to one player, end the wait at once.
        return unit.folded || Whe.getTable().isLastOne() || unit.canAct();
    }
}
