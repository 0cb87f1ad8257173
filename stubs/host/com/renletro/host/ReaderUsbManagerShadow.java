/*
 * With no reader attached, openDevice just returns what Robolectric's shadow opens.
 */
package com.renletro.host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in host part: Robolectric's UsbManager, which hands each connection it opens to the
 * attached reader stand-in. Named in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ReaderUsbManagerShadow extends ShadowUsbManager {
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ReaderStandIn reader = ReaderStandIn.attached;
        if (reader != null) {
            reader.serve(connection);
        }
        return connection;
    }
}
