package com.nortavex.module.roomutil.commondef;

/**
 * A room of the room service; roomCreator is the teacher's userID, to whom the students' requests go.
 */
public class RoomInfo {
    public String roomID;
    public String roomInfo;
    public String roomCreator;
}
