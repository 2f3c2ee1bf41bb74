/*
 * Holds the network destination for a connection, made up of an IP, a port, a path and a JSON
 * flag, on top of the shared ConnectCfg settings. Each setter that takes text returns false and
 * keeps the previous value when it rejects the input, so callers can check the result before
 * connecting.
 */
package com.pax.poscomm.net.config;

import android.support.annotation.Keep;

import com.pax.poscomm.config.ConnectCfg;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;

import java.util.Objects;

@Keep
public class NETCfg extends ConnectCfg {

    /**
     * Defaults are an empty IP and path, and port 0 until setDestPort accepts a value.
     */
    private String destip = "";
    private int destport;
    private String path = "";
    private boolean isJson = false;

    public String getPath() {
        return path;
    }

    /**
     * Input that StringUtils.isEmpty reports as empty is rejected and the previous path is kept.
     */
    public boolean setPath(String path) {
        if (StringUtils.isEmpty(path))
            return false;
        this.path = path;
        return true;
    }

    /**
     * Follows the same rule as setPath: only emptiness is checked, not the address format.
     */
    public boolean setDestIP(String ip) {
        if (StringUtils.isEmpty(ip))
            return false;
        this.destip = ip;
        return true;
    }

    public String getDestIP() {
        return destip;
    }

    /**
     * Accepts only a numeric string whose value lies from 1 to 65535, so "0" or "70000" return
     * false. A parse failure such as overflow is logged and also returns false.
     */
    public boolean setDestPort(String port) {
        try {
            if (!StringUtils.isNumStr(port)) {
                return false;
            }
            int portNumber = Integer.parseInt(port);
            if (portNumber < 1 || portNumber > 65535)
                return false;
            this.destport = portNumber;
            return true;
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            return false;
        }
    }

    public int getDestPort() {
        return destport;
    }

    public boolean isJson() {
        return isJson;
    }

    public void setJson(boolean json) {
        isJson = json;
    }

    /**
     * Equality covers the parent's fields plus port, IP and path, so two configs that differ only
     * in isJson compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NETCfg)) return false;
        if (!super.equals(o)) return false;
        NETCfg netCfg = (NETCfg) o;
        return destport == netCfg.destport &&
                destip.equals(netCfg.destip) &&
                path.equals(netCfg.path);
    }

    /**
     * Hashes the same fields that equals compares, so equal configs give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), destip, destport, path);
    }
}
