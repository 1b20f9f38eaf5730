package com.talvario.sdk.types;

import java.util.List;

public class DrivingTips extends AppServerResponse {
    public List<String> tips;
}
