/*
 * Offers the same open, send, read and drain calls as the Android USB path, but hands device
 * access to native methods keyed by an integer handle. openDev takes the whole name as a decimal
 * index, and a handle above 0 counts as open. sendBuffer2 frames a message as a length byte, then
 * 61- and 62-byte chunks, and passes reportId through. readBuffer2 collects reports until the
 * length is reached or polling runs out, then strips the length byte. A native read counts as
 * successful when it returns a positive value.
 */
package com.yc.stdrfid.hardware.ext;

import android.util.Log;

import com.yc.stdrfid.hardware.Hardware;

/**
 * USB-HID标准接口实现类
 * 
 */
public class UsbSTDInterface implements IDeviceRawInterface 
{
	private native int openStdInterfaceDev(int index);
	private native int sendBuffer(int devId, int reportId, byte[] pdata, int dataLen);
	private native int readBuffer(int hidRawHandle, byte[] pdata, int dataOffset, int[] len);
	private native int closeStdInterface(int devId);
	
	public native static int getDevCount();
	public native static int initUsbInfor();
	public native static int freeUsbInfor();
	
	static
	{
		Hardware.isInited();
	}
	
	/**
	 * -1 means no device is open; closeDev sets it back to -1.
	 */
	private int hidRawHandle = -1;
	private String curDevName = null;

	@Override
	public int openDev(String devName)
	{
		// An open handle is closed first, whichever name it was opened under.
		// Integer.valueOf throws NumberFormatException for a non-numeric name.
		if (hidRawHandle>-1)
		{
			closeDev();
		}
		
		hidRawHandle = openStdInterfaceDev(Integer.valueOf(devName));
		
		if(hidRawHandle > 0)
		{
			curDevName = devName;
			return 0;
		}		
		
		return -1;
	}
	
	@Override
	public int sendBuffer2(int reportId, final byte[] pdata, int dataLen) 
	{
		byte[] tmpBuf = new byte[64];
		int sended = 0;
		int len;
		while (sended < dataLen)
		{					
			if (dataLen - sended > 62)
			{
				len = 62;
			}
			else
			{
				len = dataLen-sended;
			}
			
			if (sended == 0)
			{										
				tmpBuf[0] = (byte)dataLen;	//第一包
				
				if (len == 62)
					len--;
				
				for (int i=0; i<len; i++)
				{
					tmpBuf[i+1] = pdata[sended+i];
				}
				
				if (this.sendBuffer(hidRawHandle, reportId, tmpBuf, len+1) != 0)
				{
					return -1;
				}
			}
			else
			{			
				for (int i=0; i<len; i++)
				{
					tmpBuf[i] = pdata[sended+i];
				}
				
				if (this.sendBuffer(hidRawHandle, reportId, tmpBuf, len) != 0)
				{
					return -1;
				}
			}
			
			sended += len;
		}
		
		return 0;
	}

	@Override
	public void clearReadBuffer2() 
	{
		int r;
    	byte[] pdata = new byte[64];
    	int[] recLen = new int[1];
    	
    	r=1;
    	
    	// Reads continue while the native read reports data, so all queued reports are discarded.
    	while (r>0)
    	{
    		r = readBuffer(hidRawHandle, pdata, 0, recLen);
    	}
	}
	
	@Override
	public int readBuffer2(final byte[] pdata, int dataOffset, final int[] len)
	{
	    if (readBuffer(hidRawHandle, pdata, dataOffset, len) > 0)	
		{
			int curentLen = 0;
			int totalLen = 0;
			
			totalLen = pdata[dataOffset] & 0xFF;	
			
			try
			{
				curentLen = Math.max(0, len[0]);
				// This is the polling budget. Each pass that does not complete the message
				// subtracts 15 and sleeps 20 ms, and a successful read restores it to 50. Four
				// idle passes in a row (50, 35, 20, 5, then -10) end the wait after about 80 ms.
				int waitMilSec = 50;
				do
				{	
					// Polling stops once pdata is full, and each increase of the count is clipped
					// to the space left.
					if (dataOffset+curentLen >= pdata.length)
					{
						break;
					}
					
					if(readBuffer(hidRawHandle, pdata, dataOffset+curentLen, len) > 0)	
					{
						waitMilSec = 50;
						if (len[0] > 0)
						{
							curentLen += Math.min(len[0], pdata.length - dataOffset - curentLen);
						}
					}
							
					if (curentLen >= (totalLen-1))
					{
						break;
					}
					
					waitMilSec -= 15;
					Thread.sleep(20);	
				} 
				while(waitMilSec > 0);
			}
			catch (Exception ex)
			{
				// On an interrupt the thread's flag is restored, and the data gathered so far is
				// still returned with 0.
				Log.e("JniUsbHidRaw", "sleep exception!");
				if (ex instanceof InterruptedException)
					Thread.currentThread().interrupt();
			}
			
			// The count includes the length byte, which the loop below shifts out, just as in the
			// Android version.
			len[0] = curentLen;	//返回正式长度
			
			for (int i=0; i<curentLen && dataOffset+i+1<pdata.length; i++)
			{
				pdata[dataOffset+i] = pdata[dataOffset+i+1];
			}
		}
	    else
	    {
	    	return -1;
	    }
		
		return 0;
	}
	
	@Override
	public void closeDev() 
	{
		closeStdInterface(hidRawHandle);
		hidRawHandle = -1;
		this.curDevName = null;
	}
}
