/*
 * Creates, by reflection, the BaseConnection for a config's type and a channel name, and logs and
 * returns null when that fails.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;

@Keep
public class ProxyUtils {

    /**
     * Makes the connection for the config's type and the channel, found by name: type "USB" with
     * channel "tradition" is com.pax.poscomm.usb.tradition.USB_tradition. Null when there is none.
     */
    public static BaseConnection getConnectImpl(CommCfg commCfg, String channelType) {
        String type = commCfg.getType();
        // Type "NET" with channel "x" gives com.pax.poscomm.net.x.NET_x; the channel name is used
        // exactly as given.
        String className = "com.pax.poscomm." + type.toLowerCase() + "." + channelType + "." + type + "_" + channelType;
        try {
            // The class needs a public constructor taking CommCfg. A null type throws at
            // toLowerCase, before the try, so it is not caught.
            return (BaseConnection) Class.forName(className).getConstructor(CommCfg.class).newInstance(commCfg);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            return null;
        }
    }
}
