/*
 * Wraps a bolt in an event of the given type; the bolt is fixed at construction and can be read as
 * the field or through the getter.
 */
package app.weather.thunder.bolt;

import rs.lib.mp.event.Event;

/**
 * A thunderbolt's moment (types "boltStart", "boltFlashStart", "boltFlashEnd", "boltFinish"),
 * carrying the bolt.
 */
public class BoltEvent extends Event {
    public final Bolt thunderbolt;

    public BoltEvent(String type, Bolt bolt) {
        super(type);
        this.thunderbolt = bolt;
    }

    public final Bolt getThunderbolt() {
        return thunderbolt;
    }
}
