package com.talvario.sdk.types;

public class EmailSupportResponse extends AppServerResponse {
}
