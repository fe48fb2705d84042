/*
 * Stand-in for the JSR 184 (M3G) World, which no registry serves: it holds the active camera, the
 * background and the children added to it, for the stand-in Graphics3D to render.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class World {
    private final Vector children = new Vector();
    private Camera activeCamera;
    private Background background;

    public void addChild(Object child) {
        children.addElement(child);
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Background getBackground() {
        return background;
    }
}
