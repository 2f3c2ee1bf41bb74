/*
 * Checks whether a USB channel works by opening a real connection of the given channel type and
 * closing it again. supportUSB and supportPort build a USB config from a Context and test the
 * channel types tradition and port.
 */
package com.pax.poscomm.usb.utils;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;

@Keep
public class USBProxyUtils {

    /**
     * 这个方法是一个阻塞的过程，请尽量在子线程中操作
     */
    public static boolean isChannelSupported(CommCfg commCfg, String channelType) {

        boolean result = false;
        BaseConnection usbConnect = ProxyUtils.getConnectImpl(commCfg, channelType);

        // When no implementation exists for the channel type, the channel counts as unsupported.
        if (usbConnect != null) {
            result = (usbConnect.connect() >= 0);
        }

        // Only a successful connect is followed by disconnect, so the check leaves no link open.
        if (result) {
            usbConnect.disconnect();
        }

        return result;
    }

    /**
     * Builds a config that sets only the context and the USB connect type, so no device name is
     * chosen.
     */
    private static boolean isChannelSupported(Context context, String channelType) {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        builder.createConnectConfig("USB");

        return isChannelSupported(builder.build(), channelType);
    }

    public static boolean supportUSB(@NonNull Context context) {
        boolean isSupport = isChannelSupported(context, "tradition");
        CommLog.v("Support USB: " + isSupport);
        return isSupport;
    }

    public static boolean supportPort(@NonNull Context context) {
        boolean isSupport = isChannelSupported(context, "port");
        CommLog.v("Support Port: " + isSupport);
        return isSupport;
    }
}
