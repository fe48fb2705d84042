/*
 * Launches the game, waits from the splash screens to the logo (50), then checks that the fire key
 * opens the title menu (51) with its background and menu strip painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLeadToLogoAndAKeyOpensTheTitleMenu() throws Exception {
        GameDriver game = GameDriver.launch();
        // launch returns as soon as the canvas exists, so either splash state is accepted.
        assertTrue(game.canvas.screenState == -888 || game.canvas.screenState == -444);
        game.waitFor(() -> game.canvas.screenState == 50);
        game.key(GameDriver.FIRE);
        game.waitFor(() -> game.canvas.screenState == 51);
        // A few painted frames let the title's picture reach the emulator's frame before pixels
        // are read.
        game.frames(3);
        // the world's background (/jiemian.png) at 0,0 and the menu strip (/menuindex.png) over it
        assertEquals(0x83D35D, game.pixel(2, 2));
        assertEquals(0x785028, game.pixel(120, 95));
    }
}
