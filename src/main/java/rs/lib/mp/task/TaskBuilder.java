/*
 * One call per build. BuilderTask calls it on its target thread when it starts, so the task is
 * made there.
 */
package rs.lib.mp.task;

/** Makes a task when it is needed (see {@link BuilderTask}). */
public interface TaskBuilder {
    Task build();
}
