/*
 * Stand-in for the JSR 184 (M3G) Light, which no registry serves: it keeps its position, mode,
 * intensity and colour.
 */
package javax.microedition.m3g;

public class Light {
    public static final int AMBIENT = 128;

    private final float[] translation = new float[3];
    private int mode;
    private float intensity = 1.0f;
    private int color = 0xFFFFFF;

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
