/*
 * Runs the whole USB path once under Robolectric and prints the results without asserting
 * anything. It plugs a permitted terminal into the shadow USB manager and builds a "USB" config
 * naming it. It then gets the "tradition" channel by reflection, connects, writes a message, reads
 * the echo, prints both with the config string and disconnects.
 */
package com.pax.poscomm.example;

import android.content.Context;

import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.terminal.StubTerminal;
import com.pax.poscomm.usb.config.USBCfg;
import com.pax.poscomm.utils.ProxyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The host's side of an echo with the stand-in terminal: mvn -q test -Dtest=UsbEchoExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubTerminal.class)
public class UsbEchoExample {

    @Test
    public void echo() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the same device name as the config below, with permission granted, so connect
        // can open it.
        StubTerminal.plug(context, "/dev/bus/usb/001/002", true);

        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        ((USBCfg) builder.createConnectConfig("USB")).setDeviceName("/dev/bus/usb/001/002");
        CommCfg config = builder.build();
        BaseConnection usb = ProxyUtils.getConnectImpl(config, "tradition");

        System.out.println("connect: " + usb.connect());
        byte[] message = "Hello, terminal".getBytes(StandardCharsets.UTF_8);
        usb.writeBuffer(message, 0);
        byte[] reply = new byte[message.length];
        // The read asks for exactly the message length and waits up to 1000 ms. Math.max below
        // keeps a negative result from making the String constructor throw.
        int length = usb.readBuffer(reply, reply.length, 1000);
        System.out.println("sent:     " + new String(message, StandardCharsets.UTF_8));
        System.out.println("received: " + new String(reply, 0, Math.max(length, 0), StandardCharsets.UTF_8));
        System.out.println(usb.getCommCfgStr(config));
        usb.disconnect();
    }
}
