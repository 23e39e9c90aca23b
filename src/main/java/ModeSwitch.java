/**
 * A sequence step that runs onEvent on Level units when kind is 1, or on CountdownItem units when
 * kind is 2, then polls their isDone until it returns true. update first waits for the table's
 * solver and, for kind 2, starts the tile fall on every CountdownItem. Folded units, units that do
 * not match, and any unit once isLastOne holds are skipped and count as done.
 */
public final class ModeSwitch extends SequenceTask {
    private char kind;

    public ModeSwitch(char kind) {
        this.kind = kind;
    }

    public final void update() {
        super.update();
        Level2 level = Whe.getTable();
        level.waitSolver();
        if(this.kind == 2) {
            for(int i = 0; i < level.activeItems.length; ++i) {
                if(level.activeItems[i] instanceof CountdownItem) {
                    ((CountdownItem)level.activeItems[i]).dropUnusedTiles();
                }
            }
        }

    }

    public final void execute(Unit unit) {
        if(!Whe.getTable().isLastOne()) {
            if(unit.folded) {
                return;
            }

            if(this.matches(unit)) {
                unit.onEvent();
                return;
            }
        }

    }

    public final boolean checkStep(Unit unit) {
        if(!Whe.getTable().isLastOne()) {
            if(unit.folded) {
                return true;
            } else if(this.matches(unit)) {
                return unit.isDone();
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean matches(Unit unit) {
        return this.kind == 1 && unit instanceof Level || this.kind == 2 && unit instanceof CountdownItem;
    }
}
