// Stand-in for a payment terminal on USB, for tests under Robolectric (see README): plugs a
// terminal into ShadowUsbManager and, as the shadow of its UsbDeviceConnection, echoes back on the
// bulk IN endpoint, chunk by chunk, what was sent to the bulk OUT endpoint.
package com.pax.poscomm.terminal;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.pax.gl.commhelper.impl.PaxGLComm;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StubTerminal {

    public static final int CHUNK = 64;

    @RealObject
    private UsbDeviceConnection realConnection;
    private final Deque<byte[]> echo = new ArrayDeque<>();

    /** Plugs in a terminal of the comm helper's vendor with a CDC data interface. */
    public static UsbDevice plug(Context context, String name, boolean permission) {
        return plug(context, name, PaxGLComm.TERMINAL_VENDOR_ID, permission);
    }

    public static UsbDevice plug(Context context, String name, int vendorId, boolean permission) {
        UsbInterface data = new UsbInterface(0, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, CHUNK, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, CHUNK, 0)});
        UsbDevice device = device(name, vendorId, data);
        shadowOf(manager(context)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static UsbDevice device(String name, int vendorId, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, 0x0001, 0, 0, 0, "stub", "terminal", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public static void unplug(Context context, UsbDevice device) {
        shadowOf(manager(context)).removeUsbDevice(device);
    }

    private static UsbManager manager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Always true here, whereas Android's claimInterface returns false when the interface
        // cannot be claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Does nothing here, whereas Android's close releases the device connection.
     */
    @Implementation
    protected void close() {
    }

    /** -1 once the terminal is unplugged, and on IN when nothing is there to echo. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The timeout is ignored: an IN transfer with nothing queued returns at once, whereas
        // Android's bulkTransfer waits up to the timeout. An OUT transfer always accepts the full
        // length.
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        if (!manager(RuntimeEnvironment.getApplication()).getDeviceList().containsKey(device.getDeviceName()))
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; i < length; i += endpoint.getMaxPacketSize())
                echo.add(Arrays.copyOfRange(buffer, i, Math.min(length, i + endpoint.getMaxPacketSize())));
            return length;
        }
        byte[] chunk = echo.poll();
        if (chunk == null)
            return -1;
        int len = Math.min(chunk.length, length);
        System.arraycopy(chunk, 0, buffer, 0, len);
        return len;
    }
}
