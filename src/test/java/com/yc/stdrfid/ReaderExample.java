/*
 * Attaches a StandInReader with one Mifare card to Robolectric's USB manager, then drives
 * StdReader through opening, beeping, writing and reading flash, finding and authenticating the
 * card, reading block 0 and closing, printing each result.
 */
package com.yc.stdrfid;

import com.yc.stdrfid.hardware.ext.StdReader;
import com.yc.stdrfid.hardware.ext.UsbHidRaw;
import com.yc.stdrfid.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's example, on the stand-in reader: mvn -B test -Dtest=ReaderExample */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void run() {
		// The card must be in place before openDev; block 0 then holds UID 12 34 56 78 and check
		// byte 0x12^0x34^0x56^0x78 = 0x08.
		StandInReader.attach(0x0483, 0x5601, false).putMifareCard(new byte[] { 0x12, 0x34, 0x56, 0x78 });
		StdReader reader = new StdReader(new UsbHidRaw(RuntimeEnvironment.getApplication()));
		System.out.println("openDev: " + reader.openDev("hid0"));
		reader.beep(1, 1);
		System.out.println("beep");
		System.out.println("writeFlash: " + reader.writeFlash(0, "48656C6C6F"));
		// Reads back the five bytes written at offset 0.
		System.out.println("readFlash: " + reader.readFlash(0, 5) + ", " + reader.getLastAck());
		System.out.println("rfCard: " + reader.rfCard(0x26) + ", " + reader.getLastAck());
		// The key matches the all-FF keys putMifareCard puts in every trailer, and block 0's read
		// needs this authentication first.
		System.out.println("rfAuthentication: " + reader.rfAuthentication(0, 0, "FFFFFFFFFFFF"));
		System.out.println("rfM1Read: " + reader.rfM1Read(0) + ", " + reader.getLastAck());
		reader.closeDev();
		System.out.println("closeDev");
	}
}
