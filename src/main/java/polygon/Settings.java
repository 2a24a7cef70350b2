/*
 * Holds the program's fixed version numbers and a shared HI repeat count, turns the version into
 * text through String.format, and builds square ImageViews from PNG resources found under /images
 * on the classpath.
 */
package polygon;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Program-wide settings: the version, the images in /images and how often HI messages are sent.
 */
public class Settings {

    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_BUILD = 0;

    public static int hiRepeaterCount = 3;

    public static String getVersion() {
        // The default format begins with a space, so " 1.0.0" can go straight after a title.
        return getVersion(" %d.%d.%d");
    }

    public static String getVersion(String format) {
        return String.format(format, VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD);
    }

    public static ImageView getImage(String name) {
        return getImage(name, 24);
    }

    /**
     * preserveRatio is left off, so the picture is stretched to size by size; the one-argument
     * form uses 24.
     */
    public static ImageView getImage(String name, double size) {
        ImageView view = new ImageView(new Image(Settings.class.getResourceAsStream("/images/" + name + ".png")));
        view.setFitWidth(size);
        view.setFitHeight(size);
        return view;
    }
}
