/*
 * Connection settings for USB mode: an optional device name that picks one attached device, plus a
 * port channel byte that only this class can set and that defaults to 0.
 */
package com.pax.poscomm.usb.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.ConnectCfg;
import com.pax.poscomm.utils.CommLog;

import java.util.Objects;

@Keep
public class USBCfg extends ConnectCfg {

    private String deviceName = "";

    private byte portChannle;

    private void setPortChannle(byte portChannle) {
        this.portChannle = portChannle;
    }

    public byte getPortChannle() {
        return portChannle;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    // USB connection does not support a connect timeout.
    @Override
    public void setTimeOut(String timeOut) {
        // The value is dropped and only logged, so getTimeOut keeps whatever the parent holds.
        CommLog.e("Connect timeout is not supported in USB mode");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof USBCfg)) return false;
        if (!super.equals(o)) return false;
        USBCfg usbCfg = (USBCfg) o;
        return portChannle == usbCfg.portChannle &&
                deviceName.equals(usbCfg.deviceName);
    }

    /**
     * deviceName is left out of the hash, which still agrees with equals because equal configs
     * hash the same.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portChannle);
    }
}
