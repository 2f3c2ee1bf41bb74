/*
 * Finds attached PAX USB devices through the PaxGLComm host helper and handles the Android USB
 * permission flow for them. Every lookup asks a newly created host object for its peer list and
 * keeps only the entries it marks as PAX devices. Permission is requested through a PendingIntent
 * broadcast carrying ACTION_USB_PERMISSION, and the matching receiver is registered before the
 * request so the result is caught. Receivers registered here without a Handler run their callbacks
 * on the main thread.
 */
package com.pax.poscomm.usb.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.utils.CommLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
@Keep
public class USBUtil {

    /**
     * The permission PendingIntent and the receiver filter share this action, and the two must
     * match for the result broadcast to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.pax.poslink.USB_PERMISSION";

    /**
     * Checks the first PAX device that getDevice finds; returns false when none is attached or the
     * USB service is unavailable.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice usbDevice = getDevice(context);
        if (usbDevice == null)
            return false;

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager != null && manager.hasPermission(usbDevice);
    }

    /**
     * Runs the same check for a given device with no PAX lookup; a null device gives false.
     */
    public static boolean hasPermission(Context context, UsbDevice usbDevice) {
        if (usbDevice == null)
            return false;

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        return manager != null && manager.hasPermission(usbDevice);
    }

    /**
     * Returns the first bulk endpoint whose direction equals the given UsbConstants value, such as
     * USB_DIR_IN for reading; returns null when the interface has no such endpoint, for example
     * when it offers only interrupt endpoints.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if ((usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                    (usbEndpoint.getDirection() == direction)) {
                return usbEndpoint;
            }
        }
        return null;
    }

    /**
     * Prefers a CDC interface (data or communications class) and otherwise falls back
     * to interface 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == usbInterface.getInterfaceClass() || UsbConstants.USB_CLASS_COMM == usbInterface.getInterfaceClass()) {
                return usbInterface;
            }
        }
        // Reached when no interface has a CDC class, so a device with only vendor-specific
        // interfaces gets its first one.
        return usbDevice.getInterface(0);
    }

    /**
     * 获取POS设备，一般PAX厂商的发卡器也返回为有效设备
     *
     * @param context 上下文
     * @return POS设备
     */
    public static UsbDevice getDevice(Context context) {
        // When several PAX devices are attached, the first one in the helper's list order is
        // returned.
        ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfos = usbHost.getPeerDevice();
        if (usbDeviceInfos == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : usbDeviceInfos) {
            if (iUsbDeviceInfo.isPaxDevice()) {
                return iUsbDeviceInfo.getDevice();
            }
        }
        return null;
    }

    public static UsbDevice getDevice(Context context, String name) {
        ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfos = usbHost.getPeerDevice();
        if (usbDeviceInfos == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : usbDeviceInfos) {
            // The name compared is UsbDevice.getDeviceName, the name the system assigns to the
            // attached device, and the entry must also be a PAX device.
            if (iUsbDeviceInfo.isPaxDevice() && name.equals(iUsbDeviceInfo.getDevice().getDeviceName())) {
                return iUsbDeviceInfo.getDevice();
            }
        }
        return null;
    }

    public static List<UsbDevice> getDevices(Context context) {
        ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfos = usbHost.getPeerDevice();
        List<UsbDevice> devices = new ArrayList<>();
        // A null peer list gives null, while a list with no PAX entry gives an empty list, so
        // callers must handle both.
        if (usbDeviceInfos == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : usbDeviceInfos) {
            if (iUsbDeviceInfo.isPaxDevice()) {
                devices.add(iUsbDeviceInfo.getDevice());
            }
        }
        return devices;
    }

    /**
     * 请求Usb权限，异步的操作，也可能不会触发弹框，需根据结果广播来处理结果
     * 建议该接口在activity content context 的环境中使用（Andoid系统限制）
     * 也可通过UsbManager.hasPermission 来判断是否已取得权限
     */
    public static void requestPermission(Context context, UsbManager manager, UsbDevice usbDevice) {
        PendingIntent permissionIntent;
        // Android 12 and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE is
        // set there, while older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE);
        }else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }

        // The call returns at once, and the answer arrives only through the ACTION_USB_PERMISSION
        // broadcast.
        manager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * 注册广播，以便监听权限结果
     * @param context {@link android.content.Context}
     * @param permissionCallback callback
     */
    public static void registerPermissionGrantBroadcast(Context context, final UsbPermissionCallback permissionCallback, final UsbDevice device) {
        // The receiver judges the result by asking UsbManager.hasPermission about the captured
        // device rather than reading extras from the intent.
        BroadcastReceiver usbPermissionGrant = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    synchronized (this) {
                        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        // With a null device neither callback runs, though the receiver still
                        // unregisters itself.
                        if (device != null) {
                            if (manager.hasPermission(device)) {
                                permissionCallback.onGranted(device);
                            } else {
                                permissionCallback.onFail();
                            }
                        }
                    }
                }

                // This runs for any broadcast the receiver gets, so it stops listening after the
                // first one whatever its action.
                context.unregisterReceiver(this);
            }
        };

        // Registration has to happen before requestPermission, or the result broadcast could
        // arrive with no receiver listening.
        context.registerReceiver(usbPermissionGrant, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public static void registerAttachDeviceBroadcast(Context context, final Runnable detachDeviceCallback) {
        // Runs the callback on ACTION_USB_DEVICE_DETACHED only when the removed device has the
        // same vendor and product IDs as the device getDevice finds at registration. The system
        // drops a device from the list before it sends that broadcast.
        final UsbDevice device = getDevice(context);
        BroadcastReceiver deviceDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // If no PAX device was attached at registration, device is null and the
                    // callback never runs.
                    if (detachedDevice != null && device != null && detachedDevice.getProductId() == device.getProductId() && detachedDevice.getVendorId() == device.getVendorId()) {
                        detachDeviceCallback.run();
                    }
                }
            }
        };

        context.registerReceiver(deviceDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * Does nothing when permission is already held. With no device attached, a toast is shown and
     * no receiver is registered nor request sent. Toasts here need a thread with a Looper.
     */
    public static void requestUSBPermissionIfNeed(final Context context) {
        if (!hasPermission(context)) {
            // The device is looked up again after hasPermission made the same lookup, and both
            // take the first PAX device.
            final UsbDevice device = USBUtil.getDevice(context);
            if (device == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                CommLog.v("Please plug in the POS machine with USB.");
                return;
            }
            // The callback's own device parameter shadows the outer one, and each result only
            // shows a toast and writes a log line.
            USBUtil.registerPermissionGrantBroadcast(context, new USBUtil.UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice device) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted Fail");
                }
            }, device);

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            USBUtil.requestPermission(context, usbManager, device);
        }
    }

    /**
     * Follows the same flow for a device the caller chooses; a null device fails hasPermission and
     * ends at the plug-in toast, which likewise needs a thread with a Looper.
     */
    public static void requestUSBPermissionIfNeed(final Context context, final UsbDevice device) {
        if (!hasPermission(context, device)) {
            if (device == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                CommLog.v("Please plug in the POS machine with USB.");
                return;
            }
            USBUtil.registerPermissionGrantBroadcast(context, new USBUtil.UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice device) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted Fail");
                }
            }, device);

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            USBUtil.requestPermission(context, usbManager, device);
        }
    }

    /**
     * Called by the permission receiver: onGranted receives the device when hasPermission reports
     * true, and onFail runs otherwise.
     */
    public interface UsbPermissionCallback {
        void onGranted(UsbDevice device);

        void onFail();
    }
}
