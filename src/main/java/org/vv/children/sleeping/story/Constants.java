package org.vv.children.sleeping.story;

public class Constants {
	
    /**
     * The authority for the app's file provider
     */
    public static final String FILE_CONTENT_FILEPROVIDER =
            BuildConfig.APPLICATION_ID + ".provider";

}
