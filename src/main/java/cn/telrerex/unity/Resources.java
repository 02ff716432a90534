package cn.telrerex.unity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

public class Resources {
	static {
		System.loadLibrary("TelrerexPeople");
	}
	
	/**
	 * Uses the application context's assets and external storage plus "/Telrerex/" for the native
	 * library.
	 */
	public static void initialize(Activity activity){
        nativeInitialize(activity.getApplicationContext().getAssets(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/Telrerex/");
	}
	
	private static native void nativeInitialize(AssetManager asset, String sdcard);
}
