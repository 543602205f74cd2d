/*
 * Pairs an open port's native descriptor with the stream that writes to it.
 */
package com.yc.stdrfid.hardware;

import java.io.FileDescriptor;
import java.io.FileOutputStream;

class SerialPortStruct {
	public FileDescriptor mFd;
	public FileOutputStream mFileOutputStream;
}
