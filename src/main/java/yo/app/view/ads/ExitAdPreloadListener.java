/*
 * A listener run on each preload tick that starts one native ad load. It does nothing when the
 * controller is finishing or the owner is already loaded or loading.
 */
package yo.app.view.ads;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * On the exit-ad preload timer's tick, starts loading the native ad unless one is loaded or
 * loading already.
 */
public class ExitAdPreloadListener implements EventListener<Event> {
    private final NativeSplashAdOwner owner;
    private final ExitAdController controller;

    public ExitAdPreloadListener(NativeSplashAdOwner owner, ExitAdController controller) {
        this.owner = owner;
        this.controller = controller;
    }

    @Override
    public void onEvent(Event e) {
        // These three checks keep ticks from starting a second load at the same time, or a load
        // during exit.
        if (controller.isFinishing() || owner.isLoaded() || owner.isLoading()) return;
        owner.load();
    }
}
