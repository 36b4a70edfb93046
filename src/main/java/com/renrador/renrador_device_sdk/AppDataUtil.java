/*
 * Stores the name and MAC address of the paired device in a private SharedPreferences file, behind
 * a lazily created singleton. init() must run before any getter or setter, because they use the
 * static preferences it sets; each later init() call replaces those preferences. Getters always
 * reread storage, so the cached fields only mirror the last value read or written.
 */
package com.renrador.renrador_device_sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录已配对的设备的数据
 */
public class AppDataUtil {

    private static final String saveName = "renrador_device_sdk_info";

    private static SharedPreferences sharedPreferences;
    private static AppDataUtil instance;

    private String pairedDeviceName;
    private String pairedDeviceMac;

    public static void init(Context context){
        if (instance == null){
            synchronized (AppDataUtil.class){
                if (instance==null){
                    instance = new AppDataUtil();
                }
            }
        }
        // Runs on every call, even when the instance already exists.
        sharedPreferences = context.getSharedPreferences(saveName, Context.MODE_PRIVATE);
    }

    public static AppDataUtil getInstance(){
        if (instance == null){
            synchronized (AppDataUtil.class){
                if (instance==null){
                    instance = new AppDataUtil();
                }
            }
        }
        return instance;
    }

    public String getPairedDeviceMac(){
        // Returns null when nothing has been stored under this key.
        pairedDeviceMac = sharedPreferences.getString("pairedDeviceMac", null);
        return pairedDeviceMac;
    }

    public void setPairedDeviceMac(String mac){
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit().putString("pairedDeviceMac", mac).apply();
        this.pairedDeviceMac = mac;
    }

    public String getPairedDeviceName(){
        pairedDeviceName = sharedPreferences.getString("pairedDeviceName", null);
        return pairedDeviceName;
    }

    public void setPairedDeviceName(String pairedDeviceName){
        sharedPreferences.edit().putString("pairedDeviceName",pairedDeviceName).apply();
        this.pairedDeviceName = pairedDeviceName;
    }

}
