package com.talvario.sdk.secrets;

import io.reactivex.Observer;

/**
 * Provides access to the current sessionId and userSecret.
 */

public interface SessionSource {
    /**
     * @return current user's secret
     */
    String getUserSecret();

    /**
     * @return the current sessionId
     */
    String getSessionId();

    void subscribe(Observer<Long> consumer);
}
