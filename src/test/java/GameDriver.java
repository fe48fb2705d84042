import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts HXDL in MicroEmulator in-process, the way org.microemu.app.Headless does, and drives the
 * running canvas through the emulator's own key and pointer path.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    private static BattleCanvas previous;
    private static EventDispatcher previousDispatcher;
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    final BattleCanvas canvas;

    private GameDriver() throws Exception {
        if (previous != null) {
            // The earlier game's loop idles and its event thread stops, which would otherwise go on
            // painting into the next game's display; it is not destroyed, which starts the launcher.
            previous.hidden = true;
            previousDispatcher.cancel();
        }
        EventDispatcher.maxFps = 50;
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        for (String p : "--resizableDevice 240 320 --rms memory --appclassloader system HXDL".split(" ")) {
            params.add(p);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(() -> BattleCanvas.instance != null && BattleCanvas.instance != previous);
        canvas = BattleCanvas.instance;
        previous = canvas;
        Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        dispatcher.setAccessible(true);
        previousDispatcher = (EventDispatcher) dispatcher.get(display().getDisplay());
    }

    /** A new game, as soon as its canvas exists. */
    static GameDriver launch() throws Exception {
        return new GameDriver();
    }

    /** A new game, waited on until the logo screen (50) shows. */
    static GameDriver start() throws Exception {
        GameDriver game = launch();
        game.waitFor(() -> game.canvas.screenState == 50);
        return game;
    }

    /** A new game taken from the logo screen to the title menu (51). */
    static GameDriver title() throws Exception {
        GameDriver game = start();
        game.key(FIRE);
        game.waitFor(() -> game.canvas.screenState == 51 && game.get("scene") != null);
        return game;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key pressed and released, then one more painted frame so the game has seen it. The frame
     * waited on first lets a paint that a waitFor saw halfway queue its next paint ahead of the key.
     */
    void key(int keyCode) throws Exception {
        frames(1);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        frames(2);
    }

    void keys(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    void tap(int x, int y) throws Exception {
        frames(1);
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(2);
    }

    void drag(int x, int y) throws Exception {
        display().pointerDragged(x, y);
        frames(2);
    }

    /** Waits until the emulator has painted the canvas n more times. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final Object seen = new Object();
            synchronized (seen) {
                display().getDisplay().callSerially(() -> {
                    synchronized (seen) {
                        seen.notify();
                    }
                });
                display().repaint();
                seen.wait(5000);
            }
        }
    }

    /** The emulator's whole frame, 240x320, read on the event thread between two paints. */
    int[] frame() throws Exception {
        int[] rgb = new int[240 * 320];
        CountDownLatch read = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            displayComponent.getDisplayImage().getRGB(rgb, 0, 240, 0, 0, 240, 320);
            read.countDown();
        });
        read.await(5, TimeUnit.SECONDS);
        return rgb;
    }

    /** The colour at x, y of the emulator's frame. */
    int pixel(int x, int y) throws Exception {
        return frame()[y * 240 + x] & 0xFFFFFF;
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + canvasScreen() + ", state " + get("state"));
            }
            Thread.sleep(20);
        }
    }

    private int canvasScreen() {
        return BattleCanvas.instance == null ? 0 : BattleCanvas.instance.screenState;
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : BattleCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
