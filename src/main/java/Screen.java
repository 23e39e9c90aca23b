import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void show();

    void hide();

    void onPress(int frameTime, int totalTime);

    void paint(Graphics graphics, boolean loading);

    void onDrag(int keyCode, int gameAction);

    void onCommand(Command command);
}
