/*
 * A single-method factory: each create() call returns a new Task.
 */
package rs.lib.mp.gl.load;

import rs.lib.mp.task.Task;

/**
 * Makes a new task that loads a resource again (a texture after the GL context was lost).
 */
public interface LoadTaskBuilder {
    Task create();
}
