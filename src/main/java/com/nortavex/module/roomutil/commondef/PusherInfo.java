package com.nortavex.module.roomutil.commondef;

/**
 * One member of a room who pushes a stream; a userAvatar that starts with "teacher" marks the teacher.
 */
public class PusherInfo {
    public String userID;
    public String userName;
    public String userAvatar;
    // What the others play
    public String accelerateURL;
}
