package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;

/**
 * Blocks server requests after repeated network failures, letting one probe through per delay
 * window.
 */
public class CircuitBreaker
{
    public static CircuitBreaker instance;

    /**
     * Later calls keep the existing failure state and only swap the configuration.
     */
    public static synchronized CircuitBreaker get(InternalConfiguration config)
    {
        if (instance == null)
        {
            instance = new CircuitBreaker(config);
        }
        else
        {
            // a later call replaces the configuration of the existing instance
            instance.config = config;
        }
        return instance;
    }

    public InternalConfiguration config;

    /**
     * transitions:
     *
     * success/client error -> reset failure count
     * network failure -> increment failure count
     *
     * if failure count is high and it's been a while, allow through a normal request
     * if failure count is high and it hasn't been long enough, block outgoing requests.
     */
    public final CircuitBreaker.FailureState logUploadFailureState;

    public CircuitBreaker(InternalConfiguration config)
    {
        this.config = config;
        logUploadFailureState = new CircuitBreaker.FailureState();
    }

    /**
     * If the circuit breaker is notionally closed ("it's safe to pass currents through the circuit")
     * then we should allow a server operation to proceed.
     * An open circuit (false) means callers should not start server operations right now.
     */
    public boolean isCircuitClosed()
    {
        int threshold = config.getCircuitBreakerFailureThreshold();
        // For example, a delay of 60 s becomes 60000 ms.
        long deadZone = config.getCircuitBreakerDelaySecs() * 1000;
        long now = Clock.now();

        // allow a server operation iff:
        // * failures are not limited (threshold <= 0)
        //  or
        // * few failures (failureCount < threshold)
        //   or
        // * the last attempt was at least deadZone ago
        boolean judgement;
        // This lock is shared with onServerRequestComplete.
        synchronized (logUploadFailureState)
        {
            judgement = (threshold <= 0)
                        || (logUploadFailureState.failureCount < threshold)
                        || ((now - logUploadFailureState.lastTimeMillis) >= deadZone);

            if (threshold > 0 && logUploadFailureState.failureCount >= threshold)
            {
                if (judgement)
                {
                    CLog.i("CircuitBreaker", "Polling server to check if network back online");
                }
            }
            if (judgement)
            {
                // Every allowed request restarts the window. With threshold 5 and delay 60 s,
                // after 5 failures a call 30 s later is refused, a call at 60 s is allowed, and
                // the next call within 60 s is refused again.
                logUploadFailureState.lastTimeMillis = now;
            }
        }
        return judgement;
    }

    /**
     * Forget previous failures and assume new server requests will succeed.
     */
    public void reset()
    {
        synchronized (logUploadFailureState)
        {
            logUploadFailureState.reset();
        }
    }

    /**
     * Maps an HTTP status code to a {@link NetworkResultStatus} and records it.
     *
     * @param status
     */
    public void onServerRequestComplete(int status)
    {
        // 2xx and 3xx count as success and 4xx as a client error. Anything else, including 5xx and
        // codes below 200, counts as a network failure.
        if (status >= 200 && status < 400)
        {
            onServerRequestComplete(NetworkResultStatus.SUCCESS);
        }
        else if (status >= 400 && status < 500)
        {
            onServerRequestComplete(NetworkResultStatus.CLIENT_ERROR);
        }
        else
        {
            onServerRequestComplete(NetworkResultStatus.NETWORK_FAILURE);
        }
    }

    /**
     * Records the outcome of a server request: a network failure increases the failure count,
     * a success or client error resets it.
     *
     * @param status the outcome of the request
     */
    public void onServerRequestComplete(NetworkResultStatus status)
    {
        int failureThreshold = config.getCircuitBreakerFailureThreshold();
        synchronized (logUploadFailureState)
        {
            // Any response also restarts the delay window, measured from this completion.
            logUploadFailureState.lastTimeMillis = Clock.now();
            if (status == NetworkResultStatus.NETWORK_FAILURE)
            {
                logUploadFailureState.failureCount++;
                // This parses as (count % threshold) / 2, so it logs when the remainder is 0 or 1.
                // With threshold 6 that means counts 1, 6, 7, 12 and 13. The zero check avoids
                // division by zero.
                if (failureThreshold != 0 && logUploadFailureState.failureCount % failureThreshold / 2 == 0)
                {
                    CLog.i("CircuitBreaker", "Server failure count increased to " + logUploadFailureState.failureCount);
                }
                if (failureThreshold > 0 && logUploadFailureState.failureCount >= failureThreshold)
                {
                    CLog.i("CircuitBreaker", "Request failed, server failure count now at " + logUploadFailureState.failureCount + ", blocking off future network calls");
                }
            } else if (status == NetworkResultStatus.CLIENT_ERROR || status == NetworkResultStatus.SUCCESS) {
                // Optimistically reset the failure mechanism.
                if (failureThreshold > 0 && logUploadFailureState.failureCount >= failureThreshold)
                {
                    CLog.i("CircuitBreaker", "Server responded successfully, allowing network calls");
                }
                // Other statuses only update lastTimeMillis.
                logUploadFailureState.failureCount = 0;
            }
        }
    }

    private class FailureState
    {
        public int failureCount;
        public long lastTimeMillis;

        public FailureState()
        {
            // Starts with zero failures and the current time.
            reset();
        }

        public void reset()
        {
            this.failureCount = 0;
            this.lastTimeMillis = Clock.now();
        }
    }
}
