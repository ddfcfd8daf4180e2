package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the Xiaomi push SDK's receiver base, which is not to be had here. No push service
 * runs, so nothing is delivered by itself; a broadcast in the form the stand-in's push service
 * would send (ACTION_RECEIVE_MESSAGE or ACTION_MESSAGE_ARRIVED with a MiPushMessage or a
 * MiPushCommandMessage in EXTRA_MESSAGE) is turned into the callbacks, as the SDK's receiver
 * does. A successful "register" command keeps its registration id for MiPushClient.getRegId.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	public static final String EXTRA_MESSAGE = "key_message";

	@Override
	public void onReceive(Context context, Intent intent) {
		Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
			if (message instanceof MiPushMessage) {
				onReceivePassThroughMessage(context, (MiPushMessage) message);
			} else if (message instanceof MiPushCommandMessage) {
				MiPushCommandMessage command = (MiPushCommandMessage) message;
				if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
					if (command.getResultCode() == 0 && !command.getCommandArguments().isEmpty()) {
						MiPushClient.keepRegId(context, command.getCommandArguments().get(0));
					}
					onReceiveRegisterResult(context, command);
				}
				onCommandResult(context, command);
			}
		} else if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction()) && message instanceof MiPushMessage) {
			onNotificationMessageArrived(context, (MiPushMessage) message);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	/**
	 * Nothing in this stub's onReceive calls this. The SDK's receiver calls it when the user taps
	 * a pushed notification.
	 */
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
