package com.talvario.sdk.types;

import java.util.Date;

/**
 * The user profile fields the SDK itself uses. tagUser and getDriveRecordingSchedule are boxed:
 * null means the server did not say.
 */
public class CoreProfile extends AppServerResponse {
    public long shortUserId;
    public String email;
    public String firstName;
    public Date startRecordingDate;
    public Date expirationDate;
    public Boolean tagUser;
    public Boolean getDriveRecordingSchedule;

    public CoreProfile() {
    }
}
