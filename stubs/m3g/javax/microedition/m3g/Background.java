/*
 * Stand-in for the JSR 184 (M3G) Background, which no registry serves: it keeps the image that
 * the stand-in Graphics3D draws at 0,0, and the image modes it is given.
 */
package javax.microedition.m3g;

public class Background {
    public static final int BORDER = 32;

    private Image2D image;
    private int modeX = BORDER;
    private int modeY = BORDER;

    public void setImage(Image2D image) {
        this.image = image;
    }

    Image2D getImage() {
        return image;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }
}
