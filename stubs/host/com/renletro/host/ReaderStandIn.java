package com.renletro.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.renletro.message.Packet;
import com.renletro.net.Connection;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the USB OTG card reader, attached through Robolectric's USB shadows. It holds an
 * ID card (256 bytes of text and a photo) and a SIM card, either of which may be absent, and
 * answers each frame the driver sends with a frame of its own.
 */
public class ReaderStandIn {
    /** The field widths, in characters, of an ID card's text as IdCardParser reads it. */
    private static final int[] FIELD_CHARS = { 15, 1, 2, 8, 35, 18, 15, 8, 8, 18 };
    static volatile ReaderStandIn attached;

    private final byte[] uid;
    private final byte[] idText;
    private final byte[] photo;
    private final SimCardStandIn sim;

    /**
     * @param idText the card's 256 bytes of text, null for no ID card
     * @param sim null for no SIM card
     */
    public ReaderStandIn(byte[] uid, byte[] idText, byte[] photo, SimCardStandIn sim) {
        this.uid = uid;
        this.idText = idText;
        this.photo = photo;
        this.sim = sim;
    }

    /**
     * An ID card's text: name, gender code, nation code, birthday, address, number, issuing
     * office, valid from, valid to, new address; UCS-2LE, each padded with spaces.
     */
    public static byte[] cardText(String... fields) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < FIELD_CHARS.length; i++) {
            String field = i < fields.length ? fields[i] : "";
            text.append(field);
            for (int n = field.length(); n < FIELD_CHARS[i]; n++)
                text.append(' ');
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Plugs the reader in, with permission granted; it replaces any reader attached before.
     */
    public void attach(Context context) {
        attached = this;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        final String serial = "1";
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0,
                "stand-in", "OTG reader", "1", new UsbConfiguration[] { configuration }, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Answers the frames sent on this connection until another reader is attached. It polls, as
     * Robolectric's pipe wakes a waiting reader only once a second; the stream is there once
     * the interface is claimed.
     */
    void serve(UsbDeviceConnection connection) {
        final ShadowUsbDeviceConnection usb = Shadows.shadowOf(connection);
        Thread thread = new Thread(() -> {
            while (attached == this) {
                try {
                    InputStream out = usb.getOutgoingDataStream();
                    if (out.available() > 0) {
                        Packet request = Connection.wrap(new DataInputStream(out), null).receive();
                        usb.writeIncomingData(answer(request).toBytes());
                        wakeReader(usb);
                        continue;
                    }
                } catch (Exception e) {
                    // not claimed yet
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "reader-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Robolectric's pipe into the UsbRequest wakes a waiting reader only once a second unless it
     * is flushed.
     */
    private static void wakeReader(ShadowUsbDeviceConnection usb) throws IOException {
        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(usb, "dataListener"), "this$0");
        ((PipedOutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
    }

    private Packet answer(Packet request) {
        byte command = request.getCommand();
        Packet reply = new Packet().setCommand(command).setSubCommand((byte) 0).setTail(command);
        switch (command & 0xFF) {
        case 0x28:
            return reply.setBody(uid);
        case 0x90:
            return idText == null ? reply.setSubCommand((byte) 1) : reply.setBody(uid);
        case 0xA4:
            return reply.setBody(request.getBody());
        case 0xA5:
            byte[] card = Arrays.copyOf(idText, idText.length + photo.length);
            System.arraycopy(photo, 0, card, idText.length, photo.length);
            return reply.setBody(card);
        case 0x11:
            return sim == null ? reply.setSubCommand((byte) 1) : reply.setBody(sim.atr());
        case 0x12:
            return sim == null ? reply.setSubCommand((byte) 1)
                    : reply.setBody(sim.transmit(request.getBody()));
        case 0x13:
            return reply;
        default:
            return reply.setSubCommand((byte) 1);
        }
    }
}
