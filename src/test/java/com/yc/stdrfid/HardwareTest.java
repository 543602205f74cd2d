/*
 * Exercises Hardware's static serial-port and system-property helpers on real files: temporary
 * files stand in for ports. One test uses a pseudo-terminal made by a python3 helper, so it needs
 * python3 on the path. Ports are addressed by the int handle that openSerialPort returns, and
 * writes through that handle are expected to throw once it is closed.
 */
package com.yc.stdrfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.yc.stdrfid.hardware.Hardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Jobs 3 to 5: serial ports by handle, one-shot sends, system properties. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void serialPortByHandleWritesToTheFile() throws Exception {
		File file = folder.newFile();
		int handle = Hardware.openSerialPort(file.getPath(), 9600);
		Hardware.writeSerialPort(handle, "ab".getBytes());
		// Offset 1 and count 2 of xcdy write cd, so the file reads abcd.
		Hardware.writeSerialPort(handle, "xcdy".getBytes(), 1, 2);
		Hardware.closeSerialPort(handle);
		assertEquals("abcd", Files.readString(file.toPath()));
		assertThrows(IOException.class, () -> Hardware.writeSerialPort(handle, "e".getBytes()));
		assertThrows(IOException.class, () -> Hardware.writeSerialPort(-5, "e".getBytes(), 0, 1));
	}

	@Test
	public void serialPortReachesATtyRawAtItsRate() throws Exception {
		// A pty pair: the helper prints the tty's name, then what it reads and the tty's output speed.
		Process pty = new ProcessBuilder("python3", "-c", "import os, pty, termios\n"
				+ "m, s = pty.openpty()\nprint(os.ttyname(s), flush=True)\n"
				+ "print(os.read(m, 64).hex(), termios.tcgetattr(s)[5] == termios.B115200, flush=True)").start();
		BufferedReader out = new BufferedReader(new InputStreamReader(pty.getInputStream()));
		int handle = Hardware.openSerialPort(out.readLine(), 115200);
		Hardware.writeSerialPort(handle, new byte[] { 0x41, 0x0A, 0x03 });
		// 0A arrives as 0A, not 0D 0A, showing that output processing is off on the tty. True
		// shows its output speed was set to B115200.
		assertEquals("410a03 True", out.readLine());
		Hardware.closeSerialPort(handle);
	}

	@Test
	public void openingAMissingPathOrABadRateThrows() {
		assertThrows(IOException.class, () -> Hardware.openSerialPort("/no/such/port", 9600));
		// 12345 is not a standard rate, so even an existing file is refused.
		assertThrows(IOException.class, () -> Hardware.openSerialPort(folder.newFile().getPath(), 12345));
	}

	@Test
	public void sendToSerialPortWritesTheBufferOrItsRange() throws Exception {
		File file = folder.newFile();
		Hardware.sendToSerialPort(file.getPath(), 9600, "abc".getBytes());
		assertEquals("abc", Files.readString(file.toPath()));
		Hardware.sendToSerialPort(file.getPath(), 9600, "xdey".getBytes(), 1, 2);
		// The second send writes de over ab from the start of the file, leaving c in place. The
		// file is neither truncated nor appended to.
		assertEquals("dec", Files.readString(file.toPath()));
	}

	@Test
	public void systemPropertyOrEmpty() {
		assertEquals("RFID terminal", Hardware.getSystemProp("ro.product.model"));
		// An unknown key gives an empty string, not null.
		assertEquals("", Hardware.getSystemProp("ro.no.such.key"));
	}
}
