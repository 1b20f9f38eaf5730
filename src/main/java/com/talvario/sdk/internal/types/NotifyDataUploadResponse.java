package com.talvario.sdk.internal.types;

/** Response of notify_data_upload; it carries nothing that is read. */
public class NotifyDataUploadResponse {
}
