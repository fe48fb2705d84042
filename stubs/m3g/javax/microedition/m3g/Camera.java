/*
 * Stand-in for the JSR 184 (M3G) Camera, which no registry serves: it only keeps the perspective
 * it is given.
 */
package javax.microedition.m3g;

public class Camera {
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
