package org.vv.business;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's native express ad wrapper: the ad SDK can't be had here, so
 * refreshAd leaves the container empty.
 */
public class GDTNativeExpress {

	public void refreshAd(Activity activity, ViewGroup container) {
	}
}
