/*
 * Immutable bundle of an Android Context, a connection type string and that type's ConnectCfg, put
 * together through ConfigBuilder. Create the builder with the context, call createConnectConfig to
 * choose the type and fill in the settings it returns, then call build. The built CommCfg holds
 * the same settings object as the builder, so later edits through it show in the built config.
 */
package com.pax.poscomm.config;

import android.content.Context;
import android.support.annotation.Keep;

import com.pax.poscomm.net.config.NETCfg;
import com.pax.poscomm.usb.config.USBCfg;

/**
 * What a connection needs: the context, the connection type ("USB" or a network type) and its
 * settings. Made with ConfigBuilder.
 */
@Keep
public class CommCfg {

    private final Context context;
    private final String type;
    private final ConnectCfg connectCfg;

    private CommCfg(ConfigBuilder builder) {
        context = builder.context;
        type = builder.type;
        connectCfg = builder.connectCfg;
    }

    public Context getContext() {
        return context;
    }

    public String getType() {
        return type;
    }

    public ConnectCfg getConnectCfg() {
        return connectCfg;
    }

    @Keep
    public static class ConfigBuilder {

        private final Context context;
        private String type;
        private ConnectCfg connectCfg;

        public ConfigBuilder(Context context) {
            this.context = context;
        }

        /**
         * "USB" makes a USBCfg, any other type a NETCfg. The settings are returned to be filled in.
         */
        public ConnectCfg createConnectConfig(String type) {
            this.type = type;
            // The literal is on the left, so a null type gives a NETCfg instead of throwing. The
            // match is case-sensitive, so "usb" also gives a NETCfg.
            connectCfg = "USB".equals(type) ? new USBCfg() : new NETCfg();
            return connectCfg;
        }

        /**
         * Before createConnectConfig, build gives a null type and null settings. Each build makes
         * a new CommCfg, but all of them share the builder's current settings object.
         */
        public CommCfg build() {
            return new CommCfg(this);
        }
    }
}
