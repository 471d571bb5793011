/*
 * Adapts a built SDK AdLoader to the app's LoadableAd interface, forwarding load requests and the
 * loader's own loading state.
 */
package yo.host.ads;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import app.ads.AdWrapper;
import app.ads.LoadableAd;
import kotlin.jvm.internal.Intrinsics;

public final class AdLoaderWrapper implements LoadableAd {
    private final AdLoader adLoader;

    public AdLoaderWrapper(AdLoader adLoader) {
        Intrinsics.checkNotNullParameter(adLoader, "native");
        this.adLoader = adLoader;
    }

    @Override
    public void setListener(AdWrapper request) {
        Intrinsics.checkNotNullParameter(request, "request");
        this.adLoader.loadAd((AdRequest) request.getAd());
    }

    @Override
    public boolean isLoading() {
        return this.adLoader.isLoading();
    }
}
