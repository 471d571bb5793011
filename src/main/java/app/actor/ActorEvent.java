/*
 * An event whose type is given by the caller and which names the actor it concerns.
 */
package app.actor;

import rs.lib.mp.event.Event;

/**
 * An event about an actor (it exited, it was disposed).
 */
public class ActorEvent extends Event {
    public final Actor actor;

    public ActorEvent(String type, Actor actor) {
        super(type);
        this.actor = actor;
    }
}
