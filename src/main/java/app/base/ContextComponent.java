/*
 * Base for Component subclasses that hold the Context given at construction and each report an int
 * type through getType.
 */
package app.base;

import android.content.Context;

import rs.lib.mp.component.Component;

public abstract class ContextComponent extends Component {
    private final Context context;

    public ContextComponent(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public abstract int getType();
}
