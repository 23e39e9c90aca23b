import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// There is no font art: a system font in one colour.
public final class BitmapFont {
    private final Font font;
    private final int color;

    public BitmapFont(int style, int size, int color) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
        this.color = color;
    }

    // Anchors without a horizontal or vertical part are taken as left and top.
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }

        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }

        graphics.setFont(this.font);
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, anchor);
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }
}
