public final class Factory {
    public static final GameCanvas newQuery() {
        return new GameCanvas();
    }

    public static final MidiPlayer newFormat() {
        return new MidiPlayer();
    }
}
