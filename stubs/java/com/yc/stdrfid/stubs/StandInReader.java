/*
 * Stand-in for the RFID card reader, a USB-HID device. It reassembles each command frame from the
 * 64-byte OUT reports, answers it with the header it was sent (or in the simple protocol when
 * attached so) from its flash and the cards put in its field, and splits the answer into IN
 * reports. It is attached to Robolectric's UsbManager; ShadowReaderConnection and the native
 * stand-in reach it there.
 */
package com.yc.stdrfid.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.yc.stdrfid.ext.devProtocol.AbstractProtocolUsb;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbAABB;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbSimple;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StandInReader {
	private static final Map<String, StandInReader> readers = new HashMap<>();
	private static final byte[] ERROR = { 0x01 };

	public final byte[] flash = new byte[128];
	/** Every frame received, in hex, and the data of every beep heard (voice, times). */
	public final List<String> frames = new ArrayList<>();
	public final List<String> beeps = new ArrayList<>();
	/** The cards in the field: a PRO card's UID and ATS, contact cards' ATRs, a Mifare 1K card's UID
	 * and blocks, an ID card's memory; null where there is none. */
	public byte[] proCard;
	public final byte[][] contactCards = new byte[4][];
	public byte[] mifareUid;
	public final byte[][] blocks = new byte[64][16];
	public byte[] idCard;

	/** Builds the replies: an answer is framed as a command whose data starts with its state, or
	 * in the simple protocol with the state in its state byte. */
	private final AbstractProtocolUsb replies;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int frameLength;
	private final ArrayDeque<byte[]> in = new ArrayDeque<>();
	private int authSector = -1;

	private StandInReader(boolean simple) {
		replies = simple ? new ProtocolUsbSimple() : new ProtocolUsbAABB();
	}

	/** Attaches a reader that speaks the AB CD / AA BB frames, or the simple protocol. */
	public static StandInReader attach(int vid, int pid, boolean simple) {
		String name = String.format("/dev/bus/usb/001/%03d", readers.size() + 1);
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { hid });
		UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		StandInReader reader = new StandInReader(simple);
		readers.put(name, reader);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return reader;
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** The readers attached now, in the order of attaching. */
	private static List<StandInReader> attached() {
		List<String> names = new ArrayList<>(usbManager().getDeviceList().keySet());
		names.sort(null);
		List<StandInReader> list = new ArrayList<>();
		for (String name : names)
			list.add(readers.get(name));
		return list;
	}

	public static StandInReader of(UsbDevice device) {
		return readers.get(device.getDeviceName());
	}

	/** The native stand-in's bridge: the count, and the reports of the reader at an index. */
	static int count() {
		return attached().size();
	}

	static boolean hostToDevice(int index, byte[] report) {
		StandInReader reader = at(index);
		if (reader != null)
			reader.hostToDevice(report);
		return reader != null;
	}

	static byte[] deviceToHost(int index) {
		StandInReader reader = at(index);
		return reader == null ? null : reader.deviceToHost();
	}

	private static StandInReader at(int index) {
		List<StandInReader> list = attached();
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/** A Mifare 1K card: the UID, its check byte, SAK and ATQA in block 0, blank data blocks, each
	 * sector's trailer with keys A and B FF x 6. */
	public void putMifareCard(byte[] uid) {
		mifareUid = uid;
		for (int b = 0; b < 64; b++)
			blocks[b] = b % 4 == 3 ? hex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF") : new byte[16];
		System.arraycopy(uid, 0, blocks[0], 0, 4);
		blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
		System.arraycopy(hex("080400"), 0, blocks[0], 5, 3);
	}

	/** An OUT report: [report id, n, n payload bytes]; a frame's first payload starts with its length. */
	public void hostToDevice(byte[] report) {
		int n = report[1] & 0xFF, start = 2;
		if (frameLength == 0) {
			frameLength = report[2] & 0xFF;
			start = 3;
		}
		frame.write(report, start, n - (start - 2));
		if (frame.size() >= frameLength) {
			byte[] f = Arrays.copyOf(frame.toByteArray(), frameLength);
			frame.reset();
			frameLength = 0;
			handle(f);
		}
	}

	/** The next IN report, or null when there is none. */
	public byte[] deviceToHost() {
		return in.poll();
	}

	private void handle(byte[] f) {
		frames.add(hex(f));
		byte cmd1 = f[0], cmd2 = f[1];
		byte[] d = Arrays.copyOfRange(f, 3, f.length);
		if (!(replies instanceof ProtocolUsbSimple)) {
			// MAC, cmd1, cmd2 and data, unescaped, must match the checksum.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte xor = 0;
			for (int i = 4; i < f.length - 1; i++) {
				body.write(f[i]);
				xor ^= f[i];
				if (f[i] == f[0] && i + 1 < f.length - 1 && f[i + 1] == 0)
					i++;
			}
			byte[] b = body.toByteArray();
			if (xor != f[f.length - 1] || b.length < 4)
				return;
			cmd1 = b[2];
			cmd2 = b[3];
			d = Arrays.copyOfRange(b, 4, b.length);
			replies.setProtocolHeader(f[0], f[1]);
		}
		byte[] answer = answer(cmd1, cmd2, d);
		int skip = replies instanceof ProtocolUsbSimple ? 1 : 0;
		send(replies.createCommandBuffer(cmd1, cmd2, answer[0], Arrays.copyOfRange(answer, skip, answer.length), answer.length - skip));
	}

	private void send(byte[] f) {
		for (int at = 0, first = 1; at < f.length; first = 0) {
			int n = Math.min(62 - first, f.length - at);
			byte[] report = new byte[64];
			report[0] = 1;
			report[1] = (byte) (n + first);
			report[2] = (byte) f.length;
			System.arraycopy(f, at, report, 2 + first, n);
			in.add(report);
			at += n;
		}
	}

	/** The state (0 = success) and the data of the answer to a command. */
	private byte[] answer(byte cmd1, byte cmd2, byte[] d) {
		switch ((cmd1 & 0xFF) << 8 | cmd2 & 0xFF) {
		case 0x0401:
		case 0x9199:
			return ok();
		case 0x0201:
			beeps.add(hex(d));
			return ok();
		case 0x0106:
			return ok(Arrays.copyOfRange(flash, d[0], d[0] + (d[1] & 0xFF)));
		case 0x0506:
			System.arraycopy(d, 1, flash, d[0], Math.min(d.length - 1, 128 - d[0]));
			return ok();
		case 0x1002:
			return proCard == null ? ERROR : ok(proCard);
		case 0x1003:
			return contactCards[d[0]] == null ? ERROR : ok(contactCards[d[0]]);
		case 0x1102:
			return proCard == null ? ERROR : ok(apdu(d));
		case 0x1103:
			return contactCards[d[0]] == null ? ERROR : ok(apdu(Arrays.copyOfRange(d, 1, d.length)));
		case 0x0102:
			return mifareUid == null ? ERROR : ok(new byte[] { 0x04, 0x00 });
		case 0x0202:
			return mifareUid == null ? ERROR : ok(mifareUid);
		case 0x0302:
			return !Arrays.equals(d, mifareUid) ? ERROR : ok(new byte[] { 0x08 });
		case 0x0702:
			authSector = -1;
			if (mifareUid == null || (d[1] & 0xFF) >= 64)
				return ERROR;
			byte[] trailer = blocks[(d[1] & 0xFF) / 4 * 4 + 3];
			int key = d[0] == 0x60 ? 0 : d[0] == 0x61 ? 10 : -1;
			if (key < 0 || !Arrays.equals(Arrays.copyOfRange(d, 2, 8), Arrays.copyOfRange(trailer, key, key + 6)))
				return ERROR;
			authSector = (d[1] & 0xFF) / 4;
			return ok();
		case 0x0802:
			return (d[0] & 0xFF) / 4 != authSector ? ERROR : ok(blocks[d[0] & 0xFF]);
		case 0x0902:
			if ((d[0] & 0xFF) / 4 != authSector)
				return ERROR;
			System.arraycopy(d, 1, blocks[d[0] & 0xFF], 0, 16);
			return ok();
		case 0x0402:
			authSector = -1;
			return ok();
		case 0x0107:
			return idCard == null ? ERROR : ok();
		case 0x0207:
			int offset = (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
			return idCard == null ? ERROR : ok(Arrays.copyOfRange(idCard, offset, offset + (d[2] & 0xFF)));
		default:
			return ERROR;
		}
	}

	/** A card's answer to an APDU: GET CHALLENGE, SELECT of the master file, else INS not supported. */
	private static byte[] apdu(byte[] c) {
		if ((c[1] & 0xFF) == 0x84) {
			byte[] r = new byte[(c[4] & 0xFF) + 2];
			new Random().nextBytes(r);
			r[r.length - 2] = (byte) 0x90;
			r[r.length - 1] = 0x00;
			return r;
		}
		if ((c[1] & 0xFF) == 0xA4)
			return hex(hex(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF))).equals("3F00") ? "9000" : "6A82");
		return hex("6D00");
	}

	private static byte[] ok(byte... data) {
		byte[] r = new byte[data.length + 1];
		System.arraycopy(data, 0, r, 1, data.length);
		return r;
	}

	public static String hex(byte[] b) {
		return AbstractProtocolUsb.convertBytesToString(b, 0, b.length);
	}

	public static byte[] hex(String s) {
		return AbstractProtocolUsb.converStringToBytes(s);
	}
}
