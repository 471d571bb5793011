/*
 * Declares one method, resetState(), for restoring a default state.
 */
package rs.lib.mp.display;

/**
 * The GL state that a renderer restores before drawing a frame.
 */
public interface DefaultState {
    void resetState();
}
