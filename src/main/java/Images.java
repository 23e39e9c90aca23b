/*
 * Loads the table's pictures, resources 4 to 13, into static fields that callers read directly.
 * Each field is null until load has run.
 */
import javax.microedition.lcdui.Image;

// The table's pictures: header, one background per game and the soft key icons.
public final class Images {
    public static Image headerImage;
    public static Image backgroundA;
    public static Image backgroundB;
    public static Image backgroundC;
    public static Image backIcon;
    public static Image callIcon;
    public static Image raiseIcon;
    public static Image foldIcon;
    public static Image allInIcon;
    public static Image helpIcon;

    /**
     * Each call assigns every field again from the resource loader.
     */
    public static final void load() {
        headerImage = ResourceLoader.loadImage(4);
        backgroundA = ResourceLoader.loadImage(5);
        backgroundB = ResourceLoader.loadImage(6);
        backgroundC = ResourceLoader.loadImage(7);
        backIcon = ResourceLoader.loadImage(8);
        callIcon = ResourceLoader.loadImage(9);
        raiseIcon = ResourceLoader.loadImage(10);
        foldIcon = ResourceLoader.loadImage(11);
        allInIcon = ResourceLoader.loadImage(12);
        helpIcon = ResourceLoader.loadImage(13);
    }
}
