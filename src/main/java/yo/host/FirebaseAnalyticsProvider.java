/*
 * Supplies the FirebaseAnalytics instance for the context held by ContextHolder, as a Kotlin
 * no-argument function object shared through the single INSTANCE.
 */
package yo.host;

import com.google.firebase.analytics.FirebaseAnalytics;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.mp.ContextHolder;

final class FirebaseAnalyticsProvider extends Lambda<FirebaseAnalytics> implements Function0<FirebaseAnalytics> {
    public static final FirebaseAnalyticsProvider INSTANCE = new FirebaseAnalyticsProvider();

    @Override
    public final FirebaseAnalytics invoke() {
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(ContextHolder.getContext());
        return instance;
    }

    FirebaseAnalyticsProvider() {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }
}
