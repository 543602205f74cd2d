package com.yc.stdrfid;

import static com.yc.stdrfid.stubs.StandInReader.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.yc.stdrfid.hardware.ext.StdReader;
import com.yc.stdrfid.stubs.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 12: PRO and contact CPU cards, Mifare cards, scripts (and ID cards in them). */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	static final String ATS = "0578807002", ATR = "3B6800000073C84000009000", BLOCK = "00112233445566778899AABBCCDDEEFF";
	StandInReader card;
	StdReader std;

	@Before
	public void openReader() {
		card = StandInReader.attach(0x0483, 0x5601, false);
		std = UsbHidReaderTest.hidReader();
		assertEquals(0, std.openDev("hid0"));
	}

	@After
	public void closeReader() {
		std.closeDev();
	}

	@Test
	public void proAndContactCardsResetAndRunCos() {
		card.proCard = hex("11223344" + ATS);
		card.contactCards[1] = hex(ATR);
		// Index 0 reaches the PRO card and index 2 reaches the card at contactCards[1]. The acks
		// expect only the reset answers, without the 11223344 UID stored ahead of the ATS in
		// proCard.
		assertEquals(0, std.resetCard(0));
		assertEquals(ATS, std.getLastAck());
		assertEquals(0, std.resetCard(2));
		assertEquals(ATR, std.getLastAck());
		assertEquals(0, std.execCos(0, "0084000008"));
		assertTrue(std.getLastAck().matches("[0-9A-F]{16}9000"));
		assertEquals(0, std.execCos(2, "00A4000002 3F00"));
		assertEquals("9000", std.getLastAck());
	}

	@Test
	public void cosAndResetRules() {
		card.proCard = hex("11223344" + ATS);
		card.contactCards[1] = hex(ATR);
		assertEquals(0x6A82, std.execCos(0, "00A40000020001"));
		assertEquals(0x6D00, std.execCos(2, "00B0000000"));
		assertEquals(0x4b, std.execCos(0, "00B0X0"));
		assertEquals(0x01, std.resetCard(1));
		assertEquals(0x01, std.execCos(1, "0084000008"));
	}

	@Test
	public void mifareCardWrittenAndReadBack() {
		card.putMifareCard(hex("A1B2C3D4"));
		assertEquals(0, std.rfCard(0x26));
		assertEquals("A1B2C3D408", std.getLastAck());
		assertEquals(0, std.rfAuthentication(1, 4, "FFFFFFFFFFFF"));
		assertEquals(0, std.rfM1Write(5, BLOCK));
		assertEquals(0, std.rfM1Read(5));
		assertEquals(BLOCK, std.getLastAck());
		assertEquals(0, std.rfHalt());
		assertNotEquals(0, std.rfM1Read(5));
	}

	@Test
	public void mifareRules() {
		assertEquals(0x01, std.rfRequest(0x26));
		assertEquals(-1, std.rfCard(0x26));
		assertEquals("", std.getLastAck());
		card.putMifareCard(hex("A1B2C3D4"));
		assertEquals(0, std.rfCard(0x26));
		assertEquals(0x01, std.rfAuthentication(0, 8, "000000000000"));
		assertNotEquals(0, std.rfM1Read(8));
		assertEquals(-1, std.rfAuthentication(0, 8, "FFFFFFFFFF"));
		assertEquals(-1, std.rfM1Write(8, "0011"));
	}

	@Test
	public void scriptUsesEveryKeyword() {
		card.proCard = hex("11223344" + ATS);
		card.contactCards[0] = hex(ATR);
		card.putMifareCard(hex("A1B2C3D4"));
		card.idCard = hex("000102030405060708");
		// Lines starting with # or / are comments. The second hex digit of a line's prefix names a
		// slot, so A1 fills getScriptResponse(1) and AF fills 15. [n] inserts slot n, [n:len]
		// inserts its first len bytes, and [n:off:len] inserts len bytes from off. With slot 1 =
		// 0578807002, [1:02] is 0578 and [1:01:02] is 7880. Slot E is never filled, so F[E] gives
		// F.
		String script = "# a comment\r\n/ another\n"
				+ "A1:RESET\nB0:RESET\nA2:0084000004\nA0:SLEEP 1\nA0:OUTPUT hello\n"
				+ "A3:SET 3F00\nA4:SET 00A4000002\nA4:APPEND[3]\nB5:[4]\n"
				+ "A6:SET [3][1:02]\nA7:SET [1:01:02]\nAF:SET F[E]\n"
				+ "{\nA0:not run\n}\n"
				+ "A8:RF_CARD\nA0:RF_AUTH 00 04 FFFFFFFFFFFF\nA0:RF_M1_WRITE 05 " + BLOCK + "\nA9:RF_M1_READ 05\n"
				+ "A0:SFZ_INIT\nAA:SFZ_READ 0002 04";
		assertEquals(0, std.execScripts(new StringBuilder(script)));
		assertEquals(ATS, std.getScriptResponse(1));
		assertTrue(std.getScriptResponse(2).matches("[0-9A-F]{8}9000"));
		assertEquals("00A40000023F00", std.getScriptResponse(4));
		assertEquals("9000", std.getScriptResponse(5));
		assertEquals("3F000578", std.getScriptResponse(6));
		assertEquals("7880", std.getScriptResponse(7));
		assertEquals("A1B2C3D408", std.getScriptResponse(8));
		assertEquals(BLOCK, std.getScriptResponse(9));
		assertEquals("02030405", std.getScriptResponse(10));
		assertEquals("F", std.getScriptResponse(15));
	}

	@Test
	public void scriptStopsAtItsFirstFailingLine() {
		card.proCard = hex("11223344" + ATS);
		assertEquals(0x6D00, std.execScripts(new StringBuilder("A1:SET x\nA2:00B0000000\nA1:SET y\n")));
		assertEquals("x", std.getScriptResponse(1));
		assertEquals(1, std.execScripts(new StringBuilder("A0:SFZ_INIT\nA1:SET z\n")));
		assertEquals("x", std.getScriptResponse(1));
	}
}
