/*
 * Stand-in for the JSR 184 (M3G) Image2D, which no registry serves: it wraps the LCDUI image it
 * is made from.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Image image;

    public Image2D(int format, Image image) {
        this.format = format;
        this.image = image;
    }

    Image getImage() {
        return image;
    }
}
