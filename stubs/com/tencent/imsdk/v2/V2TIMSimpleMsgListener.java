package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK's message listener (see V2TIMManager).
 */
public abstract class V2TIMSimpleMsgListener {
    public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
    }
}
