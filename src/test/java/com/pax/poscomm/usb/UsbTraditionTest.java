/*
 * Robolectric tests of the "tradition" USB channel against StubTerminal, which echoes back what is
 * written. They cover which device connect chooses, reading a write back in parts, read timeouts,
 * recovery after an unplug, repeated disconnect and the config string. The channel helper makes a
 * fresh config and channel on each call. The first test shows that an empty device name lets
 * connect choose a terminal itself.
 */
package com.pax.poscomm.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubTerminal.class)
public class UsbTraditionTest {

    private static final String FIRST = "/dev/bus/usb/001/001";
    private static final String SECOND = "/dev/bus/usb/001/002";
    private final Context context = RuntimeEnvironment.getApplication();

    private BaseConnection channel(String deviceName) {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        ((USBCfg) builder.createConnectConfig("USB")).setDeviceName(deviceName);
        return ProxyUtils.getConnectImpl(builder.build(), "tradition");
    }

    @Test
    public void connectTakesTheFirstTerminalOrTheNamedOne() {
        // Nothing is plugged in yet, so connect fails with -50.
        assertEquals(-50, channel("").connect());
        // SECOND has a vendor ID other than the terminal one and no permission. Plugged first, it
        // heads the device list, as the next assert checks.
        StubTerminal.plug(context, SECOND, 0x0bda, false);
        StubTerminal.plug(context, FIRST, true);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertEquals(SECOND, manager.getDeviceList().values().iterator().next().getDeviceName());
        // Connect still succeeds, so the channel passed over the non-terminal at the head of the
        // list and took FIRST.
        assertEquals(0, channel("").connect());
        // The third device is a terminal without permission. Naming FIRST still connects, while
        // naming the third device fails with -50.
        StubTerminal.plug(context, "/dev/bus/usb/001/003", false);
        assertEquals(0, channel(FIRST).connect());
        assertEquals(-50, channel("/dev/bus/usb/001/003").connect());
    }

    @Test
    public void readGivesBackWhatWasWrittenAndKeepsTheRestOfAChunk() {
        StubTerminal.plug(context, FIRST, true);
        BaseConnection usb = channel("");
        assertEquals(0, usb.connect());
        // With CHUNK + 6 bytes, StubTerminal queues one 64-byte chunk and one 6-byte chunk.
        byte[] sent = new byte[StubTerminal.CHUNK + 6];
        for (int i = 0; i < sent.length; i++)
            sent[i] = (byte) i;
        assertEquals(0, usb.writeBuffer(sent, 0));
        byte[] got = new byte[sent.length];
        // The 10-byte read takes part of the first chunk. The second read must return the other 54
        // bytes plus the 6-byte chunk, so the channel keeps leftovers and reads across chunks.
        assertEquals(10, usb.readBuffer(got, 10, 1000));
        byte[] rest = new byte[sent.length];
        assertEquals(sent.length - 10, usb.readBuffer(rest, sent.length - 10, 1000));
        System.arraycopy(rest, 0, got, 10, sent.length - 10);
        assertArrayEquals(sent, got);
    }

    @Test
    public void readWithNothingComingReturnsZeroAfterItsTimeout() {
        StubTerminal.plug(context, FIRST, true);
        BaseConnection usb = channel("");
        usb.connect();
        long start = System.currentTimeMillis();
        // With nothing echoed, the read waits its full 100 ms and returns 0 rather than a negative
        // code.
        assertEquals(0, usb.readBuffer(new byte[8], 8, 100));
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    public void writeAfterUnplugFailsAndReconnectsOnceATerminalIsBack() {
        UsbDevice device = StubTerminal.plug(context, FIRST, true);
        BaseConnection usb = channel("");
        usb.connect();
        StubTerminal.unplug(context, device);
        // The channel has lost its device, so the write returns -50.
        assertEquals(-50, usb.writeBuffer(new byte[]{1}, 0));
        StubTerminal.plug(context, SECOND, true);
        // With another terminal plugged in, the next write succeeds with no explicit connect, and
        // its echo reads back from SECOND.
        assertEquals(0, usb.writeBuffer(new byte[]{1, 2}, 0));
        byte[] got = new byte[2];
        assertEquals(2, usb.readBuffer(got, 2, 1000));
        assertArrayEquals(new byte[]{1, 2}, got);
    }

    @Test
    public void disconnectTwiceIsHarmless() {
        StubTerminal.plug(context, FIRST, true);
        BaseConnection usb = channel("");
        usb.connect();
        usb.disconnect();
        // This second disconnect must not throw; the test passes only if both calls return.
        usb.disconnect();
    }

    @Test
    public void commCfgStrNamesTypeDeviceAndTimeout() {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        ((USBCfg) builder.createConnectConfig("USB")).setDeviceName(FIRST);
        CommCfg cfg = builder.build();
        // The expected text is built from the config's own timeout, so the default value is not
        // written out here.
        assertEquals("CommSetting{type:USB, deviceName:" + FIRST + ", timeOut:" + cfg.getConnectCfg().getTimeOut() + "}",
                ProxyUtils.getConnectImpl(cfg, "tradition").getCommCfgStr(cfg));
    }
}
