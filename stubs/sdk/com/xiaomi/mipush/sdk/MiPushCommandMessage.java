package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push SDK's command result, which is not to be had here.
 */
public class MiPushCommandMessage {
}
