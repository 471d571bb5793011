/*
 * Adds nothing to CompositeTask; children added without a join name start together when the group
 * starts.
 */
package rs.lib.mp.task;

/**
 * A group of load tasks that run side by side; it finishes when all of them have.
 */
public class LoadTaskGroup extends CompositeTask {
    public LoadTaskGroup() {
    }
}
