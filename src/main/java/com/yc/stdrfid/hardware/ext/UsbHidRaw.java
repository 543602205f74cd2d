/*
 * Drives a USB HID device through the Android USB host API and frames all data into fixed 64-byte
 * reports. openDev picks the n-th attached device with the configured vendor and product IDs, asks
 * for permission, and records its HID interface and endpoints. checkDevState opens the connection
 * itself lazily, on the first send or read. sendBuffer2 splits a message into reports; the first
 * report carries a total-length byte. readBuffer2 rebuilds such a message from successive reports
 * and strips that byte. The device, connection and endpoint fields are shared state: opening sets
 * them and closeDev clears them.
 */
package com.yc.stdrfid.hardware.ext;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.yc.stdrfid.hardware.Hardware;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 说明: USB-HID接口操作类
 */


public class UsbHidRaw implements IDeviceRawInterface
{
	Context mContext = null;
	/**
	 * These are the vendor and product IDs that openHidRaw matches against; changeUsbDevice
	 * replaces them.
	 */
	int VID = 0x0483;
	int PID = 0x5601;
	
	UsbManager mUsbManager = null;
    UsbDevice mUsbDevice=null;
    UsbInterface mUsbInterface=null;
    UsbEndpoint mInEP=null,mOutEP=null;
    UsbDeviceConnection mUsbConnection=null;
    
    public static final String TAG = "UsbHidRaw";
    
    /**
     * These are the nonzero error codes from the open, send and read paths; 0 means success.
     */
    public static final int ERROR_ENUMERATE_DEVICES1 = 0xE001;
    public static final int ERROR_ENUMERATE_DEVICES2 = 0xE002;
    public static final int ERROR_SEND_BUFFER = 0xE011;
    public static final int ERROR_READ_BUFFER = 0xE012;	

	public UsbHidRaw(Context ctx)
	{
		mContext = ctx;
	}
	
    /**
     * The new IDs only take effect at the next enumeration, so call this before openDev; a device
     * that is already open is kept.
     */
    public void changeUsbDevice(int vid,int pid)
    {
    	VID = vid;
    	PID = pid;
    }

	/**
	 * 打开HID设备
     * @param devIndex 设备索引号: 0-第1个设备,1-第2个设备
     * @return 0=操作成功, 其他=出错信息
	 */
	private int openHidRaw(int devIndex) 
	{
		mUsbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
		if (deviceList.isEmpty())
		{
			return ERROR_ENUMERATE_DEVICES1;
		}

		// index counts only matching devices, so devIndex 1 picks the second match in the
		// HashMap's iteration order, and that order is not fixed.
		int index = 0;
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();  
		while (deviceIterator.hasNext()) 
		{  
			UsbDevice device = deviceIterator.next();
			Log.i(TAG, "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());           		           
			if (device.getVendorId() == this.VID && device.getProductId() == this.PID)
			{
				System.out.println("发现匹配设备["+index+"]:"+device.getVendorId()+","+device.getProductId());
				if (index++ == devIndex) 
				{
					mUsbDevice = device;
			        // Permission is only requested here and not awaited. The method returns 0
			        // either way, and checkDevState keeps failing until the user grants it.
			        PendingIntent pi = PendingIntent.getBroadcast(this.mContext, 0, new Intent(), 0);  
			        mUsbManager.requestPermission(mUsbDevice, pi);
			        
					for (int i=0;i<mUsbDevice.getInterfaceCount();i++)
					{
						UsbInterface tmpInterface = mUsbDevice.getInterface(i);
			            Log.d(TAG, "成功获得设备接口["+String.valueOf(i)+"]:ID=" + tmpInterface.getId() + 
			    	               ", EndpointCount=" + String.valueOf(tmpInterface.getEndpointCount()) );
			            Log.d(TAG, "成功获得设备接口["+String.valueOf(i)+"]:Class=" + tmpInterface.getInterfaceClass() );

			            // If several interfaces are HID class, the last one is kept, along with
			            // its endpoints.
			            if (tmpInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)  //==3为HID设备类型
			            {
			            	this.mUsbInterface = tmpInterface;	
			            	enumerateEndPoint(mUsbInterface);
			            }
					}
					
					return 0;
				}
			}
		}

		return ERROR_ENUMERATE_DEVICES2;
	}

	private void enumerateEndPoint( UsbInterface intf )
	{
		UsbEndpoint endpoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++)  
        {
            endpoint = intf.getEndpoint(i); 
            // Any endpoint that is not IN is taken as OUT; if a direction has several endpoints,
            // the last one is kept.
            if(endpoint.getDirection() ==  UsbConstants.USB_DIR_IN)    //==128,in
        	{
        		mInEP = endpoint;
                Log.d(TAG, "  EP" + String.valueOf(endpoint.getAddress()) + ": INDIR=" + String.valueOf(endpoint.getDirection()) + ", MaxPacketSize=" + String.valueOf(endpoint.getMaxPacketSize()) ); 
        	}
            else
            {
                mOutEP = endpoint;
                Log.d(TAG, "  EP" + String.valueOf(endpoint.getAddress()) + ": OutDIR=" + String.valueOf(endpoint.getDirection()) + ", MaxPacketSize=" + String.valueOf(endpoint.getMaxPacketSize()) );              	
            }
        }		
	}

