// Draw: each player in turn changes letters.
final class StepController extends SequenceTask {
    public final void execute(Unit unit) {
        if (!unit.active && !Whe.getTable().isLastOne()) {
            unit.onExit();
        }
    }

    public final boolean checkStep(Unit unit) {
        return unit.active || Whe.getTable().isLastOne() || unit.canAct();
    }
}
