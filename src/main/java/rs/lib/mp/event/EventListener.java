/*
 * A single-method interface, so both Java and Kotlin lambdas can implement it.
 */
package rs.lib.mp.event;

/**
 * Receiver of an {@link EventDispatcher}'s events. A Java interface, so that Kotlin
 * implementations may declare the parameter as nullable or not.
 */
public interface EventListener<T> {
    void onEvent(T value);
}
