package com.talvario.sdk.internal.types;

/** Empty body telling the server that data was uploaded. */
public class NotifyDataUploadRequest {
}
