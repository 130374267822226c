/*
 * Looks up attached USB devices through UsbManager, either by device name or by a "VID:… PID:…"
 * label, and shows short messages through one shared Toast.
 */
package ralvatix;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.util.HashMap;

public class Utils {

    /** get usb device from name */
    public static UsbDevice getUsbDeviceFromName(Context context, String usbName) {
        UsbManager mUsbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        return deviceList.get(usbName);
    }

    /** get usb device from vid and pid */
    public static UsbDevice getUsbDeviceFromDev(Context context, String devVid_pid) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            for (UsbDevice device : deviceList.values()) {
                // Ids are rendered as unpadded lowercase hex, so the label must match that form;
                // vendor 0x1A86, for example, gives "VID:1a86".
                if (devVid_pid.equals("VID:" + Integer.toHexString(device.getVendorId()) +
                        " PID:" + Integer.toHexString(device.getProductId()))) {
                    return device;
                }
            }
        }
        return null;
    }

    private static Toast toast;

    /** show toast message */
    public static void toast(Context context, String text) {
        // The Toast is created once from the application context and then reused, so a later call
        // replaces the text of the one showing instead of queueing another.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

}
