import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HXDL extends MIDlet implements Runnable {
    private boolean initialized = false;
    private BattleCanvas gameCanvas;
    private Thread gameThread;
    public int screenWidth = 240;
    public int screenHeight = 320;

    public HXDL() {
        if (!this.initialized) {
            this.initialized = true;
            this.gameCanvas = new BattleCanvas(this);
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            try {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            } catch (IllegalArgumentException e) {
            }

        }
    }

    public void startApp() {

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    /**
     * Game loop: repaints every delay milliseconds while hidden is false. Any exception ends the
     * loop and the thread without a message.
     */
    public void run() {
        System.out.println(this.gameCanvas.screenState);

        try {
            while(true) {
                // While hidden is true this loop is skipped, and the thread only polls every 100
                // ms with no repaint or music check.
                while(!this.gameCanvas.hidden) {
                    // Two timed states, each held for two seconds, before state 17
                    if (this.gameCanvas.screenState == this.gameCanvas.splashFirst) {
                        Thread.sleep(2000L);
                        this.gameCanvas.screenState = this.gameCanvas.splashSecond;
                    } else if (this.gameCanvas.screenState == this.gameCanvas.splashSecond) {
                        this.gameCanvas.screenState = 17;
                        // The reference is dropped before System.gc() so the image can be
                        // reclaimed during the following two-second wait.
                        this.gameCanvas.splashImage = null;
                        System.gc();
                        Thread.sleep(2000L);
                    }

                    if (this.gameCanvas.exitRequested) {
                        // MIDP does not call destroyApp on notifyDestroyed, so cleanup is invoked
                        // first.
                        this.destroyApp(false);
                        this.notifyDestroyed();
                        return;
                    }

                    this.gameCanvas.repaint(0, 0, this.screenWidth, this.screenHeight);
                    Thread.sleep(this.gameCanvas.delay);
                    this.gameCanvas.ensureMusicPlaying();
                }

                Thread.sleep(100L);
            }
        } catch (Exception e) {
        }
    }
}
