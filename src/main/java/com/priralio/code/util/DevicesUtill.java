/*
 * Reads device hardware figures (total RAM in whole GB, CPU core count and peak CPU frequency in
 * GHz), plus the app's version data and a brand/Android summary string. Memory and frequency fall
 * back to scanning /proc text files through parseFileForValue, which finds a line by its prefix
 * and hands the match position to extractValue for the first digit run on that line.
 * getCPUMaxFreqGHz relies on getNumberOfCPUCores to know which per-core sysfs files to probe. Read
 * errors are caught and turned into DEVICEINFO_UNKNOWN (-1) or a rounded form of it.
 */
package com.priralio.code.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class DevicesUtill {

	public static final  String TAG="devicesInfo";
	
	public static final String[] MANUFACTURER_LIST= new String[]{"HUAWEI","xiaomi","SAMSUNG","OPPO","VIVO","meizu","NOKIA","SONY","LG","NUOIO"};
	
	public static final int TOTALMEMORY=3;//物理内存3G

	public static final int CORE_NUMBER=8;//核心数8个
	
    public static final float FREQUENCY=2.1f;//频率cpu的频率
	
	/**
	 * Returns total RAM rounded up to whole GB. On Jelly Bean and later it uses
	 * ActivityManager.MemoryInfo.totalMem in bytes; otherwise it uses the MemTotal kB line of
	 * /proc/meminfo. Example: 3,221,225,472 bytes gives 3.0 and then 3; 3,700,000,000 bytes gives
	 * about 3.45 and then 4.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int getTotalMemory(Context context){
        double ram = DevicesUtill.DEVICEINFO_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);//设备内存和阈值
            am.getMemoryInfo(memInfo);
            // 1.073741824E9 is 2^30, so bytes become GB; ceil makes any remainder count as one
            // more whole GB.
            ram = Math.ceil(memInfo.totalMem / 1.073741824E9);
        }
        else {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream("/proc/meminfo");
                ram = parseFileForValue("MemTotal", stream);
                // MemTotal is in kB and 1.048576E6 is 1024×1024, so this turns kB into GB; for
                // example 3,809,404 kB is about 3.63, which the ceil below makes 4.
                ram = ram / 1.048576E6;
            }
            catch (IOException e) {
                // An open or read failure leaves -1, which ceil keeps as -1. A missing MemTotal
                // line instead gives -1/1048576, which ceil and the int cast turn into 0.
                ram = DEVICEINFO_UNKNOWN;
            }
            finally{
                if (null!=stream) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d(TAG,"文件读取："+ram);
            ram =  Math.ceil(ram);

        }
        return (int)ram;

    }
	
	/**
	 * Shared "unknown" result for every probe and parser in this class.
	 */
	private static final int DEVICEINFO_UNKNOWN = -1;  
    
    /**
     * Counts entries in /sys/devices/system/cpu whose names pass CPU_FILTER (cpu0, cpu1, …).
     * Returns 1 on Gingerbread MR1 and earlier without probing. Returns -1 when the directory
     * can't be listed, because listFiles returning null throws the NullPointerException caught
     * below.
     */
    public static int getNumberOfCPUCores(){
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
            return 1;  
        int cores = DEVICEINFO_UNKNOWN;  
        try{  
            cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;  
        }catch(SecurityException e){  
        }catch(NullPointerException e){  
              
        }  
        return cores;  
    }
    /**
     * Accepts "cpu" followed by zero or more ASCII digits, so cpufreq and cpuidle are rejected
     * while cpu0 and a bare "cpu" pass.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {  
            //Check if filename is "cpu", followed only by digits  
            String name = pathname.getName();
            if(!name.startsWith("cpu")) {  
                return false;  
            }  
            for (int i = 3; i < name.length(); i++) {
                if (name.charAt(i) < '0' || name.charAt(i) > '9') {
                    return false;
                }
            }
            return true;  
        }       
    };
    
    
    /**
     * Takes the highest cpuinfo_max_freq (kHz) over cores 0..n-1. Only when no per-core file
     * yielded a value does it fall back to the "cpu MHz" line of /proc/cpuinfo. It then converts
     * kHz to GHz at one decimal. getNumberOfCPUCores is re-evaluated on every loop pass, so each
     * pass re-lists the cpu directory.
     */
    public static float getCPUMaxFreqGHz() { 
    	float maxFreq = DEVICEINFO_UNKNOWN; 
    	try { 
    		for (int i = 0; i < getNumberOfCPUCores(); i++) {
    			String filename = "/sys/devices/system/cpu/cpu" + i + 
    					"/cpufreq/cpuinfo_max_freq"; 
	    		File cpuInfoMaxFreqFile = new File(filename); 
	    		if (cpuInfoMaxFreqFile.exists()) { 
		    		byte[] buffer = new byte[128]; 
		    		FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile); 
		    		try {
		    			stream.read(buffer); 
		    			// Only the first 128 bytes are read and the leading digit run is parsed,
		    			// so "2100000\n" gives 2100000. A file whose first byte isn't a digit
		    			// yields an empty string; its parse failure is caught and leaves maxFreq
		    			// unchanged.
		    			int endIndex = 0; 
		    			//Trim the first number out of the byte buffer where the string is 
		    			while (buffer[endIndex] >= '0' && buffer[endIndex] <= '9' && endIndex < buffer.length) 
		    				endIndex++; 
		    			String str = new String(buffer, 0, endIndex); 
		    			Integer freqBound = Integer.parseInt(str); 
		    			if (freqBound > maxFreq) 
		    				maxFreq = freqBound; 
		    		} catch (NumberFormatException e) {
		    			//Fall through and use /proc/cpuinfo. 
					} finally {
						stream.close();
					}
	    		}
    		}
    		
    		// Reached when every per-core file was missing or unparsable. A missing "cpu MHz" line
    		// gives -1 × 1000 = -1000, which does not replace -1.
    		if (maxFreq == -1) { 
    			FileInputStream stream = new FileInputStream("/proc/cpuinfo");
    			try {
    				int freqBound = parseFileForValue("cpu MHz", stream); 
    				// For example "cpu MHz : 1800.000" parses as 1800 (the digits stop at the dot)
    				// and becomes 1,800,000 kHz.
    				freqBound *= 1000; //MHz -> kHz 
    				if (freqBound > maxFreq) maxFreq = freqBound; 
    			} finally {
    				stream.close();
    			}
    		} 
    	} catch (IOException e) { 
    		// Any open or read failure, including one on a per-core file that exists, discards
    		// values already found.
    		maxFreq = -1; //Fall through and return unknown 
    	} 
    	// kHz divided by 1,000,000 gives GHz, rounded half-up to one decimal: 2,100,000 becomes
    	// 2.1 and 1,766,400 becomes 1.8. The unknown value -1 becomes about -0.000001, which
    	// rounds to 0.0, so callers see 0.0 rather than -1.
    	BigDecimal bd = new BigDecimal(maxFreq/1000000).setScale(1,BigDecimal.ROUND_HALF_UP); 
        return (float) bd.doubleValue(); 
    } 
    
    /**
     * Finds the first line among the stream's first 1024 bytes that starts with textToMatch, and
     * returns the first integer after the match on that line via extractValue. Returns -1 if no
     * line matches, nothing can be read, or the digits overflow int. Example: "MemTotal:
     * 3809404 kB" searched with "MemTotal" gives 3809404.
     */
    private static int parseFileForValue(String textToMatch, FileInputStream stream)

    {

        byte[] buffer = new byte[1024];

        try

        {

            int length = stream.read(buffer);

            for (int i = 0; i < length; i++)

            {

                // A line start is index 0 or the byte after a newline; i is moved past the newline
                // so the comparison begins at the line's first character.
                if (buffer[i] == '\n' || i == 0)

                {

                    if (buffer[i] == '\n') i++;

                    for (int j = i; j < length; j++)

                    {

                        // This is the offset into textToMatch; a full match returns before
                        // textIndex can run past its end.
                        int textIndex = j - i;

                        //Text doesn't match query at some point.

                        if (buffer[j] != textToMatch.charAt(textIndex))

                        {

                            break;

                        }

                        

                        //Text matches query here.

                        if (textIndex == textToMatch.length() - 1) return extractValue(buffer, j);

                    }

                }

            }

        }

        //Ignore any exceptions and fall through to return unknown value.

        catch (IOException  | NumberFormatException exception)

        {

        }

        return DEVICEINFO_UNKNOWN;

    }

    

    /**
     * Scans from pos to the end of the line (or buffer) for the first ASCII digit, reads the
     * consecutive digit run and parses it. Returns -1 if the line holds no digit. Only the integer
     * part is read, so "1800.000" gives 1800.
     */
    private static int extractValue(byte[] buffer, int pos)

    {

        while (pos < buffer.length && buffer[pos] != '\n')

        {

            if (buffer[pos] >= '0' && buffer[pos] <= '9')

            {

                int end = pos + 1;

                while (end < buffer.length && buffer[end] >= '0' && buffer[end] <= '9')

                {

                    end++;

                }

                // The deprecated String(byte[], hibyte, offset, count) constructor with hibyte 0
                // maps each byte to the char of the same value, which is enough for ASCII digits.
                String str = new String(buffer, 0, pos, end - pos);

                return Integer.parseInt(str);  

            }

            pos++;

        }

        return DEVICEINFO_UNKNOWN;

    }
    
    /**
     * Returns the app's versionCode from PackageManager, or 0 if the package name is not found.
     */
    public static int getLocalVersion(Context ctx) { 

        int localVersion = 0; 

        try { 

        PackageInfo packageInfo = ctx.getApplicationContext() 
                .getPackageManager() 
                .getPackageInfo(ctx.getPackageName(), 0); 
        
        localVersion = packageInfo.versionCode; 

        } catch (PackageManager.NameNotFoundException e) { 

        e.printStackTrace(); 

        } 

        return localVersion; 

    }
    
    /**
     * Returns the app's versionName, keeping "" when the package lookup throws.
     */
    public static String getLocalVersionName(Context ctx) {
		String verName = "";
		try {
			verName = ctx.getApplicationContext().getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
    
    /**
     * Builds a two-line summary of the form "Brand: <BRAND>(<MODEL>)\nAndroid:
     * <RELEASE>(<SDK_INT>)\n". LogToFileTask writes it as the header of its first log dump.
     */
    public static String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("Brand: " + android.os.Build.BRAND + "(" + android.os.Build.MODEL + ")\n");
        sb.append("Android: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")\n");
        return sb.toString();
    }
}
