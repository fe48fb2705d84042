/*
 * Stand-in for the JSR 184 (M3G) Sprite3D, which no registry serves: it keeps its appearance, image
 * and crop rectangle.
 */
package javax.microedition.m3g;

public class Sprite3D {
    private final boolean scaled;
    private final Appearance appearance;
    private Image2D image;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }
}
