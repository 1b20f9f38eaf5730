package com.talvario.sdk.secrets;

import f.b.s;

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

    void subscribe(s<Long> consumer);
}