	/**
	 * 确保厂商设备有效,强制成功获得USBDeviceConnection
	 * @return 出错代码: 0-操作成功, 非0-出错代码
	 */
	private int checkDevState( ) 
	{
		if (mUsbDevice==null)
		{
			return ERROR_ENUMERATE_DEVICES2;
		}
		
		if (mUsbConnection == null)
		{
			mUsbConnection = mUsbManager.openDevice(mUsbDevice);
			// openDevice gives null until the user grants the permission asked for in openHidRaw.
			if (mUsbConnection == null)
			{
				return ERROR_ENUMERATE_DEVICES2;
			}
			// Claiming with force=true detaches any kernel driver bound to the interface.
			mUsbConnection.claimInterface(mUsbInterface, true);
		}
		
		return 0;
	}
	
	/**
	 * 关闭HID设备
	 */
	private void closeHidRaw()
	{
		// Clearing every field makes the next openDev enumerate again and makes checkDevState open
		// a new connection.
		if (mUsbConnection != null)
		{
			mUsbConnection.close();
			mUsbConnection = null;
		}
        mUsbManager = null;
        mUsbDevice=null;
        mUsbInterface=null;
        mInEP=null;
        mOutEP=null;
	}
	
	/**
	 * 发送数据缓冲区
	 * @param pdata 数据缓冲区, 长度必须<=62字节
	 * @param dataLen 数据长度
	 * @return 出错代码: 0-操作成功, 非0-出错代码
	 */
	private int sendBuffer(final byte[] pdata, int dataLen)
	{
	    byte[] pBuf = new byte[64];
	    
	    int r = checkDevState();
	    if (r != 0)
	    {
	    	return r;
	    }
	    
	    // Report layout: byte 0 is fixed at 1, byte 1 is the payload length, and bytes 2..63 hold
	    // the payload padded with zeros. With dataLen 10, bytes 2..11 hold data and bytes 12..63
	    // are zero.
	    pBuf[0] = 1;
	    pBuf[1] = (byte)dataLen;

	    int i;
	    for (i=0; i<dataLen; i++)
	    {
	    	pBuf[i+2] = pdata[i];
	    }
	    
	    for (; i<62; i++)
	    {
	    	pBuf[i+2] = 0;
	    } 

	    // Success needs all 64 bytes written within 1000 ms; a partial write or a timeout gives
	    // ERROR_SEND_BUFFER.
	    r = mUsbConnection.bulkTransfer(mOutEP, pBuf, pBuf.length, 1000);
	    if (r == pBuf.length)
	    {
	    	return 0;
	    }

	    return ERROR_SEND_BUFFER;
	}
	
	/**
	 * 读取数据
	 * @param pdata 用于接收数据的缓冲区
	 * @param dataOffset pdata的存放数据偏移量
	 * @param len 接收到的数据长度
	 * @param waitMs 读取等待的延时毫秒
	 * @return 出错代码: 0-操作成功, 非0-出错代码
	 */
	private int readBuffer(final byte[] pdata, final int dataOffset, final int[] len, int waitMs) 
	{
	    int r = checkDevState();
	    if (r != 0)
	    {
	    	return r;
	    }

	    byte[] bs = new byte[64];
	    r = mUsbConnection.bulkTransfer(mInEP, bs, bs.length, waitMs);
	    if (r == bs.length)
	    {
	    	// Byte 1 is the valid length; it must fit in the 62 payload bytes and in pdata
	    	// starting at dataOffset.
	    	int validLen = bs[1];	//报文有效长度
	    	if (validLen < 0 || validLen > r - 2 || dataOffset < 0 || dataOffset + validLen > pdata.length)
	    	{
	    		return ERROR_READ_BUFFER;
	    	}
	    	len[0] = validLen;
	    	// The whole payload area is copied, clipped to pdata, so bytes past validLen are
	    	// written as well. readBuffer2 places the next report right after the valid part,
	    	// which overwrites that tail.
	    	int copyLen = Math.min(r - 2, pdata.length - dataOffset);
	    	for (int i=0; i<copyLen; i++)
	    	{
	    		pdata[i+dataOffset] = bs[i+2];
	    	}
	    	
	    	return 0;
	    }

		return ERROR_READ_BUFFER;
	}

