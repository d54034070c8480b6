/*
 * Static helpers that return the carrier name, sample CPU load from /proc/stat over a short
 * interval, and check whether the caller runs in the app's main process.
 */
package com.pritevan.tablet.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class SystemUtils {
	public static String getNetworkOperatorName(Context mContext) {
		return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}
	
	/**
	 * Reads the aggregate "cpu" line twice, 360 ms apart, and returns the busy ticks divided by
	 * the total ticks between the two samples. Example: busy delta 90 over total delta 360 gives
	 * 0.25. An IOException returns 0.
	 */
	public static float getCPUUsage() {
		long total_a = 0;
		long idle_a = 0;
		long cpu_a = 0;
    	try {
	    	RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
	    	String load = reader.readLine();
	
	    	// Splitting on a single space leaves an empty token after the double space that
	    	// follows "cpu", so the counters begin at index 2 and index 5 is idle.
	    	String[] toks = load.split(" ");
	
	    	idle_a = Long.parseLong(toks[5]);
	    	cpu_a = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	    			+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
	    	
	    	total_a = cpu_a + idle_a;
	
	    	try {
	    		Thread.sleep(360);
	    	} catch (Exception e) {}
	
	    	reader.seek(0);
	    	load = reader.readLine();
	    	reader.close();
	
	    	toks = load.split(" ");
	    	
	    	long idle_b = Long.parseLong(toks[5]);
	    	long cpu_b = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
	    			+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
	
	    	long total_b = cpu_b + idle_b;
	
	    	return (float)(cpu_b - cpu_a) / (total_b - total_a);
    	}
    	catch(IOException ex) {
    		//File read error
    		ex.printStackTrace();
    	}
    	
    	return 0;
	}
	
	/**
	 * Returns true only when some running process has this process's pid and a name equal to the
	 * package name; a null or empty list gives false.
	 */
	public static boolean isOnMainProcess(Context context) {
		ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
	
		if (appProcesses == null || appProcesses.size() == 0) {
			return false;
		}
	
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			Log.v("SystemUtils", false, "isOnMainProcess - my pid: %d", android.os.Process.myPid());
			Log.v("SystemUtils", false, "isOnMainProcess - runningAppProcess processName: %s", appProcess.processName);
			Log.v("SystemUtils", false, "isOnMainProcess - runningAppProcess pid: %d", appProcess.pid);
			
			boolean pid = appProcess.pid == android.os.Process.myPid();
			boolean contextPackageNameEqualsAppProcessName = context.getPackageName().equals(appProcess.processName);
	
			if (pid && contextPackageNameEqualsAppProcessName) {
				return true;
			}
		}
	
		return false;
	}

	public static void logUsersDeviceInfo() {
	}
}
