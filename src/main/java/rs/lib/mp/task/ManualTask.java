package rs.lib.mp.task;

/** A task that does nothing by itself: its owner ends it with done() or errorFinish(). */
public class ManualTask extends Task {
}
