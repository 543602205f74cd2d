/*
 * Checks the hex-text helpers and the frames built by ProtocolUsbAABB, ProtocolUsbSimple and
 * Hardware.createAABBCmd, comparing all bytes as upper-case hex text.
 */
package com.yc.stdrfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yc.stdrfid.ext.devProtocol.AbstractProtocolUsb;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbAABB;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbSimple;
import com.yc.stdrfid.hardware.Hardware;
import com.yc.stdrfid.hardware.ext.DevCommander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: hex text and bytes, the AA BB command frame. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	@Test
	public void hexTextAndBytes() {
		byte[] bytes = { 0x00, (byte) 0xAB, 0x7F, (byte) 0xF0 };
		assertEquals("AB", AbstractProtocolUsb.convertByteToString((byte) 0xAB));
		assertEquals("AB7F", AbstractProtocolUsb.convertBytesToString(bytes, 1, 2));
		assertArrayEquals(bytes, AbstractProtocolUsb.converStringToBytes("00 ab 7F f0"));
		DevCommander commander = new DevCommander(null, null);
		assertEquals("00AB7FF0", commander.convertBytesToString(commander.converStringToBytes("00AB7FF0"), 0, 4));
	}

	@Test
	public void oddOrNonHexTextGivesNull() {
		// An odd count of digits, or a character outside 0-9 and A-F, gives null rather than a
		// partial array.
		assertNull(AbstractProtocolUsb.converStringToBytes("ABC"));
		assertNull(AbstractProtocolUsb.converStringToBytes("AG"));
	}

	@Test
	public void packagesReadAtAnOffset() {
		// Five stray bytes before the frame, and the byte that readBuffer2 leaves after it.
		ProtocolUsbAABB aabb = new ProtocolUsbAABB();
		byte[] buffer = new byte[32];
		byte[] frame = aabb.createCommandBuffer(0x01, 0x06, 0, new byte[] { 0x00, (byte) 0xAB, 0x11 }, 3);
		System.arraycopy(frame, 0, buffer, 5, frame.length);
		assertEquals(0, aabb.validPackage(buffer, 5, frame.length + 1));
		assertEquals("AB11", aabb.getLastData());
		ProtocolUsbSimple simple = new ProtocolUsbSimple();
		frame = simple.createCommandBuffer(0x01, 0x06, 0, new byte[] { (byte) 0xC0 }, 1);
		System.arraycopy(frame, 0, buffer, 5, frame.length);
		assertEquals(0, simple.validPackage(buffer, 5, frame.length + 1));
		assertEquals("010600C0", simple.getLastPackageString());
	}

	@Test
	public void aabbCommandFrame() {
		assertEquals("AABB06000000020110" + "15",
				AbstractProtocolUsb.convertBytesToString(Hardware.createAABBCmd(0x0102, 0, new byte[] { 0x10 }, 0, 1), 0, 10));
		byte[] escaped = Hardware.createAABBCmd(0x0102, 0, new byte[] { 0x55, (byte) 0xAA }, 1, 1);
		// 0x0102 goes out low byte first, as 02 01, and offset 1 with count 1 picks AA alone.
		// Because AA equals the header's first byte, a 00 follows it. The length stays 06 and the
		// check byte is AF = 06^02^01^AA, so neither counts that 00; likewise 15 = 06^02^01^10
		// above.
		assertEquals("AABB060000000201AA00AF", AbstractProtocolUsb.convertBytesToString(escaped, 0, escaped.length));
	}
}
