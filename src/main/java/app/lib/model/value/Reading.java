/*
 * Every reading keeps the same contract: hasValue tells whether it holds a value, and clear
 * empties it.
 */
package app.lib.model.value;

/**
 * Base of the weather readings: a reading either holds a value or is empty.
 */
public abstract class Reading {
    public abstract boolean hasValue();

    public abstract void clear();
}
