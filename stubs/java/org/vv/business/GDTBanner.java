package org.vv.business;

import android.app.Activity;

/**
 * Stand-in for the ad service's banner wrapper: the ad SDK can't be had here, so this shows no ad
 * and only lets the screens that build it run.
 */
public class GDTBanner {

	public GDTBanner(Activity activity) {
	}
}
