/*
 * Abstract base for an interstitial ad holder: subclasses implement load, show and dispose, and
 * share load and close signals plus disposing and ready flags.
 */
package yo.app.view.ads;

import rs.lib.mp.event.Signal;

public abstract class AdNetworkInterstitialOwner {
    public Signal onLoadFinish = new Signal<>();
    public Signal onClosed = new Signal<>();
    protected boolean myIsDisposing = false;
    protected boolean myIsReady = false;

    public abstract void dispose();

    public abstract void load();

    public abstract boolean isLoading();

    public abstract boolean isLoaded();

    public abstract void show();
}
