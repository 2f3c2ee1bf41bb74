/*
 * Abstract channel to the terminal that subclasses implement to open, reset and close a link and
 * to move bytes with per-call timeouts. It keeps the CommCfg it was built with in commCfg for
 * them.
 */
package com.pax.poscomm.base.connection;

import android.support.annotation.Keep;

import com.pax.poscomm.config.CommCfg;

/**
 * A connection to the terminal.
 */
@Keep
public abstract class BaseConnection {

    protected CommCfg commCfg;

    public BaseConnection(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    public abstract int connect();

    public abstract void disconnect();

    public abstract void reset();

    public abstract int writeBuffer(byte[] bData, int timeout);

    public abstract int readBuffer(byte[] bbuf, int size, int timeout);

    public abstract String getCommCfgStr(CommCfg commCfg);
}
