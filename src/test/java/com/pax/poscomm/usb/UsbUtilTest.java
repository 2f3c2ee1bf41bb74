/*
 * Robolectric tests of USBUtil and USBProxyUtils with devices from StubTerminal. They cover which
 * attached devices count as terminals, how an interface and its bulk endpoints are chosen, the
 * permission request with its toasts and receiver, the detach callback and the support checks. The
 * answerPermission and detach helpers send a broadcast and then idle the main looper so that the
 * receivers run before the asserts.
 */
package com.pax.poscomm.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.pax.poscomm.terminal.StubTerminal;
import com.pax.poscomm.usb.utils.USBProxyUtils;
import com.pax.poscomm.usb.utils.USBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubTerminal.class)
public class UsbUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void devicesAreOnlyTheTerminals() {
        // Vendor 0x0bda is not the terminal vendor, so, permission or not, no terminal is found.
        StubTerminal.plug(context, "/dev/bus/usb/001/001", 0x0bda, true);
        assertNull(USBUtil.getDevice(context));
        assertTrue(USBUtil.getDevices(context).isEmpty());
        UsbDevice a = StubTerminal.plug(context, "/dev/bus/usb/001/002", true);
        UsbDevice b = StubTerminal.plug(context, "/dev/bus/usb/001/003", true);
        assertEquals(2, USBUtil.getDevices(context).size());
        assertTrue(USBUtil.getDevices(context).containsAll(Arrays.asList(a, b)));
        // Lookup by name returns the very UsbDevice that was plugged in. The name of an attached
        // non-terminal gives null.
        assertSame(b, USBUtil.getDevice(context, "/dev/bus/usb/001/003"));
        assertNull(USBUtil.getDevice(context, "/dev/bus/usb/001/001"));
    }

    @Test
    public void interfaceAndEndpoints() {
        UsbInterface vendor = new UsbInterface(0, 0, "vendor", 255, 0, 0);
        UsbInterface cdc = new UsbInterface(1, 0, "data", 10, 0, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // cdc lists an interrupt endpoint first, so getEndPoint must skip non-bulk endpoints.
        // Address 0x81 has the IN direction bit and 0x02 does not.
        cdc.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1), in, out});
        vendor.setEndpoints(new Parcelable[]{in});
        // The data interface is chosen even though vendor comes first. With only vendor and hid,
        // vendor is chosen.
        assertSame(cdc, USBUtil.getInterface(StubTerminal.device("a", 1, vendor, cdc)));
        assertSame(vendor, USBUtil.getInterface(StubTerminal.device("b", 1, vendor, new UsbInterface(1, 0, "hid", 3, 0, 0))));
        assertSame(in, USBUtil.getEndPoint(cdc, UsbConstants.USB_DIR_IN));
        assertSame(out, USBUtil.getEndPoint(cdc, UsbConstants.USB_DIR_OUT));
        // vendor has only an IN endpoint, so asking for OUT gives null.
        assertNull(USBUtil.getEndPoint(vendor, UsbConstants.USB_DIR_OUT));
    }

    @Test
    public void permissionIsAskedOnlyWhenMissing() {
        // With no device attached, hasPermission is false and the request only shows the plug-in
        // toast.
        assertFalse(USBUtil.hasPermission(context));
        USBUtil.requestUSBPermissionIfNeed(context);
        assertEquals("Please plug in the POS machine with USB.", ShadowToast.getTextOfLatestToast());

        UsbDevice device = StubTerminal.plug(context, "/dev/bus/usb/001/002", false);
        assertFalse(USBUtil.hasPermission(context, device));
        USBUtil.requestUSBPermissionIfNeed(context);
        // null sends the result without granting, so the refusal toast follows. Granting the
        // device first, below, gives the success toast.
        answerPermission(null);
        assertEquals("No permission to access the USB device", ShadowToast.getTextOfLatestToast());
        USBUtil.requestUSBPermissionIfNeed(context, device);
        answerPermission(device);
        assertEquals("Get permission to access the USB device", ShadowToast.getTextOfLatestToast());

        // Once the device is granted, hasPermission without a device finds it. Another request
        // then shows no toast, and no broadcast receiver remains registered.
        assertTrue(USBUtil.hasPermission(context));
        ShadowToast.reset();
        USBUtil.requestUSBPermissionIfNeed(context);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** Plays the user: grants the device, when given, and sends the permission result. */
    private void answerPermission(UsbDevice granted) {
        if (granted != null)
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(granted, true);
        // The action string is read by reflection from USBUtil's static field
        // ACTION_USB_PERMISSION, so the test follows any change to its value.
        context.sendBroadcast(new Intent((String) ReflectionHelpers.getStaticField(USBUtil.class, "ACTION_USB_PERMISSION")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detachOfTheTerminalRunsTheCallback() {
        UsbDevice terminal = StubTerminal.plug(context, "/dev/bus/usb/001/002", true);
        // A one-element array lets the anonymous Runnable change the count, since captured locals
        // must be effectively final.
        final int[] runs = {0};
        USBUtil.registerAttachDeviceBroadcast(context, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        // Detaching a non-terminal leaves the count at 0; detaching the terminal runs the callback
        // exactly once.
        detach(StubTerminal.device("/dev/bus/usb/001/009", 0x0bda));
        assertEquals(0, runs[0]);
        detach(terminal);
        assertEquals(1, runs[0]);
    }

    /** As the system does: the device leaves the list before the broadcast. */
    private void detach(UsbDevice device) {
        StubTerminal.unplug(context, device);
        // The device goes in EXTRA_DEVICE, as in a real detach broadcast, and idling delivers it.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbIsSupportedWithAPermittedTerminal() {
        UsbDevice device = StubTerminal.plug(context, "/dev/bus/usb/001/002", false);
        // A terminal without permission is not enough. After the shadow grants it, supportUSB is
        // true, while supportPort stays false here.
        assertFalse(USBProxyUtils.supportUSB(context));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        assertTrue(USBProxyUtils.supportUSB(context));
        assertFalse(USBProxyUtils.supportPort(context));
    }
}
