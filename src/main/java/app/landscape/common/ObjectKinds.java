/*
 * Holds one constant shared by landscape parts, such as the distance that the summer decor is
 * given.
 */
package app.landscape.common;

/** Values shared by the objects of the app's drawn landscapes. */
public final class ObjectKinds {
    /** Distance (m) of an object standing in the landscape's middle ground. */
    public static final float DEFAULT_DISTANCE = 500f;

    private ObjectKinds() {
    }
}
