package com.yc.stdrfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yc.stdrfid.ext.devProtocol.ProtocolUsbAABB;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbSimple;
import com.yc.stdrfid.hardware.ext.DevCommander;
import com.yc.stdrfid.hardware.ext.IDeviceRawInterface;
import com.yc.stdrfid.hardware.ext.StdReader;
import com.yc.stdrfid.hardware.ext.UsbHidRaw;
import com.yc.stdrfid.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Jobs 6, 8, 9, 13 and 14: the reader over Android's USB host API and its own commands. */
@RunWith(RobolectricTestRunner.class)
public class UsbHidReaderTest {
	/**
	 * Each frame is the AB CD header, then length 05 00 for the five bytes that follow, two 00
	 * bytes, command 04 01 or 91 99, and their XOR as check byte: 04^01 = 05 and 91^99 = 08.
	 */
	static final String OPEN = "ABCD050000000401" + "05", CLOSE = "ABCD050000009199" + "08";

	static StdReader hidReader() {
		return new StdReader(new UsbHidRaw(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void openAndCloseReachTheReader() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		assertEquals(0, std.openDev("hid0"));
		std.closeDev();
		assertEquals(List.of(OPEN, CLOSE), reader.frames);
	}

	@Test
	public void openingAgainClosesFirst() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.openDev("hid0");
		assertEquals(0, std.openDev("hid0"));
		std.closeDev();
		assertEquals(List.of(OPEN, CLOSE, OPEN, CLOSE), reader.frames);
	}

	@Test
	public void noMatchingDeviceSendsNothing() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5750, false);
		StdReader std = hidReader();
		assertNotEquals(0, std.openDev("hid0"));
		std.setToStandReader(false);
		// setToStandReader(false) selects the 5750 reader kind, but with one reader attached hid1
		// fails as well. Neither attempt sends a frame.
		assertNotEquals(0, std.openDev("hid1"));
		assertEquals(List.of(), reader.frames);
	}

	@Test
	public void beepReachesTheReader() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.openDev("hid0");
		std.beep(3, 2);
		std.closeDev();
		assertEquals(List.of("0203"), reader.beeps);
	}

	@Test
	public void flashWrittenIsReadBackOverSeveralReports() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.openDev("hid0");
		String data = "0123456789ABCDEF".repeat(16);
		assertEquals(0, std.writeFlash(0, data.substring(0, 250)));
		assertEquals(0, std.readFlash(0, 125));
		assertEquals(data.substring(0, 250), std.getLastAck());
		// 125 bytes were written from 0. The expected answer is flash bytes 2 to 127: the written
		// bytes from 2 on, then the three never-written bytes 125 to 127 as 00.
		assertEquals(0, std.readFlash(130, 200));
		assertEquals(data.substring(4, 250) + "000000", std.getLastAck());
		std.closeDev();
		assertEquals(0x23, reader.flash[1]);
	}

	@Test
	public void badFlashDataIsRefused() {
		StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.openDev("hid0");
		assertEquals(0x4b, std.writeFlash(0, "12G4"));
		// 0xea is expected both for 128 bytes, three more than the 125 accepted above, and for 50
		// bytes from offset 100, which would end at 150.
		assertEquals(0xea, std.writeFlash(0, "00".repeat(128)));
		assertEquals(0xea, std.writeFlash(100, "00".repeat(50)));
		std.closeDev();
	}

	@Test(timeout = 10000)
	public void waitAckEndsOnAnIdleReaderAndGathersDataWithoutPackages() {
		IDeviceRawInterface idle = new IDeviceRawInterface() {
			public int openDev(String devName) { return 0; }
			public void closeDev() {}
			public int sendBuffer2(int reportId, byte[] buffer, int dataSize) { return 0; }
			public int readBuffer2(byte[] buffer, int bufferStart, int[] retSize) { retSize[0] = 0; return 0; }
			public void clearReadBuffer2() {}
		};
		long start = System.currentTimeMillis();
		// The idle device never has data, so waitAck must give up with -0x1A. The 5 s bound and
		// the 10 s test timeout make a hang fail instead of stalling the run.
		assertEquals(-0x1A, new DevCommander(idle, new ProtocolUsbAABB()).waitAck(100, new byte[256], new int[1], true));
		assertTrue(System.currentTimeMillis() - start < 5000);

		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		UsbHidRaw raw = new UsbHidRaw(RuntimeEnvironment.getApplication());
		ProtocolUsbAABB protocol = new ProtocolUsbAABB();
		raw.openDev("hid0");
		byte[] beep = protocol.createCommandBuffer(0x02, 0x01, 0, new byte[] { 1, 1 }, 2);
		raw.sendBuffer2(1, beep, beep.length);
		byte[] buffer = new byte[256];
		int[] len = new int[1];
		// With false as the last argument, waitAck is expected to gather the reply's IN reports
		// into buffer, so validPackage accepts len[0] bytes from offset 0.
		assertEquals(0, new DevCommander(raw, protocol).waitAck(100, buffer, len, false));
		assertEquals(0, protocol.validPackage(buffer, 0, len[0]));
		assertEquals(List.of("0101"), reader.beeps);
	}

	@Test
	public void headerByteInDataIsEscapedBothWays() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.openDev("hid0");
		assertEquals(0, std.writeFlash(0, "AB01AB"));
		// Flash data 00 AB 01 AB goes out as 00 AB 00 01 AB 00, because each AB, the header's
		// first byte, is followed by 00. The length stays 09, counting bytes before escaping.
		assertTrue(reader.frames.get(1).startsWith("ABCD0900000005060" + "0AB0001AB00"));
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x01, (byte) 0xAB }, Arrays.copyOf(reader.flash, 3));
		assertEquals(0, std.readFlash(0, 3));
		assertEquals("AB01AB", std.getLastAck());
		std.closeDev();
	}

	@Test
	public void readerKindSwitchesHeaderAndUsbId() {
		StandInReader aabb = StandInReader.attach(0x0483, 0x5750, false);
		StandInReader abcd = StandInReader.attach(0x0483, 0x5601, false);
		StdReader std = hidReader();
		std.setToStandReader(false);
		assertEquals(0, std.openDev("hid0"));
		std.beep(1, 1);
		std.closeDev();
		std.setToStandReader(true);
		assertEquals(0, std.openDev("hid0"));
		std.closeDev();
		// The beep frame's check byte 03 is 02^01^01^01. The AA BB kind reached only the 5750
		// reader, and the AB CD kind only the 5601 one.
		assertEquals(List.of("AABB050000000401" + "05", "AABB070000000201010" + "103", "AABB050000009199" + "08"), aabb.frames);
		assertEquals(List.of(OPEN, CLOSE), abcd.frames);
		assertEquals(List.of("0101"), aabb.beeps);
	}

	@Test
	public void simpleProtocolReader() {
		StandInReader reader = StandInReader.attach(0x0483, 0x5601, true);
		StdReader std = new StdReader(new UsbHidRaw(RuntimeEnvironment.getApplication()), new ProtocolUsbSimple());
		assertEquals(0, std.openDev("hid0"));
		assertEquals(0, std.writeFlash(4, "C0FFEE"));
		assertEquals(0, std.readFlash(4, 3));
		assertEquals("C0FFEE", std.getLastAck());
		reader.idCard = new byte[8];
		assertEquals(0, std.execScripts(new StringBuilder("A0:SFZ_INIT")));
		std.closeDev();
		// Simple frames carry no header, length or check byte: just cmd1, cmd2, a 00 byte, then
		// data. For example, 05 06 00 04 C0FFEE writes three bytes at offset 4.
		assertEquals(List.of("040100", "0506000" + "4C0FFEE", "0106000403", "010700", "919900"), reader.frames);
	}
}
