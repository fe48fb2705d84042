/*
 * Stand-in for the JSR 184 (M3G) renderer, which no registry serves: only the members the game
 * calls. render does the plain 2D part of a real render on the bound Graphics: it clears the
 * target and draws the world's Background image at 0,0. Nothing 3D is drawn.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        target.setColor(0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        Background background = world.getBackground();
        if (background != null && background.getImage() != null) {
            target.drawImage(background.getImage().getImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
