/*
 * Keeps the latest received device package in a 256-byte buffer and lazily decodes it into hex
 * strings for command, state and data. A subclass's validPackage fills lastPackage and
 * lastPackageLen, and its generateStringField sets the string fields. Each getter calls
 * generateStringField while lastState is still null, so the getters are meant to be read after a
 * package has been accepted. Static helpers convert between bytes and uppercase hex text.
 */
package com.yc.stdrfid.ext.devProtocol;

public abstract class AbstractProtocolUsb {
	protected byte[] lastPackage = new byte[256];
	protected byte currentState = (byte) 0xFF;
	protected int lastPackageLen = 0;
	protected String lastCmd = null;
	protected String lastState = null;
	protected String lastData = "";
	protected String lastPackageString = null;

	protected byte STX1 = (byte) 0xAB;
	protected byte STX2 = (byte) 0xCD;

	public void setProtocolHeader(byte STX1, byte STX2) {
		this.STX1 = STX1;
		this.STX2 = STX2;
	}

	static final String[] strHexChr = new String[] { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

	public static String convertByteToString(byte value) {
		// For a negative byte the shift sign-extends: 0xAB gives -6, and adding 16 turns it back
		// into the nibble 10, so 0xAB becomes "AB".
		byte h = (byte) (value >> 4);
		if (h < 0)
			h = (byte) (16 + h);
		byte l = (byte) (value & 0x0F);
		if (l < 0)
			l = (byte) (16 + l);
		String r = strHexChr[h];
		r += strHexChr[l];
		return r;
	}

	public static String convertBytesToString(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		byte tmp, h, l;
		for (int i = offset; i < (offset + len); i++) {
			tmp = data[i];
			h = (byte) (tmp >> 4);
			if (h < 0)
				h = (byte) (16 + h);
			l = (byte) (tmp & 0x0F);
			if (l < 0)
				l = (byte) (16 + l);
			sb.append(strHexChr[h]);
			sb.append(strHexChr[l]);
		}
		return sb.toString();
	}

	public static byte[] converStringToBytes(String hexStr) {
		// Spaces are ignored and both letter cases are accepted. An odd digit count or any non-hex
		// character returns null, and an empty string yields an empty array.
		hexStr = hexStr.replace(" ", "");
		if (hexStr.length() % 2 != 0)
			return null;
		char[] chars = hexStr.toCharArray();
		byte[] result = new byte[chars.length / 2];
		byte nowValue = 0;
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				nowValue = (byte) ((nowValue << 4) | (chars[i] - 0x30));
				break;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				nowValue = (byte) ((nowValue << 4) | (chars[i] - 0x41 + 0x0A));
				break;
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
				nowValue = (byte) ((nowValue << 4) | (chars[i] - 0x61 + 0x0A));
				break;
			default:
				return null;
			}
			// Each digit is shifted into nowValue, and after every second digit the finished byte
			// is stored, so "1F" puts 0x1F at index 0.
			if (i > 0 && i % 2 != 0) {
				result[i / 2] = nowValue;
				nowValue = 0;
			}
		}
		return result;
	}

	protected void clearStringField() {
		this.currentState = (byte) 0xFF;
		this.lastPackageString = null;
		this.lastCmd = null;
		this.lastState = null;
		this.lastData = null;
	}

	/**
	 * 创建执行指令的缓冲区
	 */
	public abstract byte[] createCommandBuffer(int cmd1, int cmd2, int state,
			byte[] data, int len);

	/**
	 * 判断数据是一个完整的包
	 */
	public abstract int validPackage(byte[] recData, int offset, int len);

	protected abstract void generateStringField();

	/**
	 * 获取当前状态
	 */
	public byte getCurentState() {
		// After clearStringField, currentState stays 0xFF if the package is too short for
		// generateStringField to set lastState.
		if (this.lastState == null) {
			generateStringField();
		}
		return this.currentState;
	}

	public byte[] getLastPackage() {
		// Returns the live buffer itself, so the next accepted package overwrites what the caller
		// holds.
		return this.lastPackage;
	}

	/**
	 * 获取最后一个包的长度
	 */
	public int getLastPackageLen() {
		return this.lastPackageLen;
	}

	public String getLastPackageString() {
		if (this.lastPackageString == null && this.lastPackageLen > 3) {
			this.lastPackageString = convertBytesToString(this.lastPackage, 0,
					this.lastPackageLen);
		}
		return this.lastPackageString;
	}

	public String getLastCmd() {
		if (this.lastState == null) {
			generateStringField();
		}
		return this.lastCmd;
	}

	public String getLastState() {
		if (this.lastState == null) {
			generateStringField();
		}
		return this.lastState;
	}

	public String getLastData() {
		if (this.lastState == null) {
			generateStringField();
		}
		if (this.lastData == null)
			return "";
		return this.lastData;
	}

}
