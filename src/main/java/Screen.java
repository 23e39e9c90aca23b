/*
 * A scene's callbacks: setup, entry, timed ticks, painting, and queued key and command input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void update();

    void enter();

    void tick(int frameTime, int totalTime);

    void paint(Graphics graphics, boolean loading);

    void onKey(int keyCode, int gameAction);

    void onCommand(Command command);
}
