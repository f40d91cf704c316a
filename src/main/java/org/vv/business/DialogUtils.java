/*
 * Builds and shows an alert with the caller's title and message whose two buttons either open the
 * system wireless settings from the given activity or just close the dialog.
 */
package org.vv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

public class DialogUtils {

	/**
	 * 提示设置网络：设置 opens the system's network settings, 取消 closes the dialog.
	 */
	public static void showOnlineDialog(final Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("设置", (dialog, which) ->
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)))
			.setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
			.show();
	}
}
