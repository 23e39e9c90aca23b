/**
 * Creates new instances of the game canvas and the MIDI sound player.
 */
public final class Factory {
    public static final GameCanvas newCanvas() {
        return new GameCanvas();
    }

    public static final MidiPlayer newSoundPlayer() {
        return new MidiPlayer();
    }
}
