package yo.app;

import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The main screen's GL side as its app object sees it: the screen, with the wait screen shown
 * over the landscape during launch.
 */
public class AppGlController {
    public final Screen screen = new Screen();

    public static class Screen {
        private final WaitScreen waitScreen = new WaitScreen();

        public WaitScreen getWaitScreen() {
            return waitScreen;
        }
    }
}
