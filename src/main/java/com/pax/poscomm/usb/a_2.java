package com.pax.poscomm.usb;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;

/**
 * A USB connection to the terminal.
 */
@Keep
public abstract class a_2 extends com.pax.poscomm.base.connection.a_2 {

    public a_2(CommCfg commCfg) {
        super(commCfg);
    }
}
