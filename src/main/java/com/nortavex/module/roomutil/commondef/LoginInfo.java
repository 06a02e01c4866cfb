package com.nortavex.module.roomutil.commondef;

/**
 * Who logs in to the room service and the IM SDK; sent as it is in the room service's login.
 */
public class LoginInfo {
    public int sdkAppID;
    public String userID;
    public String userSig;
    public String accType;
    public String userName;
    public String userAvatar;
}
