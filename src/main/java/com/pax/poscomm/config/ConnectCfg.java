/*
 * Base settings object holding the connect timeout as a digit string, by default 30000, which only
 * StringUtils.isNumStr-approved text can replace; equals and hashCode use that string alone.
 */
package com.pax.poscomm.config;

import android.support.annotation.Keep;

import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;

/**
 * Base of the connection settings: holds the connect timeout, in milliseconds.
 */
@Keep
public class ConnectCfg {

    private String timeOut = "30000";

    public String getTimeOut() {
        return timeOut;
    }

    /**
     * Keeps only a numeric string; anything else is logged and the old value stays.
     */
    public void setTimeOut(String timeOut) {
        if (!StringUtils.isNumStr(timeOut)) {
            CommLog.e("Invalid connect timeout: " + timeOut);
            return;
        }
        this.timeOut = timeOut;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectCfg)) return false;
        // The check is instanceof, not getClass, so instances of two different subclasses with the
        // same timeout text are equal under this method. The comparison is of text, so "030000"
        // and "30000" differ.
        return timeOut.equals(((ConnectCfg) o).timeOut);
    }

    @Override
    public int hashCode() {
        return timeOut.hashCode();
    }
}
