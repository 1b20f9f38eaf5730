package app.compat.action;

/**
 * Called once a bulk edit of trips has been applied.
 */
public interface BulkEditCallback {
    void onDone();
}
