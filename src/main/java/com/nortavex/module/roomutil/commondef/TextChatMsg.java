package com.nortavex.module.roomutil.commondef;

/**
 * One row of the chat list: RIGHT for the student's own lines, LEFT for the others'.
 */
public class TextChatMsg {
    public enum Aligment {
        LEFT, RIGHT
    }

    public final String userName;
    public final String time;
    public final String msg;
    public final Aligment aligment;

    public TextChatMsg(String userName, String time, String msg, Aligment aligment) {
        this.userName = userName;
        this.time = time;
        this.msg = msg;
        this.aligment = aligment;
    }
}
