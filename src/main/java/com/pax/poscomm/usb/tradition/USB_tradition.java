/*
 * Runs a USB host link to an attached PAX device through the PaxGLComm helper and provides the
 * connect, write, read, reset and disconnect operations of USBConnection. connect must succeed
 * before reset, writeBuffer or readBuffer, since they use the IComm it creates, and disconnect
 * clears that IComm. Each write first probes the link and tries one reconnect if it dropped. Reads
 * pull chunks with non-blocking receives into a buffer that is kept across calls, so bytes beyond
 * what one call asked for are returned by the next. The lock guards link setup, teardown and
 * refilling that buffer.
 */
package com.pax.poscomm.usb.tradition;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.usb.USBConnection;
import com.pax.poscomm.usb.config.USBCfg;
import com.pax.poscomm.usb.utils.USBUtil;
import com.pax.poscomm.utils.CommLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Keep
public class USB_tradition extends USBConnection {

    /**
     * Send timeout used when writeBuffer is given zero or a negative value.
     */
    public static final int TIMEOUT_WRITE = 5000;
    private IComm iComm;
    private Lock lock = new ReentrantLock();
    private boolean isConnected;
    /**
     * Holds the last chunk returned by recvNonBlocking; together with indexHasReadFromReadBuffer
     * it marks the bytes not yet handed to a caller, and reset clears both.
     */
    private byte[] currentReadBuffer;
    private int indexHasReadFromReadBuffer;
    /**
     * Taken once from USBCfg at construction; when it is empty, the first PAX device found is
     * used.
     */
    private String deviceName;

    public USB_tradition(CommCfg commCfg) {
        super(commCfg);
        deviceName = ((USBCfg) commCfg.getConnectCfg()).getDeviceName();
    }

    /**
     * Probes the link by sending an empty array and then checking the reported status; either
     * failure marks the link lost, which also stops readBuffer's loop.
     */
    private boolean isStillConnected() {
        try {
            iComm.send(new byte[0]);
        } catch (CommException e) {
            e.printStackTrace();
            isConnected = false;
            return false;
        }

        if (iComm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
            isConnected = false;
            return false;
        }
        return true;
    }

    @Override
    public int connect() {
        Context context = commCfg.getContext();
        try {
            lock.lock();
            CommLog.d(getCommCfgStr(commCfg));
            // A fresh host object is made on every call, including reconnects started by
            // writeBuffer.
            ICommUsbHost usbHost = PaxGLComm.getInstance(context).createUsbHost();
            iComm = usbHost;
            UsbDevice device;
            if (!TextUtils.isEmpty(deviceName)) {
                device = USBUtil.getDevice(context, deviceName);
            } else {
                device = USBUtil.getDevice(context);
            }
            // With no matching device this returns -50 without touching isConnected, and the
            // finally block still releases the lock.
            if (device == null)
                return -50;

            usbHost.setUsbDevice(device, null, 0);
            iComm.connect();
            isConnected = true;
        } catch (CommException e) {
            isConnected = false;
            e.printStackTrace();
            return -50;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    @Override
    public void reset() {
        // Dropping the pending chunk keeps bytes received before the reset from reaching a later
        // read.
        iComm.reset();
        currentReadBuffer = null;
        indexHasReadFromReadBuffer = 0;
    }

    @Override
    public void disconnect() {
        CommLog.v("PAX USB close");
        if (iComm == null)
            return;

        try {
            lock.lock();
            CommLog.d("PAX USB cancel Recv");
            iComm.cancelRecv();
            iComm.disconnect();
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            // State is cleared even when closing throws, so the next use must call connect again.
            isConnected = false;
            iComm = null;
            lock.unlock();
        }
    }

    @Override
    public int writeBuffer(byte[] bData, int timeout) {
        try {
            // Only one reconnect is tried; if it fails, -50 is returned and nothing is sent.
            if (!isStillConnected()) {
                CommLog.v("Usb lose connect， Try to reconnect.");
                if (connect() != 0) {
                    CommLog.v("USB CONNECT ERROR.");
                    return -50;
                }
                CommLog.v("Reconnect success");
            }
            // A timeout of 0 or below falls back to TIMEOUT_WRITE, so a caller cannot request an
            // unlimited send.
            iComm.setSendTimeout(timeout <= 0 ? TIMEOUT_WRITE : timeout);
            iComm.send(bData);
        } catch (CommException e) {
            CommLog.exceptionLog(e);
            return -50;
        }
        return 0;
    }

    @Override
    public int readBuffer(byte[] bbuf, int size, int timeout) {
        // timeout is in milliseconds here because the loop compares it with
        // System.currentTimeMillis; a timeout of 0 skips the loop and returns 0.
        iComm.setRecvTimeout(timeout);

        try {
            long startTime = System.currentTimeMillis();
            int length = 0;
            // The loop ends once size bytes are copied, once the timeout passes, or once the link
            // is found lost; a timeout gives a short count, not an error.
            while (isConnected && (length < size) && (System.currentTimeMillis() - startTime < timeout)) {
                try {
                    lock.lock();
                    // A new chunk is fetched only after the current one is used up, so leftover
                    // bytes from an earlier call are served first.
                    if (currentReadBuffer == null || indexHasReadFromReadBuffer >= currentReadBuffer.length) {
                        currentReadBuffer = iComm.recvNonBlocking();
                        indexHasReadFromReadBuffer = 0;
                        if (!isStillConnected()) {
                            return -50;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                byte[] tempBuff = currentReadBuffer;
                if (tempBuff != null && tempBuff.length != 0) {
                    // Copies the smallest of three values: bytes left in the chunk, bbuf's length
                    // and bytes still wanted. For example, a 10-byte chunk at index 4 with size 3,
                    // length 0 and a 64-byte bbuf gives min(min(6, 64), 3) = 3 and leaves the
                    // index at 7.
                    int copyLen = Math.min(Math.min(tempBuff.length - indexHasReadFromReadBuffer, bbuf.length), size - length);
                    System.arraycopy(currentReadBuffer, indexHasReadFromReadBuffer, bbuf, length, copyLen);
                    indexHasReadFromReadBuffer += copyLen;
                    length += copyLen;
                } else {
                    // A null or empty receive means no data yet, so the thread sleeps instead of
                    // spinning, and sleeps longer when the caller waits with no limit.
                    currentReadBuffer = null;
                    if (timeout== Integer.MAX_VALUE){
                        SystemClock.sleep(15);
                    }else {
                        SystemClock.sleep(1);
                    }
                }
            }

            // A lost link returns -50 even if some bytes were already copied into bbuf.
            if (!isConnected)
                return -50;
            return length;
        } catch (CommException e) {
            CommLog.exceptionLog(e);
        }
        // Reached only after a CommException.
        CommLog.d("PaxUsbConnection real Read error");
        return -50;
    }

    @Override
    public String getCommCfgStr(CommCfg commCfg) {
        StringBuilder ret = new StringBuilder("CommSetting{type:");
        ret.append(commCfg.getType());
        ret.append(", deviceName:").append(deviceName);
        ret.append(", timeOut:").append(commCfg.getConnectCfg().getTimeOut());
        ret.append("}");
        return ret.toString();
    }
}
