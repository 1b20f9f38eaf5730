package com.talvario.sdk.types;

import java.util.List;

public class InviteFriendsResponse extends AppServerResponse {
    public List<FriendMobileText> mobileTexts;
}
