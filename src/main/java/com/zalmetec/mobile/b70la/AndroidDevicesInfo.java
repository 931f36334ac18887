/*
 * Collects device details for the game: a JSON summary of hardware, OS version, Wi-Fi MAC address
 * and a persistent random id, plus the latest battery level. One lazily created instance holds the
 * Context given to Init, and GetDevicesInfo, getUDID, GetMacAddress and GetSignalStrength use that
 * context, so Init must run first. Init also registers a receiver whose battery broadcasts keep
 * power up to date. CPU name and core count come from static helpers that read /proc/cpuinfo and
 * /sys/devices/system/cpu and fall back to null or 1 when the read fails.
 */
package com.zalmetec.mobile.b70la;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AndroidDevicesInfo {

    private static AndroidDevicesInfo _instance;
    private Context mContext;
    
    /**
     * Holds the "level" extra of the latest battery broadcast; it is 100 until the first one
     * arrives, and a broadcast without the extra sets it to 0.
     */
    float	power = 100.0f;
    
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current state and
        	// this runs soon after Init, not only when the level changes.
        	power = intent.getIntExtra("level", 0);
        }
    };
    
    // ----------------------------------------------------------------------
	private AndroidDevicesInfo() {}
	public static AndroidDevicesInfo instance() {
		if(_instance == null) {
			_instance = new AndroidDevicesInfo();
		}
		return _instance;
	}
	public void Init(Context context) {
    	mContext = context;
    	mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

	// ----------------------------------------------------------------------
    public String GetDevicesInfo() 
    {
       Log.d("GetDevicesInfo", "GetDevicesInfo");
       Map deviceInfo = new HashMap() ;
       String brand = Build.BRAND;
       String device_model = Build.MODEL;

       String udid = getUDID();
       
       // Packs five fields into one '#'-separated string with a trailing '#'. For example brand
       // "acme", model "X1", CPU name "ARMv8", 8 cores and rate 0 give "acme#X1#ARMv8#8#0#"; a
       // null CPU name is concatenated as the text "null".
       deviceInfo.put("device_model", brand + "#" + device_model +"#" 
    		   + GetCpuName() +"#"  //cpu name
               + GetCpuCoresNum() +"#"  //cpu core number
               + GetCpuRate() + "#" //cpu rate
               );                     
       deviceInfo.put("os_ver", Build.VERSION.RELEASE);
       deviceInfo.put("mac_addr", GetMacAddress());
       deviceInfo.put("udid", udid);
       deviceInfo.put("group_id", 2);
       deviceInfo.put("os_name", "android");
       
       JSONObject deviceInfoObj = new JSONObject(deviceInfo); 
       return deviceInfoObj.toString();
    }
    
    protected String uuid;
    protected static final String PREFS_FILE = "gank_device_id.xml";
    protected static final String PREFS_DEVICE_ID = "gank_device_id";
    
    String goName;
    
    /**
     * Caches the stored id in uuid after the first read, so later calls skip SharedPreferences; it
     * passes mContext, so Init must have run.
     */
    public String getUDID() {
        if (uuid == null) {
            uuid = getUDID(mContext);
        }
        return uuid;
    }

    /**
     * A random id made on the first call and kept in PREFS_FILE, so it stays the same across calls
     * and restarts.
     */
    public synchronized String getUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later call in the same process already sees this id.
            prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        return id;
    }
    
    public float GetBatteryLevel() {
    	
        return power;
    }    
    
    /**
     * Returns the text after the first colon and its following whitespace on the first line of
     * /proc/cpuinfo; for example "Processor\t: AArch64 rev 4" gives "AArch64 rev 4". Returns null
     * when the file can't be opened or read.
     */
    public static String GetCpuName() {
	    try
	    {
	      BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
	      String firstLine = reader.readLine();
	      String cpuName = firstLine.split(":\\s+", 2)[1];
	      try {
			reader.close();
	      } catch (IOException e) {
			e.printStackTrace();
	      }
	      
	      return cpuName;
	    }catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    	return null;
	}
    
    public static String GetCpuInfo()
    {
        return android.os.Build.BOARD;
    }
    
    public static int GetCpuCoresNum() {
    	int cores = 1;
    	try
        {
          File cpuDir = new File("/sys/devices/system/cpu/");
          File[] cpuFiles = cpuDir.listFiles(new FileFilter(){
  		  @Override
  		  	public boolean accept(File pathname) {
  				// Pattern.matches needs the whole name to match, so only cpu0 through cpu9 count,
  				// and entries such as cpufreq or cpuidle are left out.
  				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
  					return true;
  				}
  				return false;
  			}
          });
          // If the directory can't be listed, listFiles returns null, this access throws, and the
          // catch falls back to 1.
          return cpuFiles.length;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    	return cores;
    }
    
    public String GetMacAddress()
    {
        String macAddr = "";
       	WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
       	WifiInfo wifiInfo = null;
       	if(wifiManager != null){
       		wifiInfo = wifiManager.getConnectionInfo();
           	if(wifiInfo != null ) macAddr = wifiInfo.getMacAddress() ;
       	}
       	// Every missing piece (service, connection info or address) ends as "", so the mac_addr
       	// field is always a string.
       	if(macAddr == null) macAddr = "";
        return macAddr;
    }
    
    private float GetSignalStrength() {
    	WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	if (wifiInfo.getBSSID() != null) {
    		// calculateSignalLevel with 5 levels gives a value from 0 to 4; -1 is returned when
    		// getBSSID is null.
    		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    	}
    	else {
    		return -1;
    	}
    }

    /**
     * Always 0, and this is the value that fills the cpu rate slot of device_model.
     */
    public static int GetCpuRate() {
      return 0;
    }
 
    
}
