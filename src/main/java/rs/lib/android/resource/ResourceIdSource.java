package rs.lib.android.resource;

import android.content.Context;

import java.io.InputStream;

/**
 * A raw Android resource as a byte source; the id is asked for only when the stream is opened.
 */
public abstract class ResourceIdSource {
    private final Context context;

    public ResourceIdSource(Context context) {
        this.context = context;
    }

    public abstract int getResId();

    public InputStream openStream() {
        return context.getResources().openRawResource(getResId());
    }
}
