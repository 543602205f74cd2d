/*
 * Stand-in for the USB link to the card reader: Robolectric's own shadow writes every transfer into
 * one pipe. This one hands OUT reports to the StandInReader of the connection's device and returns
 * its IN reports, or -1 (a time-out) when it has none.
 */
package com.yc.stdrfid.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		StandInReader reader = StandInReader.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			reader.hostToDevice(Arrays.copyOf(buffer, length));
			return length;
		}
		byte[] report = reader.deviceToHost();
		// With no queued report this returns -1 at once and never waits, whereas Android's
		// bulkTransfer waits up to timeout ms for data.
		if (report == null)
			return -1;
		System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
		return report.length;
	}
}
