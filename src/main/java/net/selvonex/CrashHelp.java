package net.selvonex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The instance() arguments are never stored, and no shown code assigns mcontext.
 */
@SuppressWarnings("unused")
public class CrashHelp {

	/** 上下文对象.*/
	static private Context mcontext;

	final private static CrashHelp crashHelp = new CrashHelp();

	/**
	 * Instance. The arguments are ignored and the shared instance is returned.
	 * @param context        - application Context
	 * @param errActivity    - 错误信息启动的Activity
	 * @param asdkey         - key
	 * @return {@link CrashHelp}
	 */
	public static CrashHelp instance(Context context , Class<Activity> errActivity, final String asdkey){
		return crashHelp;
	}



	/**
	 * 是否为Debug模式打包的APK
	 * @return <code>true</code> - debugable;  <code>false</code> - release
	 */
	static public boolean isApkDebugable() {
		boolean isdebug = false;

		// If mcontext is null, the exception is swallowed and false is returned.
		try {
			ApplicationInfo appinfo = mcontext.getApplicationInfo();
			isdebug = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (Exception e) {
		}

		return isdebug;
	}
}
