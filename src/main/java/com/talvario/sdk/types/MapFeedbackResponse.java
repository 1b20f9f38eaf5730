package com.talvario.sdk.types;

public class MapFeedbackResponse extends AppServerResponse {
}
