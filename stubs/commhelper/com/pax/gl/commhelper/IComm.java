// Stand-in for the terminal maker's comm helper library, which can't be had here: see README.
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    enum EConnectStatus {
        CONNECTED,
        DISCONNECTED
    }

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /** The bytes that have arrived, an empty array when none; it does not wait. */
    byte[] recvNonBlocking() throws CommException;

    void cancelRecv();

    void reset();

    void setSendTimeout(int timeout);

    void setRecvTimeout(int timeout);

    EConnectStatus getConnectStatus();
}
