/*
 * Device-admin receiver that MainActivity asks the user to activate; while it is active the
 * force-lock policy lets AndroidPhoneTools lock the screen through DevicePolicyManager.lockNow.
 */
package com.galnorel.smartfriend;

import android.app.admin.DeviceAdminReceiver;

public class SmartFriendDeviceAdminReceiver extends DeviceAdminReceiver {
}
