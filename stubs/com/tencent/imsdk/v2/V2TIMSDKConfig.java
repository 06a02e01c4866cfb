package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK's settings (see V2TIMManager).
 */
public class V2TIMSDKConfig {
}
