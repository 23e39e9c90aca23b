/*
 * Keeps at most one MIDI player: each play closes the previous one before it starts, and turning
 * sound off closes it too. A player that cannot be made or started is closed and dropped, so a
 * failed sound leaves silence.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private boolean enabled;
    private Player player;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.stopAll();
        }
    }

    // Plays a sound resource; loops is the number of times it plays, -1 for ever.
    public final void play(int resourceId, int loops) {
        if (this.enabled) {
            this.stopAll();
            try {
                this.player = Manager.createPlayer(ResourceLoader.openStream(resourceId), "audio/midi");
                this.player.setLoopCount(loops);
                this.player.start();
            } catch (Exception e) {
                this.stopAll();
            }
        }
    }

    public final void stopAll() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void pause() {
        try {
            if (this.player != null) {
                // Stopping keeps the player open so it can resume; any error is ignored.
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }
}
