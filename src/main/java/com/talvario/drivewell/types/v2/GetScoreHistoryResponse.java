package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.ScoreHistory;

import java.util.List;

/**
 * Response of the trends endpoint: one score series per score kind.
 */
public class GetScoreHistoryResponse extends AppServerResponse {
    public List<ScoreHistory> scores;

    @Override
    public String toString() {
        return "GetScoreHistoryResponse [scores=" + scores + "]";
    }
}
