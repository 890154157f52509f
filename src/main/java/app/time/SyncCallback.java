package app.time;

/**
 * Told when a task sync has finished; {@code changed} says whether the task lists changed.
 */
public interface SyncCallback {
    void onSynced(boolean changed);
}
