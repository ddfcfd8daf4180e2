package com.tencent.android.tpush;

/**
 * Stand-in for the XG push SDK's notification-click report, which is not to be had here.
 */
public class XGPushClickedResult {
}
