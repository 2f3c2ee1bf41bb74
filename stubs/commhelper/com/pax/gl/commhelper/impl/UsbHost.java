// Stand-in for the terminal maker's comm helper library, which can't be had here: see README.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

/**
 * A USB host channel over Android's UsbManager: bulk transfers on the interface's bulk endpoints.
 */
class UsbHost implements ICommUsbHost {

    private static final int RECV_TIMEOUT = 10;

    private final UsbManager manager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private int sendTimeout;

    UsbHost(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        if (manager == null)
            return null;
        ArrayList<IUsbDeviceInfo> infos = new ArrayList<>();
        for (final UsbDevice usbDevice : manager.getDeviceList().values()) {
            infos.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return usbDevice;
                }

                @Override
                public boolean isPaxDevice() {
                    return usbDevice.getVendorId() == PaxGLComm.TERMINAL_VENDOR_ID;
                }
            });
        }
        return infos;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int unused) {
        this.device = device;
        this.usbInterface = usbInterface != null ? usbInterface : device.getInterface(0);
    }

    @Override
    public void connect() throws CommException {
        if (manager == null || !manager.hasPermission(device))
            throw new CommException("No permission to access the USB device");
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null)
            throw new CommException("Cannot open the USB device");
        if (!conn.claimInterface(usbInterface, true)) {
            conn.close();
            throw new CommException("Cannot claim the USB interface");
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                in = endpoint;
            else
                out = endpoint;
        }
        connection = conn;
    }

    @Override
    public void disconnect() {
        if (connection == null)
            return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    @Override
    public void send(byte[] data) throws CommException {
        if (connection == null)
            throw new CommException("Not connected");
        if (connection.bulkTransfer(out, data, data.length, sendTimeout) < 0)
            throw new CommException("USB send failed");
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        if (connection == null)
            throw new CommException("Not connected");
        byte[] buf = new byte[in.getMaxPacketSize()];
        int len = connection.bulkTransfer(in, buf, buf.length, RECV_TIMEOUT);
        byte[] got = new byte[Math.max(len, 0)];
        System.arraycopy(buf, 0, got, 0, got.length);
        return got;
    }

    /** A receive here never waits, so there is nothing to cancel. */
    @Override
    public void cancelRecv() {
    }

    /** Nothing is buffered here. */
    @Override
    public void reset() {
    }

    @Override
    public void setSendTimeout(int timeout) {
        sendTimeout = timeout;
    }

    /** recvNonBlocking does not wait, so the receive timeout is not used. */
    @Override
    public void setRecvTimeout(int timeout) {
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return connection != null && manager.getDeviceList().containsKey(device.getDeviceName())
                ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }
}
