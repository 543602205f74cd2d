/*
 * Runs command and reply exchanges by pairing a raw device interface with a USB protocol object.
 * sendCommandAndWaitAck has the protocol build a frame, clears stale input, sends the frame, then
 * waitAck polls the interface in 5 ms steps until the protocol accepts a complete package or the
 * wait runs out. openDev and closeDev keep an opened flag, and only a zero result from the raw
 * open sets it.
 */
package com.yc.stdrfid.hardware.ext;

import android.util.Log;

import com.yc.stdrfid.ext.devProtocol.AbstractProtocolUsb;

/*
 * 提供虚函数接口，以及默认的控制协议
 * 打开，关闭设备，发送，接收封包
 */
public class DevCommander {
	String TAG = "DevCommander";
	/**
	 * Messages above level 2 are dropped, so the level-4 complete-package log in waitAck never
	 * shows.
	 */
	final static int debugLevel = 2;

	// 输出日志的方法，级别不大于 debugLevel 的日志才显示
	protected void Debug(int level, String st) {

		if (debugLevel >= level) {
			Log.d(TAG + " Level:" + level, st);
		}
	}

	/**
	 * Left-pads the hex digits with zeros up to maxlen, e.g. n=0x1A, maxlen=4 gives "001a"; maxlen
	 * must lie between the digit count and 16 or substring throws.
	 */
	protected String toHexString(int n, int maxlen) {
		String nSt = Integer.toHexString(n);
		String pad = "0000000000000000";
		return pad.substring(0, maxlen - nSt.length()) + nSt;
	}

	// 转换十六进制字符串到byte[]
	public byte[] converStringToBytes(String str) {
		return AbstractProtocolUsb.converStringToBytes(str);
	}

	// 转换byte数组到十六进制字符串
	public String convertBytesToString(byte[] data, int start, int len) {
		return AbstractProtocolUsb.convertBytesToString(data, start, len);
	}

	protected IDeviceRawInterface deviceRaw; // 设备接口，用于实现不同的接口设备

	protected AbstractProtocolUsb devProtocol;

	/*
	 * 构造对象，intf 为设备接口，protocol 为通讯协议
	 */
	public DevCommander(IDeviceRawInterface intf, AbstractProtocolUsb protocol) {
		this.deviceRaw = intf;
		devProtocol = protocol;
	}

	public AbstractProtocolUsb getProtocol() {
		return devProtocol;
	}

	// 获取设备的打开状态
	public boolean isOpened() {
		return opened;
	}

	private boolean opened = false;

	/*
	 * 打开设备端口
	 */
	public int openDev(String usbname) {
		int r = deviceRaw.openDev(usbname);
		// Any nonzero code is passed back unchanged and leaves the flag false.
		if (r == 0) {
			opened = true;
		}
		return r;
	}

	/*
	 * 关闭设备端现有端口
	 */
	public void closeDev() {
		opened = false;

		deviceRaw.closeDev();
	}

	/*
	 * 等待应答数据，收到数据后重新等待200ms
	 */
	public int waitAck(int waitMilSecond, byte[] recBuffer, int[] recLen,
			boolean onPackageByte) {
		recLen[0] = 0;
		int retCode = 0;
		int total = 0;
		try {
			long tnow, tend;
			tnow = System.currentTimeMillis();

			while (waitMilSecond > 0) {// 大于0的时候等待
				Thread.sleep(5);
				waitMilSecond -= 5;
				// Each read lands at offset total, so chunks build one contiguous reply; recLen[0]
				// holds only this chunk's size.
				retCode = deviceRaw.readBuffer2(recBuffer, total, recLen);
				if (retCode == 0) {
					total += recLen[0];
					tend = System.currentTimeMillis();
					Debug(2, "--waitAck 用时" + (tend - tnow) + "ms,收到[" + total
							+ ":" + AbstractProtocolUsb.convertBytesToString(recBuffer, 0, total)
							+ "");
					if (onPackageByte && recLen[0] > 0) {
						// 包模式，测试是否收到完整包,收完整包才返回
						retCode = devProtocol.validPackage(recBuffer, 0, total);
						if (retCode == 0) {
							Debug(4, "----waitAck 收到完整包:"
									+ devProtocol.getLastPackageString());
							return 0;
						}
					}
					// A read that brings data restarts the wait at 200 ms, so the caller's
					// waitMilSecond only bounds the first reply.
					if (recLen[0] > 0)
						waitMilSecond = 200;
				}
			}
			// Without package mode, whatever arrived before the wait ran out is the answer.
			if (!onPackageByte && total > 0) {
				recLen[0] = total;
				return 0;
			}
		} catch (Exception ex) {
			Log.e(TAG, "sleep exception!");
			// Any exception ends the wait as a failure, and the interrupt flag is restored for the
			// caller.
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		Debug(2, "waitAck ack:沒有數據返回");
		// -0x1A (-26) covers a timeout, an incomplete package and an exception alike.
		return -(0x1A); // 数据传输失败
	}

	/*
	 * 发送命令并收信号(失败则在外部选择重发封包) 失败原因可能有:发送失败，等待应答接收失败，等待超时
	 */
	public int sendCommandAndWaitAck(int cmd1, int cmd2, int status,
			byte[] packageData, int dataSize, int waitMilSecond) {
		// The reply buffer stays local, so the caller gets only waitAck's status code.
		byte[] retBuffer = new byte[256];
		int[] retLen = new int[1];
		retLen[0] = 0;
		int retVal = 0;
		byte[] sendBuffer = devProtocol.createCommandBuffer(cmd1,
				cmd2, status, packageData, dataSize);
		// Clearing before sending keeps leftover bytes from earlier exchanges out of this reply.
		deviceRaw.clearReadBuffer2();
		long tstart, tend;
		tstart = System.currentTimeMillis();
		// Sent with report id 1; any nonzero send result is reduced to -1.
		retVal = deviceRaw.sendBuffer2(1, sendBuffer, sendBuffer.length);
		if (retVal == 0) {
			// 发送成功，等接收
			retVal = waitAck(waitMilSecond, retBuffer, retLen, true);
		} else {
			retVal = -1;
		}
		tend = System.currentTimeMillis();
		Debug(1, "-----发送:" + Integer.toHexString(cmd1) + ","
				+ Integer.toHexString(cmd2) + " 用时:" + (tend - tstart)
				+ " ms");
		return retVal;

	}

	// 销毁连结
	@Override
	protected void finalize() throws Throwable {
		deviceRaw.clearReadBuffer2();
		deviceRaw.closeDev();

		super.finalize();
	}

}
