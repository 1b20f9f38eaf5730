package com.talvario.drivewell.app;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;

/**
 * Foreground trip-recording service; the app's listener builds its notifications.
 */
public class DwService extends CmtService {
    @Override
    public CmtServiceListener createListener(CmtService service) {
        return new DwServiceListener(service);
    }
}
