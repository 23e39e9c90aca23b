/*
 * Gives the game a full-screen canvas. Paint, key and command events go to the game object set by
 * setGame and are dropped until it is set. setActive(true) looks up the display through that game,
 * so setGame must come first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener {
    private GameMIDlet game;

    public GameCanvas() {
        this.setCommandListener(this);
    }

    public final void setGame(GameMIDlet game) {
        this.game = game;
    }

    /**
     * Passing false changes nothing.
     */
    public final void setActive(boolean active) {
        if (active) {
            Display.getDisplay(this.game).setCurrent(this);
        }
    }

    /**
     * Painting goes wholly to the game; the canvas draws nothing of its own.
     */
    protected final void paint(Graphics graphics) {
        if (this.game != null) {
            this.game.paintGame(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.game != null) {
            this.game.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.game != null) {
            this.game.keyReleased(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (this.game != null) {
            this.game.keyRepeated(keyCode);
        }
    }

    /**
     * Each command goes to the game, whichever displayable sent it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.game != null) {
            this.game.handleCommand(command);
        }
    }

    /**
     * Commands are added to those already there; removeSoftKey takes one off again.
     */
    public final void setSoftKey(Command first, Command second) {
        this.addCommand(first);
        if (second != null) {
            this.addCommand(second);
        }
    }

    public final void removeSoftKey(Command command) {
        this.removeCommand(command);
    }

    // There is no icon art: the command shows its label.
    public final void addCommand(Command command, Image icon) {
        this.addCommand(command);
    }
}
