/*
 * Banner ad contract: set the unit id, size and listeners, expose the view, and forward pause,
 * resume and destroy calls.
 */
package app.ads;

import android.view.View;

public interface BannerAd {
    void setAdUnitId(String unitId);

    void setAdListener(AdListener2 listener);

    void setAdSize(AdSize2 size);

    void setAdSizeIndex(int index);

    void setLoadListener(AdWrapper loadListener);

    String getMediationAdapterClassName();

    View getView();

    void setVisibility(int visibility);

    void pause();

    void resume();

    void destroy();
}
