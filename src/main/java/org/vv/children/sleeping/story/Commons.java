/*
 * Holds mutable app-wide display settings and the base address for story audio.
 */
package org.vv.children.sleeping.story;

public class Commons {
	
	public static boolean isNight = false;
	
	public static float textSize;
	
	public static float textLine;
	
	public static String URLROOT = "http://3w.beva.cn/story/images/res/";
	
}
