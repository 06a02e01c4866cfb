package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK's message (see V2TIMManager).
 */
public class V2TIMMessage {
    public static final int V2TIM_PRIORITY_NORMAL = 2;
}
