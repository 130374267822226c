/*
 * Reads device identifiers from Android services and by reflection, and declares native methods
 * from the whbstLib library, which the static block loads when the class is first used. appContext
 * must be set before getIMEI, getAndroidId, getSimSerialNumber or displayDevice runs, since each
 * reads it directly. displayDevice logs every identifier, stores the IMEI, or the Android ID when
 * that is null, in appSN, then passes appSN to AuthKey.
 */
package bst;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class func {
    public static String appSN;//机具序列号
    public static Context appContext;

    public static native String MacFromJNI();

    public static native byte[] InterfaceXML(String filename);

    //获取机具序列号
    public static native String SerialfromJNI(Context context);

    public static native String AuthKey(String id, String data);

    public static native byte[] RFCardKey1();

    public static native byte[] RFCardKey2(byte[] data);

    public static native byte[] legalFromJNI(String data);

    public static native String AuthEncrypt(String data);

    public static native String AuthDecrypt(String data);

    //判断文件是否存在
    public boolean fileIsExists(String strFile) {
        // Returns true only when the path exists; any exception, such as a NullPointerException
        // for a null path, is treated as missing.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSimSerialNumber() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimSerialNumber();
    }

    public static String getSerialNumber() {
        String serial = null;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure is printed and leaves serial null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public static String getSerialNumber1() {
        return "";
    }

    public static void displayDevice() {
        String imeid = getIMEI();
        String androidid = getAndroidId();
        Log.i("func", "isTestDevice:\nIMEI:" + imeid + " \nANDROID ID:" + androidid + " \nSerialNumber:" + getSerialNumber() + "\nSimSerialNumber:" + getSimSerialNumber() + "\nSerialNumber1:" + getSerialNumber1());

        //设备唯一号
        if (imeid != null) {
            appSN = imeid;
        } else {
            appSN = androidid;
        }

        AuthKey("ILDZ5c8=", appSN);
    }

    static {
        // Loading the library in a static block means it is in place before any native method here
        // can be called.
        System.loadLibrary("whbstLib");
    }
}
