/**
 * Copies the boolean fixed at construction onto any given handler's enabled field, always
 * returning true.
 */
public final class BooleanFlagSetter implements Acceptor {
	private boolean enabled;
	
	public BooleanFlagSetter(boolean value) {
		this.enabled = value;
	}
	
	public final boolean accept(ChainedHandler handler, int index) {
		handler.enabled = this.enabled;
		return true;
	}
}
