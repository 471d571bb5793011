/*
 * Holds the two billing product-type strings as constants, "inapp" for one-time products and
 * "subs" for subscriptions; the Companion carries no state.
 */
package app.billing;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BillingTypes {
    public static final Companion Companion = new Companion(null);
    public static final String INAPP_TYPE = "inapp";
    public static final String SUBS_TYPE = "subs";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
