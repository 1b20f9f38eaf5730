package com.talvario.sdk.internal.types;

/** A status with the count of successful items and the next attempt time. */
public class NetworkResult {
    public final NetworkResultStatus status;
    public final int successCount;
    public final long nextAttemptTime;

    public NetworkResult(NetworkResultStatus status) {
        this(status, 0, 0L);
    }

    public NetworkResult(NetworkResultStatus status, int successCount, long nextAttemptTime) {
        this.status = status;
        this.successCount = successCount;
        this.nextAttemptTime = nextAttemptTime;
    }

    @Override
    public String toString() {
        return "NetworkResult{status=" + status + ", successCount=" + successCount + ", nextAttemptTime=" + nextAttemptTime + '}';
    }
}
