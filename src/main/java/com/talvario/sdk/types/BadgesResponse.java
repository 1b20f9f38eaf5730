package com.talvario.sdk.types;

import java.util.List;

public class BadgesResponse extends AppServerResponse {
    public List<Badge> badges;
}
