/*
 * Stand-in for the JSR 184 (M3G) Appearance, which no registry serves: it keeps its compositing
 * mode.
 */
package javax.microedition.m3g;

public class Appearance {
    private CompositingMode compositingMode;

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
