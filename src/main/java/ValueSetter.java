/**
 * Acceptor that sets a TextItem target's offsetX to the stored value and finishes in one call.
 */
public final class ValueSetter implements Acceptor {
    private int value;

    public ValueSetter(int value) {
        this.value = value;
    }

    public final boolean accept(ChainedHandler target, int i) {
        ((TextItem)target).offsetX = this.value;
        return true;
    }
}