	static
	{
		Hardware.isInited();
	}
	
	private String curDevName = null;
	
	@Override
	public int openDev(String devName)
	{
		//解析端口序号
		int portIndex = 0;
		int numCnt = 0;
		char c;
		// The trailing decimal digits are read right to left as the device index. For example,
		// "hid12" gives 2, then 2 + 1*10 = 12; a name with no trailing digit gives 0.
		for (int i=devName.length()-1; i>=0; i--)
		{
			c = devName.charAt(i);
			if (c<'0' || c>'9')
			{
				break;
			}
			
			if (numCnt==0)
			{
				portIndex = Integer.parseInt(String.valueOf(c));
			}
			else
			{
				portIndex += Integer.parseInt(String.valueOf(c))*(int)Math.pow(10, numCnt);
			}
			
			numCnt++;
		}
		
		// Closing first drops any previous device, so openHidRaw starts from cleared fields.
		closeDev();	//关掉
		
		return openHidRaw(portIndex);
	}
	
	@Override
	public void closeDev() 
	{
		this.closeHidRaw();
	}
	
	@Override
	public int sendBuffer2(int reportId, final byte[] pdata, int dataLen)
	{
		// tmpBuf is reused across chunks; sendBuffer copies only the first len bytes of it, so
		// leftovers from earlier chunks are not sent.
		byte[] tmpBuf = new byte[64];
		int sended = 0;
		int len;
		while (sended < dataLen)
		{					
			// Each report carries at most 62 bytes, and the first one also holds the total-length
			// byte, so its data is cut to 61. For dataLen 100, the first report holds the byte 100
			// plus 61 data bytes, and the remaining 39 bytes follow in a second report.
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

				if (sendBuffer(tmpBuf, len+1) != 0)
				{
					return ERROR_SEND_BUFFER;
				}
			}
			else
			{
				for (int i=0; i<len; i++)
				{
					tmpBuf[i] = pdata[sended+i];
				}
				
				if (sendBuffer(tmpBuf, len) != 0)
				{
					return ERROR_SEND_BUFFER;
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
    	
    	r=0;
    	
    	// This drains queued input by reading with a 5 ms wait until a read fails. When no device
    	// is open, the first read fails at once.
    	while (r==0)
    	{
    		r = readBuffer(pdata, 0, recLen, 5);
    	}	
	}

	@Override
	public int readBuffer2(final byte[] pdata, int dataOffset, final int[] len)
	{
		len[0] = 0;
		// The first report may take up to 1500 ms to arrive; its first data byte is the message's
		// total length.
		int r = readBuffer(pdata, dataOffset, len, 1500);
	    if (r == 0)
		{
	    	int curentLen = 0;
			int totalLen = 0;
			
			totalLen = pdata[dataOffset] & 0xFF;
			
			curentLen = len[0];
			
			// Later reports wait 20 ms each. The do-while always tries one more read: if it fails
			// after enough bytes have arrived, the loop simply ends, but if it fails while the
			// message is short, the next pass returns -1. A report with length 0 also returns -1.
			do
			{					
				if (r != 0)
				{
					return -1;
				}
				
				r = readBuffer(pdata, dataOffset+curentLen, len, 20);	
				if(r == 0)
				{
					if (len[0] <= 0)
					{
						return -1;
					}
					curentLen += len[0];
				}	
			} 
			while(curentLen < (totalLen-1));
			
			// The count in len[0] includes the length byte; the shift below moves the data over
			// that byte so the message starts at dataOffset.
			len[0] = curentLen;	//返回正式长度 
			
			for (int i=0; i<curentLen && dataOffset+i+1<pdata.length; i++)
			{
				pdata[dataOffset+i] = pdata[dataOffset+i+1];
			}
		}
	    else
	    {
	    	return r;
	    }
		
		return 0;
	}
}
