/*
 * Handles an unframed protocol. A command is just cmd1, cmd2, state and the payload, and a
 * received buffer is copied as-is, minus its final byte, into lastPackage.
 */
package com.yc.stdrfid.ext.devProtocol;

public class ProtocolUsbSimple extends AbstractProtocolUsb {

	@Override
	public byte[] createCommandBuffer(int cmd1, int cmd2, int state,
			byte[] data, int inlen) {
		byte[] sendbuff = new byte[inlen + 3];
		sendbuff[0] = (byte) cmd1;
		sendbuff[1] = (byte) cmd2;
		sendbuff[2] = (byte) state;
		// 把指令内容复制到发送包里面
		for (int i = 0; i < inlen; i++) {
			sendbuff[i + 3] = data[i];
		}
		return sendbuff;
	}

	@Override
	public int validPackage(byte[] recData, int offset, int len) {
		clearStringField();
		// readBuffer2 leaves one byte after the frame, which is not part of the package.
		int copyLen = Math.min(len - 1, this.lastPackage.length);
		for (int i = 0; i < copyLen; i++)
			this.lastPackage[i] = recData[offset + i];
		this.lastPackageLen = copyLen;
		return 0;
	}

	@Override
	protected void generateStringField() {
		// A 3-byte package sets command and state and leaves data as an empty string.
		if (this.lastPackageLen > 2) {
			this.currentState = this.lastPackage[2];
			this.lastCmd = convertBytesToString(this.lastPackage, 0, 2);
			this.lastState = convertBytesToString(this.lastPackage, 2, 1);
			this.lastData = convertBytesToString(this.lastPackage, 3,
					this.lastPackageLen - 3);
		}
	}

}
