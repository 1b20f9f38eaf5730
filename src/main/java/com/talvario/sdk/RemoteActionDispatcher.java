package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import app.text.TextHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton that runs remote actions by name on one background thread, in queue order.
 */
public class RemoteActionDispatcher {
    public static final String CRASH_APP_COMMAND = "crash_app";
    public static final String FETCH_CONFIG_COMMAND = "fetch_config";
    public static final String SEND_UPDATE_DEVICE_SETTINGS = "send_update_device_settings";

    public static final String PUSH_MESSAGE_REQUEST_LOCATION = "REQUEST_LOCATION";

    public static final String RECORD_NOTIFICATION_RECEIVED_EVENT = "record_notification_received_event";

    // The Thread that executions are being carried out on
    public Thread dispatchThread = null;

    // The RemoteAction actions that are to be executed
    public final LinkedBlockingQueue<RemoteAction> queue = new LinkedBlockingQueue<RemoteAction>();

    // The RemoteActions name and its ActionHandler
    public final HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    // The Singleton Instance
    public static RemoteActionDispatcher instance;
    public static Object lock = new Object();

    public final CoreEnv env;

    public RemoteActionDispatcher(final CoreEnv env) {
        this.env = env;
        registerDefaultHandlers();
    }

    /**
     * The env of the first call is kept; later calls ignore theirs but still reject null.
     */
    public static RemoteActionDispatcher get(final CoreEnv env) {
        synchronized (lock) {
            if (env == null) {
                throw new IllegalArgumentException("Context should not be null");
            }
            if (instance == null) {
                instance = new RemoteActionDispatcher(env);
            }
            return instance;
        }
    }

    /**
     * Submits an action to the queue with arguments.
     *
     * @param remoteAction - The RemoteAction to be executed
     * @return A boolean indicating if the supplied action was processed (found and queued) or not
     */
    public boolean processAction(RemoteAction remoteAction) {
        // The thread is started before queueing so a queued action always has a consumer.
        startThread();

        try {
            // Unknown names are not queued and return false, letting the caller fall back to its
            // own handling.
            if (handlers.containsKey(remoteAction.getName())) {

                // 'put' only waits if the queue is full
                queue.put(remoteAction);
                // True means queued only; the handler runs later on the dispatch thread.
                return true;
            }
        } catch (InterruptedException e) {
            // Interrupted while queueing; reported as not processed
        }
        return false;
    }

    // Ensure the dispatchThread Thread has been created and started.
    private synchronized void startThread() {
        // Synchronized, so at most one dispatch thread is created per instance, on the first
        // processAction.
        if (dispatchThread == null) {
            dispatchThread = new Thread("RemoteActionDispatcher") {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Take a RemoteAction. Will wait indefinitely for something to appear in the queue
                            RemoteAction remoteAction = queue.take();
                            CLog.i("RemoteActionDispatcher", null, "Started executing push notification action: " + remoteAction.getName(), null);
                            // Only names present in handlers at queue time reach this point.
                            handlers.get(remoteAction.getName()).handle(remoteAction);
                        } catch (InterruptedException e) {
                            // An interrupt stops the loop and the thread exits.
                            CLog.d("RemoteActionDispatcher", "ProcessThread was interrupted");
                            return;
                        }
                    }
                }
            };
            dispatchThread.start();
        }
    }

    /**
     * Associates a command with a given handler
     *
     * @param actionName
     * @param handler
     * @return this instance for method chaining
     */
    public RemoteActionDispatcher registerHandler(String actionName, ActionHandler handler) {
        // Registering an existing name replaces its handler, including the defaults set in the
        // constructor.
        handlers.put(actionName, handler);
        return this;
    }

    public final Context getContext() {
        return env.getContext();
    }

    public void sendDeviceSettings() {
        Syncher syncher = Syncher.get(env.getContext());
        // The outcome is only logged; nothing is retried here.
        syncher.sendDeviceSettings(new SyncCallback() {
            @Override
            public void finished(boolean failed) {
                CLog.i("RemoteActionDispatcher", null, TextHelper.newBuilderFrom("Finished sending device settings: ").append(!failed).toString(), null);
                if (!failed) {
                    CLog.i("RemoteActionDispatcher", null, "Succeeded in sending device settings", null);
                } else {
                    CLog.w("RemoteActionDispatcher", "Failed to send device settings", null);
                }
            }
        });

    }

    private void registerDefaultHandlers() {
        registerHandler(FETCH_CONFIG_COMMAND, new ActionHandler() {
            @Override
            public void handle(RemoteAction remoteAction) {
                AppConfiguration.fetchConfig(env.getContext(), false, false);
            }
        });

        // Crashes the application
        registerHandler(CRASH_APP_COMMAND, new ActionHandler() {
            @Override
            public void handle(RemoteAction remoteAction) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        CLog.i("RemoteActionDispatcher", null, "Executed force crash", null);
                        throw new RuntimeException("Forced crash");
                    }
                });
            }
        });

        registerHandler(SEND_UPDATE_DEVICE_SETTINGS, new ActionHandler() {
            @Override
            public void handle(RemoteAction remoteAction) {
                sendDeviceSettings();
            }
        });

        registerHandler(PUSH_MESSAGE_REQUEST_LOCATION, new ActionHandler() {
            @Override
            public void handle(RemoteAction remoteAction) {
                // The request_location value is passed through unchanged as the address.
                String address = remoteAction.getArguments().get("request_location");
                // Defaults of 10 and 180 apply when the argument is missing or not an integer.
                int frequency = parseIntExtra(remoteAction.getArguments(), "frequency", 10);
                int duration = parseIntExtra(remoteAction.getArguments(), "duration", 180);
                CLog.i("RemoteActionDispatcher", null, "PUSH_MESSAGE_REQUEST_LOCATION mac="
                        + address + " frequency=" + frequency + " duration=" + duration, null);
                LiveTracker.get(env).onPushMessage(frequency, duration, address);
            }

            // Same rules as PushMessageIntentService.parseIntExtra: missing, null or non-integer
            // values give defaultValue.
            public int parseIntExtra(Map<String, String> extras, String key, int defaultValue) {
                if (extras.containsKey(key)) {
                    try {
                        return Integer.parseInt(extras.get(key));
                    } catch (NumberFormatException e) {
                        CLog.w("RemoteActionDispatcher", "Failed to parse " + key, null);
                    }
                }
                return defaultValue;
            }
        });

        // Records that a push was received
        registerHandler(RECORD_NOTIFICATION_RECEIVED_EVENT, new ActionHandler() {
            @Override
            public void handle(final RemoteAction remoteAction) {
                recordReceivedEvent(remoteAction);
            }
        });
    }

    public void recordReceivedEvent(RemoteAction remoteAction) {
        DeviceEventTuple deviceEventTuple =
                NotificationUtils.getDeviceEventTupleFromMessageData(DeviceEvent.PUSH_NOTIFICATION_RECEIVED, remoteAction.getArguments(),
                        env.getConfiguration().getDeviceID(),
                        env.getUserManager().getUserID());
        CLog.v("RemoteActionDispatcher", String.valueOf(deviceEventTuple == null));
        CLog.v("RemoteActionDispatcher", String.valueOf(env.getUserManager().getUserID()));
        // Nothing is recorded when NotificationUtils returns null.
        if (deviceEventTuple != null) {
            DeviceEventsManager eventsManager = env.getEventsManager();
            eventsManager.record(deviceEventTuple);
        }
    }

}
