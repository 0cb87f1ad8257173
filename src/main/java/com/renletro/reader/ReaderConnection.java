/*
 * Wraps Android's USB host API for the reader. connect() opens the first permitted device, claims
 * interface 0 and keeps its bulk IN and OUT endpoints. exchange() sends a Packet with bulkTransfer
 * and reads the reply in two queued requests, first the header and then the body. connect,
 * exchange, release and close all lock the same object, so only one of them runs at a time. The
 * state field is written by callers through setState, and close() resets it to 0. release() frees
 * only the UsbRequest, while close() also releases the interface and the device.
 */
package com.renletro.reader;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.renletro.http.ByteConverter;
import com.renletro.message.Packet;

import java.nio.ByteBuffer;

/**
 * The USB link to the reader: packets go out on the bulk OUT endpoint and each reply frame comes
 * back on the bulk IN endpoint through a UsbRequest. State 3 means open.
 */
class ReaderConnection {
    /**
     * This 3000 ms limit applies only to the outgoing bulk transfer; the reads wait in
     * requestWait(), which has no timeout.
     */
    private static final int TIMEOUT = 3000;
    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    /**
     * It is volatile so getState, which takes no lock, sees writes made on other threads.
     */
    private volatile int state = 0;

    ReaderConnection(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the first attached device that we have permission for.
     */
    synchronized boolean connect() {
        // Closing first means an earlier connection and its endpoints are never left open or mixed
        // with the new device's.
        close();
        // Devices without permission or without interfaces are skipped, and so is any device that
        // fails to open or be claimed; a device that opened but could not be claimed is closed
        // first.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device) || device.getInterfaceCount() == 0)
                continue;
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (opened == null)
                continue;
            UsbInterface intf = device.getInterface(0);
            // Passing true to claimInterface asks Android to detach a kernel driver from the
            // interface if one is holding it.
            if (!opened.claimInterface(intf, true)) {
                opened.close();
                continue;
            }
            // Only bulk endpoints count; if there are several, the last IN endpoint and the last
            // non-IN endpoint found are kept.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            connection = opened;
            usbInterface = intf;
            // The method returns at the first device it claims, and returns true only when both
            // bulk endpoints were found on it.
            return in != null && out != null;
        }
        return false;
    }

    /**
     * Sends the packet and returns the reader's reply frame, null when none comes.
     */
    synchronized Packet exchange(Packet packet) {
        if (connection == null)
            return null;
        try {
            // the request listens before the packet goes out, so no early reply is lost
            if (request == null) {
                // The request is made once and reused by every exchange until release() or close()
                // drops it.
                request = new UsbRequest();
                request.initialize(connection, in);
            }
            byte[] data = packet.toBytes();
            if (connection.bulkTransfer(out, data, data.length, TIMEOUT) < 0)
                return null;
            // start bytes (2) + length (2, low byte first), then the rest and the checksum
            byte[] head = read(4);
            if (head == null)
                return null;
            // The header's bytes 2 and 3 are read as a little-endian length that does not include
            // the checksum, hence the +1. For example, length bytes 0x10 0x00 give 16, so 17 more
            // bytes are read and the frame is 21 bytes long.
            byte[] rest = read(ByteConverter.bytesToInt(false, 2, 2, head) + 1);
            if (rest == null)
                return null;
            byte[] frame = new byte[head.length + rest.length];
            System.arraycopy(head, 0, frame, 0, head.length);
            System.arraycopy(rest, 0, frame, head.length, rest.length);
            Packet reply = new Packet();
            // Errors from parsing the frame are caught below, so a malformed frame gives null in
            // the same way as a missing reply.
            reply.parse(frame);
            return reply;
        } catch (Exception e) {
            ReaderLog.writeLog("reader exchange: " + e);
            return null;
        }
    }

    private byte[] read(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // It returns null when the buffer can't be queued or when requestWait completes some other
        // request; otherwise it returns the whole array of the requested size.
        if (!request.queue(buffer) || connection.requestWait() != request)
            return null;
        return buffer.array();
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Frees what one read held.
     */
    synchronized void release() {
        if (request != null) {
            request.close();
            request = null;
        }
    }

    synchronized void close() {
        release();
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        in = null;
        out = null;
        // State goes back to 0, so getState no longer reports the link as open.
        state = 0;
    }
}
