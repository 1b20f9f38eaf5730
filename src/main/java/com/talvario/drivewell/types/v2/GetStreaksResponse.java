package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Streak;

import java.util.ArrayList;

/**
 * Response of the streaks endpoint.
 */
public class GetStreaksResponse extends AppServerResponse {
    public ArrayList<Streak> streaks;

    @Override
    public String toString() {
        return "GetStreaksResponse [streaks=" + streaks + "]";
    }
}
