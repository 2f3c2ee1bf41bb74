// Stand-in for the terminal maker's comm helper library, which can't be had here: see README.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        /** True when the device has the terminal vendor ID. */
        boolean isPaxDevice();
    }

    /** The attached devices, null when there is no USB service. */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /** A null interface means interface 0. The stand-in does not use the last argument. */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int unused);
}
