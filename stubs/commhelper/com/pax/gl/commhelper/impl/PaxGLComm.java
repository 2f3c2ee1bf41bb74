// Stand-in for the terminal maker's comm helper library, which can't be had here: see README.
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommUsbHost;

public class PaxGLComm {

    /** The vendor ID of this stand-in's terminals: isPaxDevice looks for it. */
    public static final int TERMINAL_VENDOR_ID = 0x1234;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost(context);
    }
}
