/*
 * Keeps a queue of Acceptor objects that act on this object: the first one added becomes the
 * active handler, and later ones wait in a Vector. Each dispatch call promotes the oldest waiting
 * one when none is active, then drops the active one once its accept returns true.
 */
import java.util.Vector;

public abstract class ChainedHandler {
    public int posX;
    public int posY;
    public boolean enabled = true;
    protected Acceptor handler;
    protected Vector pending;

    public final boolean hasHandler() {
        if(this.handler == null && this.pending == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void addHandler(Acceptor acceptor) {
        if(this.handler == null) {
            this.handler = acceptor;
        } else {
            if(this.pending == null) {
                this.pending = new Vector();
            }

            this.pending.addElement(acceptor);
        }
    }

    public final void dispatch(int step) {
        if(this.handler == null && this.pending != null && this.pending.size() > 0) {
            this.handler = (Acceptor)this.pending.elementAt(0);
            this.pending.removeElementAt(0);
            if(this.pending.size() == 0) {
                this.pending = null;
            }
        }

        // A handler that returns false stays active and is called again on the next dispatch.
        if(this.handler != null && this.handler.accept(this, step)) {
            this.handler = null;
        }

    }

    public final void clear() {
        this.handler = null;
        this.pending = null;
    }
}
