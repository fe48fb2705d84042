/*
 * Stand-in for the JSR 184 (M3G) CompositingMode, which no registry serves: it keeps the blending
 * and alpha-write settings it is given.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    private int blending;
    private boolean alphaWriteEnable = true;

    public void setBlending(int blending) {
        this.blending = blending;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnable = enable;
    }
}
