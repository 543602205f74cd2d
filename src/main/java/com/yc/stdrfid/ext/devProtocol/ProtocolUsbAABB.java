/*
 * Builds and parses frames made of STX1 STX2, a length byte, a MAC id, two command bytes, the
 * payload and an XOR checksum, with each STX1 in the payload followed by an escape 0x00.
 * validPackage unescapes one received frame into lastPackage, and generateStringField reads
 * command, state and data from there.
 */
package com.yc.stdrfid.ext.devProtocol;

public class ProtocolUsbAABB extends AbstractProtocolUsb {

	@Override
	public byte[] createCommandBuffer(int cmd1, int cmd2, int state,
			byte[] data, int inlen) {
		// ////////////////////////////
		// 加入AB的包计算其真实的发送长度
		// /////////////////////////////
		int realsend_len = inlen + 9;
		// Each STX1 in the payload adds one escape byte. For example, inlen 2 with data {0x01,
		// STX1} gives 2 + 9 + 1 = 12 bytes and a length byte of 7.
		for (int j = 0; j < inlen; j++)
			if (data[j] == STX1)
				realsend_len++;

		// 生产发送缓冲区
		byte[] sendbuff = new byte[realsend_len];
		sendbuff[0] = STX1;
		sendbuff[1] = STX2;
		sendbuff[2] = (byte) (inlen + 1 + 4);
		sendbuff[3] = 0x00; // LENGTH 的高字节
		sendbuff[4] = 0x00; // MACID 的低字节
		sendbuff[5] = 0x00; // MACID 的高字节
		sendbuff[6] = (byte) cmd1;
		sendbuff[7] = (byte) cmd2;

		byte jiaoyan = (byte) (sendbuff[4] ^ sendbuff[5] ^ sendbuff[6] ^ sendbuff[7]);

		// 把指令内容复制到发送包里面
		int bOffset = 8;
		for (int i = 0; i < inlen; i++) {
			jiaoyan ^= data[i];
			sendbuff[bOffset++] = data[i];
			if (data[i] == STX1) {
				sendbuff[bOffset++] = 0x00;
			}
		}
		sendbuff[bOffset++] = jiaoyan; // 检验码

		return sendbuff;
	}

	@Override
	public int validPackage(byte[] buffer, final int offset, final int len) {
		int i = 0;

		// 查找包头
		for (i = 0; i < len - 1; i++) {
			if (buffer[offset + i] == STX1) {
				if (buffer[offset + i + 1] == STX2) {
					lastPackageLen = 0;
					clearStringField();
					break;
				}
			}
		}
		if (len - i < 5) {
			return -1;
		}
		if (len < (buffer[offset + 2] & 0xFF) + 4) {
			return -1;
		}
		// Copying starts at the first MAC byte, after the header and the two length bytes, so
		// lastPackage holds MAC at 0–1, command at 2–3 and state at 4.
		for (; 4 + i < len && lastPackageLen < lastPackage.length; i++) {
			lastPackage[lastPackageLen++] = buffer[offset + 4 + i];
			if (buffer[offset + 4 + i] == STX1) {// 数据中的STX1后面应跟0x00作为转义
				if (4 + i < (len - 1) && 5 + i < len) {
					if (buffer[offset + 5 + i] == 0x00) {
						i++;
					} else {
						lastPackageLen = 0; // 校验出错
						if (i <= 0)
							return -1;
						// An STX1 not followed by 0x00 drops the partial package and rescans from
						// offset + i for a new header.
						return validPackage(buffer, offset + i, len - i);
					}
				}
			}
			// Completion is reached once the length byte minus one unescaped bytes are stored.
			// Running out of input instead returns -1 with lastPackageLen reset to 0.
			if (lastPackageLen == (buffer[offset + 2] & 0xFF) - 1) // 已经把最后的效验码存于备份数据里面
				return 0;
		}
		lastPackageLen = 0;
		return -1;
	}

	protected void generateStringField() {
		if (this.lastPackageLen > 3) {
			this.currentState = this.lastPackage[4];
			this.lastCmd = convertBytesToString(this.lastPackage, 2, 2);
			this.lastState = convertBytesToString(this.lastPackage, 4, 1);
			if (this.lastPackageLen > 5) {
				this.lastData = convertBytesToString(this.lastPackage, 5,
						this.lastPackageLen - 5);
			}
		}
	}
}
