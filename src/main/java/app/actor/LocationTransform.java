package app.actor;

/**
 * Maps an actor's world position to a location of its own (for actors that move along a path).
 * Actor does not support one yet: setting one makes its world setters fail.
 */
public interface LocationTransform {
}
