/*
 * Abstract layer between BaseConnection and the USB channels; it only passes the CommCfg up and
 * adds no behaviour.
 */
package com.pax.poscomm.usb;

import android.support.annotation.Keep;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;

/**
 * A USB connection to the terminal.
 */
@Keep
public abstract class USBConnection extends BaseConnection {

    public USBConnection(CommCfg commCfg) {
        super(commCfg);
    }
}
