/**
 * Work that is updated repeatedly until isDone reports completion.
 */
public interface Updatable {
    void update();

    boolean isDone();
}
