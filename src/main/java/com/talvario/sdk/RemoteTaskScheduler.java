package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NotMainThreadException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import app.text.TextHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A scheduler that runs a limited number of tasks concurrently
 */
public class RemoteTaskScheduler {
    public static RemoteTaskScheduler instance;

    /**
     * One state per callerTag, kept after its task ends so the cooldown can be checked.
     */
    public final Map<String, TaskState> taskStates = new HashMap<>();
    public final Deque<AppServerAsyncTask<?, ?>> pendingTasks = new ArrayDeque<>();
    public int runningCount = 0;

    public RemoteTaskScheduler(Context cx) {
    }

    public static synchronized RemoteTaskScheduler get(Context cx) {
        if (instance == null) {
            instance = new RemoteTaskScheduler(cx);
        }
        return instance;
    }

    /**
     * Every public entry point checks this, so the maps and runningCount are touched only on the
     * main thread without locks.
     */
    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w("RemoteTaskScheduler", "checkMainThread", null);
            throw new NotMainThreadException();
        }
    }

    public boolean runTask(AppServerAsyncTask<?, ?> task, Delay delay, QueuedNetworkCallback<?> finishedCallback) {
        checkMainThread();

        final TaskState state = taskStates.get(task.callerTag);
        if (state != null) {
            // FORCED queues even while the tag is active, so the same tag can then run twice at
            // once.
            if (delay == Delay.FORCED) {
                CLog.d("RemoteTaskScheduler",
                        TextHelper.newBuilderFrom("Running ").append(task.callerTag).append(" because forced").toString());
            } else if (state.active) {
                CLog.d("RemoteTaskScheduler",
                        TextHelper.newBuilderFrom("Not running ").append(task.callerTag).append(" because currently active or in queue").toString());
                if (finishedCallback != null) {
                    finishedCallback.skipped();
                }
                return false;
            } else if (delay == Delay.OK && Clock.now() - state.lastRunTime < 20000L) {
                CLog.d("RemoteTaskScheduler",
                        TextHelper.newBuilderFrom("Not running ").append(task.callerTag).append(" because recently ran").toString());
                if (finishedCallback != null) {
                    finishedCallback.skipped();
                }
                return false;
            }
            state.active = true;
        } else {
            // A new state starts with active true, so repeat calls for this tag are skipped until
            // taskEnded.
            taskStates.put(task.callerTag, new TaskState());
        }

        pendingTasks.addLast(task);
        if (finishedCallback != null) {
            finishedCallback.enqueued();
        }
        startNextTask();
        return true;
    }

    public void runUniqueTask(AppServerAsyncTask<?, ?> task, QueuedNetworkCallback<?> finishedCallback) {
        checkMainThread();
        // Skips every check and resets lastRunTime to 0 for this tag.
        taskStates.put(task.callerTag, new TaskState());
        pendingTasks.addLast(task);
        if (finishedCallback != null) {
            finishedCallback.enqueued();
        }
        startNextTask();
    }

    private void startNextTask() {
        // Starts only while runningCount is 0, 1 or 2, so at most three tasks run at once.
        if (runningCount > 2) {
            CLog.v("RemoteTaskScheduler", "Cannot run another concurrent task: too busy");
            return;
        }
        if (pendingTasks.size() > 0) {
            AppServerAsyncTask<?, ?> task = pendingTasks.removeFirst();
            taskStates.get(task.callerTag).active = true;
            CLog.v("RemoteTaskScheduler", TextHelper.newBuilderFrom("Starting ").append(task.callerTag).toString());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            runningCount++;
        } else {
            CLog.v("RemoteTaskScheduler", "Cannot run another concurrent task: no more tasks");
        }
    }

    public void taskEnded(String callerTag, boolean error) {
        CLog.v("RemoteTaskScheduler", "taskEnded "+callerTag);
        checkMainThread();

        TaskState state = taskStates.get(callerTag);
        // Unknown tags return before runningCount is decremented.
        if (state == null) {
            TextHelper.concatAndLog("Some other task ended ", callerTag, "RemoteTaskScheduler");
            return;
        }
        runningCount--;
        if (runningCount < 0)
            throw new IllegalStateException(
                    TextHelper.newBuilderFrom("RemoteTaskScheduler has negative number of tasks ").append(runningCount).toString());
        state.active = false;

        // A failed run leaves lastRunTime as it was, so a retry is not held back by the cooldown.
        if (!error) {
            state.lastRunTime = Clock.now();
        }

        startNextTask();
    }

    class TaskState {
        public boolean active = true;
        public long lastRunTime = 0;

        public TaskState() {
        }
    }
}
