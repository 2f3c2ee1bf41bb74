/*
 * Robolectric tests of the settings classes and the builder. They fix which values the NETCfg and
 * USBCfg setters accept and that rejected input keeps the old value. They also fix which fields
 * equals compares and that ConfigBuilder with ProxyUtils picks the classes matching the type. Each
 * test makes fresh objects, so nothing carries between tests.
 */
package com.pax.poscomm.config;

import com.pax.poscomm.net.config.NETCfg;
import com.pax.poscomm.usb.config.USBCfg;
import com.pax.poscomm.usb.tradition.USB_tradition;
import com.pax.poscomm.utils.ProxyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void destPortTakesOneTo65535AndKeepsTheOldPortOtherwise() {
        NETCfg cfg = new NETCfg();
        // These are both ends of the accepted range; setDestPort reports acceptance through its
        // boolean result.
        assertTrue(cfg.setDestPort("1"));
        assertTrue(cfg.setDestPort("65535"));
        // The bad values are zero, one past the top, a non-digit, empty, null and a number too
        // long for an int. The assert message names the input that failed.
        for (String bad : new String[]{"0", "65536", "8o", "", null, "99999999999"})
            assertFalse(bad, cfg.setDestPort(bad));
        // The last accepted port, 65535, survives every rejected call.
        assertEquals(65535, cfg.getDestPort());
    }

    @Test
    public void emptyTextKeepsTheOldValue() {
        NETCfg cfg = new NETCfg();
        cfg.setDestIP("127.0.0.1");
        cfg.setPath("/pay");
        cfg.setTimeOut("5000");
        assertFalse(cfg.setDestIP(""));
        assertFalse(cfg.setPath(null));
        // setTimeOut returns nothing, so rejection of "5s" is checked through getTimeOut below.
        cfg.setTimeOut("5s");
        assertEquals("127.0.0.1", cfg.getDestIP());
        assertEquals("/pay", cfg.getPath());
        assertEquals("5000", cfg.getTimeOut());
    }

    @Test
    public void netEqualsIgnoresJsonAndComparesTheRest() {
        NETCfg a = new NETCfg();
        NETCfg b = new NETCfg();
        // a and b differ in the json flag yet stay equal, with equal hashes, so that flag is
        // outside equals.
        b.setJson(true);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Each later step makes one more field equal and changes the next. Each assert can then
        // fail only on timeout, destIP, destPort and path in turn.
        b.setTimeOut("1");
        assertNotEquals(a, b);
        a.setTimeOut("1");
        a.setDestIP("127.0.0.1");
        assertNotEquals(a, b);
        b.setDestIP("127.0.0.1");
        b.setDestPort("80");
        assertNotEquals(a, b);
        a.setDestPort("80");
        a.setPath("/a");
        assertNotEquals(a, b);
    }

    @Test
    public void usbKeepsItsTimeoutAndComparesDeviceNames() {
        USBCfg a = new USBCfg();
        String timeOut = a.getTimeOut();
        // USBCfg ignores this call: the timeout from before "1" stays.
        a.setTimeOut("1");
        assertEquals(timeOut, a.getTimeOut());
        USBCfg b = new USBCfg();
        assertEquals(a, b);
        b.setDeviceName("/dev/bus/usb/001/002");
        assertNotEquals(a, b);
    }

    @Test
    public void builderMakesTheSettingsOfTheType() {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication());
        assertTrue(builder.createConnectConfig("USB") instanceof USBCfg);
        CommCfg usb = builder.build();
        assertEquals("USB", usb.getType());
        assertTrue(usb.getConnectCfg() instanceof USBCfg);
        // "USB" with "tradition" resolves to USB_tradition. No class matches "port", so the result
        // is null.
        assertTrue(ProxyUtils.getConnectImpl(usb, "tradition") instanceof USB_tradition);
        assertNull(ProxyUtils.getConnectImpl(usb, "port"));

        // Reusing the builder replaces both type and settings, and each later build carries the
        // new ones.
        builder.createConnectConfig("NET");
        assertEquals("NET", builder.build().getType());
        assertTrue(builder.build().getConnectCfg() instanceof NETCfg);
    }
}
