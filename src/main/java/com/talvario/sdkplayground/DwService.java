package com.talvario.sdkplayground;

/**
 * Service entry point of the SDK playground app.
 */
public class DwService extends com.talvario.drivewell.app.DwService {
}
