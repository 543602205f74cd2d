/*
 * Declares the open, close, send, read and buffer-clearing calls DevCommander uses; framing stays
 * in the protocol class.
 */
package com.yc.stdrfid.hardware.ext;

/*
 只是发送，读取操作，格式化需要在协议模块完成
 */
public interface IDeviceRawInterface {
	// 通讯端操作接口
	// 打开端口
	int openDev(String devName);

	// 关闭端口
	void closeDev();

	// 发送数据
	int sendBuffer2(int reportId, byte[] buffer, int dataSize);

	int readBuffer2(byte[] buffer, int bufferStart, int[] retSize);

	// 读取缓冲清零
	void clearReadBuffer2();

}
