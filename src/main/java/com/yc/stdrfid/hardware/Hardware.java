/*
 * Loads the native yc_hardware library and wraps its serial-port open and close calls.
 * openSerialPort stores each descriptor with an output stream under a new handle, counted up from
 * 1 and never reused. writeSerialPort and closeSerialPort look that handle up in a shared static
 * table. sendToSerialPort instead opens, writes and closes in one call. createAABBCmd builds
 * frames with an 0xAA 0xBB header and 0xAA escaping, and getSystemProp reads a property through
 * the getprop command.
 */
package com.yc.stdrfid.hardware;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Hardware {
	private static final int MAX_LENGTH = 65530;

	private static boolean inited = false;
	static {
		System.loadLibrary("yc_hardware");
		inited = true;
		mSerialPortDic = new Hashtable<Integer, SerialPortStruct>();
		serialNum = 0;
	}

	public static boolean isInited() {
		return inited;
	}

	// JNI
	private static native FileDescriptor _openSerialPort(String path,
			int baudrate);

	private static native void _closeSerialPort(FileDescriptor fd);

	private static int serialNum;
	private static Hashtable<Integer, SerialPortStruct> mSerialPortDic;

	public static int openSerialPort(String path, int baudrate)
			throws IOException {
		SerialPortStruct serialPort = new SerialPortStruct();
		serialPort.mFd = _openSerialPort(path, baudrate);
		if (serialPort.mFd == null)
			throw new IOException();
		serialPort.mFileOutputStream = new FileOutputStream(serialPort.mFd);

		serialNum++;
		mSerialPortDic.put(serialNum, serialPort);
		return serialNum;
	}

	public static void closeSerialPort(int num) {
		SerialPortStruct serialPort = mSerialPortDic.get(num);
		// Unknown handles are ignored here, while both write methods throw IOException for them.
		if (serialPort == null)
			return;
		try {
			serialPort.mFileOutputStream.close();
			_closeSerialPort(serialPort.mFd);
		} catch (IOException e) {
		} finally {
			// The handle is removed even when closing fails, and that IOException is dropped.
			mSerialPortDic.remove(num);
		}
	}

	public static void writeSerialPort(int num, byte[] buffer)
			throws IOException {
		SerialPortStruct serialPort = mSerialPortDic.get(num);
		if (serialPort == null)
			throw new IOException();
		serialPort.mFileOutputStream.write(buffer);
	}

	public static void writeSerialPort(int num, byte[] buffer, int start,
			int length) throws IOException {
		SerialPortStruct serialPort = mSerialPortDic.get(num);
		if (serialPort == null)
			throw new IOException();
		serialPort.mFileOutputStream.write(buffer, start, length);
	}

	public static void sendToSerialPort(String path, int baudrate, byte[] buffer)
			throws IOException, InterruptedException {
		FileDescriptor mFd = _openSerialPort(path, baudrate);
		if (mFd == null)
			throw new IOException();
		FileOutputStream mFileOutputStream = new FileOutputStream(mFd);
		try {
			mFileOutputStream.write(buffer);
			Thread.sleep(1);
		} finally {
			mFileOutputStream.close();
			_closeSerialPort(mFd);
		}
	}

	public static void sendToSerialPort(String path, int baudrate,
			byte[] buffer, int index, int length) throws IOException,
			InterruptedException {
		FileDescriptor mFd = _openSerialPort(path, baudrate);
		if (mFd == null)
			throw new IOException();
		FileOutputStream mFileOutputStream = new FileOutputStream(mFd);
		try {
			mFileOutputStream.write(buffer, index, length);
			Thread.sleep(1);
		} finally {
			mFileOutputStream.close();
			_closeSerialPort(mFd);
		}
	}

	public static String getSystemProp(String key) {
		try {
			final Process process = Runtime.getRuntime().exec(
					"getprop " + key);
			InputStreamReader ir = new InputStreamReader(
					process.getInputStream());
			BufferedReader input = new BufferedReader(ir);
			try {
				// Only the first output line is returned, or null when the command prints nothing.
				// Any exception yields an empty string.
				return input.readLine();
			} finally {
				input.close();
				process.destroy();
			}
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] createAABBCmd(int cmd, int devId, byte[] data,
			int offset, int length) {
		// Length, MAC, cmd and data bytes may each be escaped: 2 + 6 * 2 + length * 2 + 1.
		byte[] tmp = new byte[length * 2 + 15];
		tmp[0] = (byte) 0xAA;
		tmp[1] = (byte) 0xBB;
		int pos = 2;
		// senLen is the payload length plus 5. For example, length 3 gives 8, which is sent low
		// byte first as 0x08 then 0x00.
		int senLen = Math.min(length, MAX_LENGTH) + 5;
		byte len1 = (byte) (senLen);
		byte len2 = (byte) (senLen >> 8);
		byte cmd1 = (byte) (cmd & 0xFF);
		// Command and device id are split the same way, low byte first, so cmd 0x0102 is sent as
		// 0x02 0x01.
		byte cmd2 = (byte) (cmd >> 8);
		byte mac1 = (byte) (devId & 0xFF);
		byte mac2 = (byte) (devId >> 8);
		pos = AppendCmd(tmp, pos, len1);
		pos = AppendCmd(tmp, pos, len2);
		pos = AppendCmd(tmp, pos, mac1);
		pos = AppendCmd(tmp, pos, mac2);

		pos = AppendCmd(tmp, pos, cmd1);
		pos = AppendCmd(tmp, pos, cmd2);

		// The checksum XORs the unescaped length, MAC, command and payload bytes. Header and
		// checksum are written without escaping.
		byte jy = (byte) (len1 ^ len2 ^ cmd1 ^ cmd2 ^ mac1 ^ mac2);

		for (int j = 0; j < senLen - 5; j++) {
			jy = (byte) (jy ^ data[j + offset]);
			pos = AppendCmd(tmp, pos, data[j + offset]);
		}

		tmp[pos++] = jy; // 校验

		// Copies the used part of the worst-case buffer into an array of exact size.
		byte[] ret = new byte[pos];
		for (int i = 0; i < pos; i++)
			ret[i] = tmp[i];
		return ret;
	}

	// 0xAA 后追加 0x00 作为转义
	private static int AppendCmd(byte[] buf, int index, byte data) {
		// Returns the next free index, two further for 0xAA and one otherwise.
		if (data == (byte) 0xAA) {
			buf[index++] = (byte) 0xAA;
			buf[index++] = (byte) 0x00;
		} else {
			buf[index++] = data;
		}
		return index;
	}
}
