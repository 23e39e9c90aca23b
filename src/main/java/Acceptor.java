/**
 * A test on a ChainedHandler and its index that answers true or false.
 */
public interface Acceptor {
    boolean accept(ChainedHandler handler, int index);
}
