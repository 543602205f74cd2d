package com.yc.stdrfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.yc.stdrfid.hardware.ext.StdReader;
import com.yc.stdrfid.hardware.ext.UsbSTDInterface;
import com.yc.stdrfid.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Jobs 7 and 15: the reader over the native HID interface, and the ID photo. */
@RunWith(RobolectricTestRunner.class)
public class NativeHidTest {
	@Test
	public void readerOverTheNativeInterface() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		for (int i = 0; i < 128; i++)
			reader.flash[i] = (byte) i;
		StdReader std = new StdReader();
		assertEquals(0, std.openDev("0"));
		std.beep(2, 1);
		assertEquals(0, std.readFlash(0, 128));
		assertEquals(StandInReader.hex(reader.flash), std.getLastAck());
		std.closeDev();
		// beep(2, 1) is heard as data 01 02, second argument first. Frame 3 is the fourth one
		// sent, after open, beep and readFlash, so it must be the close.
		assertEquals(List.of("0102"), reader.beeps);
		assertEquals(UsbHidReaderTest.CLOSE, reader.frames.get(3));
	}

	@Test
	public void noReaderAtThatIndex() {
		StandInReader.attach(0x0483, 0x5601, false);
		// Index 1 asks for a second reader, and only one is attached.
		assertEquals(-1, new StdReader().openDev("1"));
	}

	@Test
	public void usbInforCountsTheReaders() {
		StandInReader.attach(0x0483, 0x5601, false);
		StandInReader.attach(0x0483, 0x5601, false);
		UsbSTDInterface.initUsbInfor();
		assertEquals(2, UsbSTDInterface.getDevCount());
		UsbSTDInterface.freeUsbInfor();
		assertEquals(0, UsbSTDInterface.getDevCount());
	}

	@Test
	public void idPhotoDecodesToABitmap() {
		byte[] rgb = new byte[102 * 126 * 3];
		for (int i = 0; i < rgb.length; i += 3)
			rgb[i] = (byte) 0xFF;
		Bitmap photo = StdReader.jzzPicDecode(rgb);
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
		// The first byte of every triple is FF, so the centre pixel is opaque red. 100 bytes is
		// too short for 102 x 126 x 3 and gives null.
		assertEquals(0xFFFF0000, photo.getPixel(51, 63));
		assertNull(StdReader.jzzPicDecode(Arrays.copyOf(rgb, 100)));
	}
}
