/*
 * Drives a card reader through a device interface and a framed USB protocol. Each operation builds
 * a small byte payload, calls the inherited sendCommandAndWaitAck with a command pair and a
 * timeout, then reads the protocol's current state and last data. Results come back as int codes:
 * 0 for success, otherwise a protocol state or -1. The response text is kept in lastAck.
 * Higher-level methods build on lower ones: rfCard chains request, anticollision and select, and
 * resetCard and execCos dispatch on a slot number. execScripts runs a line-based script whose step
 * responses land in scriptResponse slots that later lines can splice back in.
 */
package com.yc.stdrfid.hardware.ext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.yc.stdrfid.ext.devProtocol.AbstractProtocolUsb;
import com.yc.stdrfid.ext.devProtocol.ProtocolUsbAABB;
import com.yc.stdrfid.hardware.Hardware;

public class StdReader extends DevCommander {
	/**
	 * Hex text of the last successful response. Methods reset it to null or "" before or on
	 * failure; it is read through getLastAck and copied into script slots.
	 */
	protected String lastAck="";
	/**
	 * Sixteen slots, indexed by the single hex digit (0 to F) after the slot letter of a script
	 * line. resetPro also writes slot 9.
	 */
	protected String[] scriptResponse=new String[16];
	static {
		Hardware.isInited();
	}
	private static final String TAG="StdReader";
	private static final int debugLevel=1;
	/**
	 * Logs only when level is at most debugLevel; with debugLevel at 1, the level 2 and 3 calls in
	 * this class print nothing.
	 */
	protected void debug(int level,String msg) {
		if (debugLevel>=level) {
			Log.d(TAG+" Level:"+level,msg);
		}
	}

	@Override
	public int openDev(String devName) {
		if (isOpened()) {
			closeDev();
		}
		int r=super.openDev(devName);
		if (r==0) {
			sendCommandAndWaitAck(0x04,0x01, 0, null, 0,100);
		}
		return r;
	}
	@Override
	public void closeDev() {
		// 0x91/0x99 is sent only while the device is still open, before the superclass releases
		// it.
		if(isOpened()) {
			sendCommandAndWaitAck(0x91,0x99, 0, null, 0,100);
		}
		super.closeDev();
	}
	// Native picture decoder
	private static native int jzzPicProc(byte[] inData,byte[] picRGBBytes,int[] picSize);
	/**
	 * The native call fills 3 RGB bytes per pixel in row order, plus width and height in picSize.
	 * A nonzero return or any exception yields null. The 750000-byte buffer holds 250000 pixels,
	 * for example 500 by 500.
	 */
	public static Bitmap jzzPicDecode(byte[] inData) {
		try {
			byte[] picRGBBytes=new byte[750000];
			int [] picSize=new int[2];
			int r=jzzPicProc(inData,picRGBBytes,picSize);
			if (r!=0) {
				return null;
			}
			Bitmap bitmap=Bitmap.createBitmap(picSize[0], picSize[1], Bitmap.Config.RGB_565);
			Canvas canvas=new Canvas(bitmap);
			// The canvas is filled with opaque cyan first, and the loop below then paints each of
			// the width-by-height points over it.
			canvas.drawColor(0xFF00FFFF);
			Paint paint=new Paint();
			// A new Paint is anti-aliased on current Android, which blends each point into its
			// neighbours and the background.
			paint.setAntiAlias(false);
			for (int yy=0;yy<picSize[1];yy++) {
				for (int xx=0;xx<picSize[0];xx++) {
					// For a width of 100, pixel xx=2, yy=1 starts at (1*100+2)*3 = 306, so bytes
					// 306, 307 and 308 are R, G and B. The &0x0FF mask turns Java's signed bytes
					// into 0..255.
					paint.setARGB(255, picRGBBytes[(yy*picSize[0]+xx)*3]&0x0FF, picRGBBytes[(yy*picSize[0]+xx)*3+1]&0x0FF, picRGBBytes[(yy*picSize[0]+xx)*3+2]&0x0FF);
					canvas.drawPoint(xx, yy, paint);
				}
			}
			return bitmap;
		}catch(Exception e) {
			return null;
		}
	}


	public StdReader(IDeviceRawInterface deviceInterface,AbstractProtocolUsb protocol) {
		super(deviceInterface,protocol);
	}
	public StdReader(IDeviceRawInterface deviceInterface) {
		super(deviceInterface,new ProtocolUsbAABB());
	}
	/**
	 * Default wiring: the UsbSTDInterface transport with the ProtocolUsbAABB framing.
	 */
	public StdReader() {
		super(new UsbSTDInterface(),new ProtocolUsbAABB());
	}

	@Override
	protected void finalize() {
		closeDev();
	}
	/**
	 * The payload puts the voice byte before the count byte.
	 */
	public void beep(int times,int voice) {
		byte[] data=new byte[2];
		data[0]=(byte)voice;
		data[1]=(byte)times;
		sendCommandAndWaitAck(0x02,0x01, 0, data, 2, 100);
	}
	/**
	 * The offset wraps into 0..127 and len is clipped so that offset+len stays within 128. For
	 * example, offset 130 with len 10 becomes offset 2, and offset 120 with len 20 becomes len 8.
	 * The return value is the protocol state, and lastAck holds the data only when that state is
	 * 0.
	 */
	public int readFlash(int offset,int len) {
		int r=-1;
		lastAck=null;
		offset=offset%128;
		len=Math.min(len, 128-offset);
		byte[] data=new byte[2];
		data[0]=(byte)offset;
		data[1]=(byte)len;
		r=sendCommandAndWaitAck(0x01,0x06, 0, data, 2, 4000);
		if (r==0) {
			try {
				if (getProtocol().getCurentState()!=0){
					lastAck=null;
				}else{
					lastAck=getProtocol().getLastData();
				}
				return getProtocol().getCurentState();
			}catch(Exception e) {
				Log.e("ReaderRf10s",e.getMessage());
				Log.e("ReaderRf10s","ERR ack:"+getProtocol().getLastData());
				return -1;
			}
		}
		return -1;
	}
	public int writeFlash(int offset,String hexString) {
		byte[] tmpCmd=AbstractProtocolUsb.converStringToBytes(hexString);
		int r=-1;
		lastAck=null;
		// 0x4b means the hex text could not be converted; 0xea means the data, from the offset on,
		// runs past byte 126 of the area.
		if (tmpCmd==null) {
			return 0x4b;
		}
		// This uses the wrapped offset. Offset 100 with 28 data bytes gives 128 and is refused; 27
		// bytes gives 127 and passes.
		if ((tmpCmd.length+offset%128)>127) {
			return 0xea;
		}
		offset=offset%128;
		int len=tmpCmd.length;
		len=Math.min(len, 128-offset);
		// The payload is the offset byte followed by the data bytes.
		byte[] bcmd=new byte[len+1];
		bcmd[0]=(byte)offset;
		for (int i=0;i<len;i++) {
			bcmd[i+1]=tmpCmd[i];
		}
		r=sendCommandAndWaitAck(0x05,0x06, 0, bcmd, bcmd.length, 4000);
		if (r==0) {
			try {
				if (getProtocol().getCurentState()!=0){
					lastAck=null;
				}else{
					lastAck=getProtocol().getLastData();
				}
				return getProtocol().getCurentState();
			}catch(Exception e) {
				Log.e("ReaderRf10s",e.getMessage());
				Log.e("ReaderRf10s","ERR ack:"+getProtocol().getLastData());
				return -1;
			}
		}
		return -1;
	}
	public String getScriptResponse(int index) {
		return scriptResponse[index];
	}

	/**
	 * Sends 0x10/0x02 with byte 0x26. On state 0, the response minus its first 8 hex characters (4
	 * bytes) goes into lastAck and into script slot 9.
	 */
	public int resetPro() {
		int r=-1;
		r=sendCommandAndWaitAck(0x10,0x02, 0, new byte[]{(byte)0x26}, 1, 4000);
		if (r==0) {
			try {
				if (getProtocol().getCurentState()!=0){
					lastAck=null;
				}else{
					lastAck=getProtocol().getLastData().substring(8);
					scriptResponse[9]=lastAck;
				}
				return getProtocol().getCurentState();
			}catch(Exception e) {
				Log.e("ReaderRf10s",e.getMessage());
				Log.e("ReaderRf10s","ERR ack:"+getProtocol().getLastData());
				return -1;
			}
		}
		return -1;
	}
	public String getLastAck() {
		return lastAck;
	}
	/**
	 * The payload is two bytes, the slot index followed by a zero byte. This method has no
	 * try/catch around the response handling.
	 */
	public int resetCpu( int kzIndex) {
		int r=-1;
		byte[] bs=new byte[2];
		bs[0]=(byte)kzIndex;
		r=sendCommandAndWaitAck(0x10,0x03, 0, bs, 2, 4000);
		if (r==0) {
			if (getProtocol().getCurentState()!=0){
				lastAck=null;
			}else{
				lastAck=getProtocol().getLastData();
			}
			return getProtocol().getCurentState();
		}
		return -1;
	}
	/**
	 * kz 0 selects resetPro and any other kz resets CPU slot kz-1. It returns 0 only when the send
	 * succeeded and the last state text is "00". A null state gives -1; otherwise the current
	 * state is returned.
	 */
	public int resetCard(int kz) {
		int r=-1;
		if (kz==0) {
			r=resetPro();
		}else {
			r=resetCpu(kz-1);
		}
		if (r==0 && "00".equals(devProtocol.getLastState())) {
			return 0;
		}
		if (devProtocol.getLastState()==null) {
			return -1;
		}
		return devProtocol.getCurentState();
	}
	/**
	 * The hex command is sent as 0x11/0x02. The last 4 hex characters of the response are the
	 * status word: "9000" gives 0, and anything else is returned as its value, for example "6A82"
	 * gives 0x6A82 = 27266. A response shorter than 4 characters falls through to -1 with lastAck
	 * left null.
	 */
	public int execCosPro(String cmd) {
		int r=-1;
		byte[] bcmd=AbstractProtocolUsb.converStringToBytes(cmd);
		lastAck=null;
		if (bcmd==null) {
			return 0x4b;
		}
		debug(2, "  -PRO COS:"+cmd);
		r=sendCommandAndWaitAck(0x11,0x02, 0, bcmd, bcmd.length, 1000);
		if (r==0) {
			if (getProtocol().getCurentState()!=0){
				debug(2, "  -PRO COS Ack Error, state=0x"+Integer.toHexString(getProtocol().getCurentState())+","+getProtocol().getCurentState());
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=4){
					debug(2, "  -PRO ACK:"+getProtocol().getLastData());
					lastAck=getProtocol().getLastData();
					if ("9000".equals(lastAck.subSequence(lastAck.length()-4, lastAck.length()))){
						return 0;
					}else{
						return Integer.decode("0x"+lastAck.subSequence(lastAck.length()-4, lastAck.length()));
					}
				}
			}
		}
		debug(2,"  -PRO COS Wait Ack Error");
		return -1;
	}
	public int execCosCpu(int kz,String cmd) {
		int r=-1;
		byte[] tmpCmd=AbstractProtocolUsb.converStringToBytes(cmd);
		lastAck=null;
		if (tmpCmd==null) {
			return 0x4b;
		}
		// The slot byte kz is prefixed to the command bytes, so the payload is one byte longer
		// than the command.
		byte[] bcmd=new byte[tmpCmd.length+1];
		bcmd[0]=(byte)kz;
		for (int i=0;i<tmpCmd.length;i++) {
			bcmd[i+1]=tmpCmd[i];
		}
		debug(2, "  -CPU["+kz+"] COS:"+cmd);
		r=sendCommandAndWaitAck(0x11,0x03, 0, bcmd, bcmd.length, 1000);
		if (r==0) {
			if (getProtocol().getCurentState()!=0){
				debug(2, "  -CPU["+kz+"] COS Ack Error, state=0x"+Integer.toHexString(getProtocol().getCurentState())+","+getProtocol().getCurentState());
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=4){
					debug(2, "  -CPU["+kz+"] ACK:"+getProtocol().getLastData());
					lastAck=getProtocol().getLastData();
					if ("9000".equals(lastAck.subSequence(lastAck.length()-4, lastAck.length()))){
						return 0;
					}else{
						return Integer.decode("0x"+lastAck.subSequence(lastAck.length()-4, lastAck.length()));
					}
				}
			}
		}
		debug(2, "  -CPU["+kz+"] COS Wait Ack Error");
		return -1;
	}
	public int execCos(int kz,String cmd) {
		// The slot numbering matches resetCard. In a script the letter sets kz, so 'A' means kz 0
		// and 'B' means CPU slot 0.
		if (kz==0) {
			return execCosPro(cmd);
		}else {
			return execCosCpu(kz-1,cmd);
		}
	}
	/**
	 * The mode goes out as one byte; scripts default it to 0x26. Success needs state 0 and at
	 * least 4 hex characters of card type in the response.
	 */
	public int rfRequest(int mode) {
		int successState=0x0000;
		byte[] data=new byte[1];
		data[0]=(byte)mode;
		lastAck="";
		if (sendCommandAndWaitAck(0x01,0x02, 0, data, 1, 4000)==0){
			if (successState!=getProtocol().getCurentState()){
				debug(2, "  -rfRequest Error");
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=4){
					lastAck=getProtocol().getLastData();
					debug(2, "  -rfRequest cardType is :"+lastAck);

					return 0;
				}
			}
		}
		return -1;
	}
	public int rfAnticoll() {
		final int successState=0x0000;
		lastAck="";
		// On state 0, the response text (the card id) is stored in lastAck for rfSelect to use.
		if (sendCommandAndWaitAck(0x02,0x02, 0, null, 0, 1000)==0){
			if (successState!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=0){
					lastAck=getProtocol().getLastData();
					debug(2, "  -rfAnticoll cardId is :"+lastAck);

					return 0;
				}
				debug(2, "  -rfAnticoll Error");
			}
		}
		return -1;
	}
	public int rfSelect(String cardId){
		final int successState=0x0000;
		// At least 8 hex characters are required, and only the first 4 converted bytes are sent.
		if (cardId==null || cardId.length()<8) {
			return -1;
		}
		byte[] data=AbstractProtocolUsb.converStringToBytes(cardId);
		if (sendCommandAndWaitAck(0x03,0x02, 0, data, 4, 1000)==0){
			if (successState!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=0){
					lastAck=getProtocol().getLastData();
					debug(2, "  -rfSelect ack is :"+lastAck);
					return 0;
				}
			}
		}
		return -1;
	}
	/**
	 * Runs request, anticollision and select in order. On success, lastAck is the card id followed
	 * by the select response. Any failing step leaves lastAck at "" and returns -1, dropping that
	 * step's state code.
	 */
	public int rfCard(int mode) {
		String cardId="";
		String cardType="";
		int r=-1;
		r=rfRequest(mode);
		if (r==0) {
			r=rfAnticoll();
			if (r==0) {
				cardId=getLastAck();
				r=rfSelect(cardId);
				if (r==0) {
					cardType=getLastAck();
					lastAck=cardId+cardType;
					return 0;
				}
			}
		}
		lastAck="";
		return -1;
	}
	public int rfAuthentication(int mode,int blockIndex,String passwd) {
		// 12 hex characters make the 6 key bytes. The first payload byte is 0x60+mode, so mode 1
		// sends 0x61.
		if (passwd==null || passwd.length()!=12) {
			return -1;
		}
		byte[] pw=AbstractProtocolUsb.converStringToBytes(passwd);
		byte[] data=new byte[8];
		data[0]=(byte)(0x60+mode);
		data[1]=(byte)blockIndex;
		data[2]=pw[0];
		data[3]=pw[1];
		data[4]=pw[2];
		data[5]=pw[3];
		data[6]=pw[4];
		data[7]=pw[5];
		if (sendCommandAndWaitAck(0x07,0x02, 0, data, 8, 1000)==0){
			if (0!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				lastAck=getProtocol().getLastData();
				return 0;
			}
		}
		return -1;
	}
	public int rfM1Read(int blockIndex) {
		final int successState=0x0000;
		byte[] data=new byte[1];
		data[0]=(byte)blockIndex;
		lastAck="";
		if (sendCommandAndWaitAck(0x08,0x02, 0, data, 1, 1000)==0){
			if (successState!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				if (getProtocol().getLastData().length()>=0){
					lastAck=getProtocol().getLastData();
					debug(2, "  -rfM1Read ack is :"+lastAck);
					return 0;
				}
			}
		}
		return -1;
	}
	/**
	 * 32 hex characters give 16 data bytes, and with the block byte in front the payload is 17
	 * bytes.
	 */
	public int rfM1Write(int blockIndex,String strData) {
		final int successState=0x0000;
		if (strData==null || strData.length()!=32) {
			return -1;
		}
		byte[] data=new byte[17];
		byte[] tmp=AbstractProtocolUsb.converStringToBytes(strData);
		data[0]=(byte)blockIndex;
		for (int i=0;i<16;i++) {
			data[i+1]=tmp[i];
		}
		lastAck="";
		if (sendCommandAndWaitAck(0x09,0x02, 0, data, 17, 1000)==0){
			if (successState!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				lastAck=getProtocol().getLastData();
				debug(2, "  -rfM1Write ack is :"+lastAck);
				return 0;
			}
		}
		return -1;
	}


	public int rfHalt() {
		final int successState=0x0000;
		if (sendCommandAndWaitAck(0x04,0x02, 0, null, 0, 1000)==0){
			if (successState!=getProtocol().getCurentState()){
				return getProtocol().getCurentState();
			}else{
				return 0;
			}
		}
		return -1;
	}

	/**
	 * The last state text is returned as a number, so "00" gives 0. A failed send or a null state
	 * gives 1.
	 */
	private int sfzSelectCard(){
		int r=-1;
		lastAck="";
		r=sendCommandAndWaitAck(0x01,0x07, 0, null, 0, 4000);
		if(r==0 && getProtocol().getLastState()!=null){
			return Integer.decode("0x"+getProtocol().getLastState());
		}

		return 1;
	}
	/**
	 * The offset is sent low byte first, so 0x0102 goes out as 0x02, 0x01, followed by the length
	 * byte. The outcome is judged only by the protocol state, not by the send result.
	 */
	private int sfzRead(int offset,int len,byte [] data){
		byte [] sendbuf=new byte[3];
		sendbuf[0]=(byte)offset;
		sendbuf[1]=(byte)(offset>>8);
		sendbuf[2]=(byte)len;
		sendCommandAndWaitAck(0x02,0x07, 0, sendbuf, 3, 4000);
		if(getProtocol().getCurentState()==0){
			if (getProtocol().getLastData().length()>=0)
			{
				lastAck=getProtocol().getLastData();
				return 0;
			}
		}else {
			return getProtocol().getCurentState();
		}
		return -1;
	}
	/**
	 * The payload is the LED index, an on/off flag and the wait in seconds; the send result is
	 * returned unchanged.
	 */
	private int LedSetAutoToggle(int ledIndex,boolean	turnOn,int	waitSec){
		byte[] sendbuf=new byte[3];
		sendbuf[0]=(byte)ledIndex;
		if(turnOn==true)
		{
			  sendbuf[1]=0X01;
		}
		else
		{
		   sendbuf[1]=0X00;
		}
		sendbuf[2]=(byte)waitSec;
		return sendCommandAndWaitAck(0x03,0x01, 0, sendbuf, 3, 2000);
	}


	/**
	 * Each script line starts with a slot letter and a hex response index, then either ':' at
	 * position 2 or a command from position 4 onward. Lines run in order until one returns
	 * nonzero; that code is returned, and 0 means every line passed.
	 */
	public int execScripts(StringBuilder scripts) {
		int	tmp=0;
		int result=0;
		String	cmd=null;
		int kzIndex=0;
		boolean	incomm=false;
		int	responseIndex=0;
		int lastIndex=0;
		int currentIndex=0;
		// Removes every carriage return from the caller's builder in place, so CRLF scripts split
		// on '\n' alone.
		while(scripts.indexOf("\r")>=0) {
			tmp=scripts.indexOf("\r");
			scripts.replace(tmp, tmp+1, "");
		}

		while(scripts.length()>0 && lastIndex<scripts.length()-1) {
			lastIndex=scripts.indexOf("\n",currentIndex);
			// last line without a trailing newline
			if(lastIndex<0) {
				lastIndex=scripts.length();
			}
			cmd=scripts.substring(currentIndex, lastIndex);
			// The next search starts just past the newline, or past the end on the last line.
			currentIndex=lastIndex+1;
			if(cmd.length()<1) {
				continue;
			}
			// A line starting with '{' opens a block that is skipped up to and including a line
			// starting with '}'. Lines starting with '/' or '#' are always skipped.
			if('{' == cmd.charAt(0)) {
				incomm=true;
			}

			if (false==incomm && '/' != cmd.charAt(0) && '#' != cmd.charAt(0)) {
				// 'A' gives 0 and 'C' gives 2.
				kzIndex=cmd.charAt(0)-'A';
				responseIndex=Integer.decode("0x"+cmd.substring(1, 2));
				String realCmd;
				// For "A1:00A4...", the command starts at index 3; otherwise two separator
				// characters are skipped.
				if(cmd.charAt(2)==':') {
					realCmd=cmd.substring(3);
				} else {
					realCmd=cmd.substring(4);
				}
				// replace [n], [n:len] and [n:start:len] with parts of earlier responses
				while(realCmd.indexOf("[")>=0) {
					String tmp1;
					int p1;
					int p2;
					String para=realCmd.substring(realCmd.indexOf("["));
					int paraIndex=0;
					paraIndex=Integer.decode("0x"+para.substring(1, 2));
					if (para.charAt(2)==']') {
						p1=0;
						p2=scriptResponse[paraIndex]==null ? 0 : scriptResponse[paraIndex].length();
					} else {
						if (para.charAt(5)==']') {
							p1=0;
							p2=Integer.decode("0x"+para.substring(3, 5));
							p2=p2*2;
						} else {
							p1=Integer.decode("0x"+para.substring(3, 5));
							p1=p1*2;
							p2=Integer.decode("0x"+para.substring(6, 8));
							p2=p2*2;
						}
					}
					if (null==scriptResponse[paraIndex]) {
						tmp1="";
					} else {
						tmp1=scriptResponse[paraIndex];
					}
					// A start past the end falls back to 0, and the length is then cut so the
					// substring stays inside the slot text.
					if (p1>tmp1.length()) {
						p1=0;
					}
					if ((p1+p2)>tmp1.length()) {
						p2=tmp1.length()-p1;
					}
					// Replaces the text from the first '[' through the first ']'; the loop repeats
					// until no '[' remains.
					realCmd=realCmd.substring(0, realCmd.indexOf("["))+tmp1.substring(p1, p1+p2)+realCmd.substring(realCmd.indexOf("]")+1);
				}
				debug(3, "real cmd is:"+realCmd);
				// Keywords are matched by prefix, and any text that matches none is sent to the
				// card as a command through execCos.
				if ("RESET".equals(realCmd)) {
					result=resetCard(kzIndex);
					scriptResponse[responseIndex]=lastAck;
				}else if (realCmd.length()>=5 && "SLEEP".equals(realCmd.subSequence(0, 5))) {
					try {
						// One separator is skipped, so "SLEEP 500" waits 500 ms. A parse failure
						// is logged and result is left unchanged.
						Thread.sleep(Integer.parseInt(realCmd.substring(6)));
					}catch(Exception e) {
						Log.e("ReaderRf10S_Scripts", "Sleep"+realCmd.substring(5));
						if (e instanceof InterruptedException)
							Thread.currentThread().interrupt();
					}
				}else if (realCmd.length()>=6 && "OUTPUT".equals(realCmd.subSequence(0, 6))) {
					Log.d(TAG, "real cmd ack:"+realCmd.substring(6));
				}else if (realCmd.length()>=3 && "SET".equals(realCmd.subSequence(0, 3))) {
					// One separator is skipped, so "SET 1234" stores "1234".
					scriptResponse[responseIndex]=realCmd.substring(4);
				}else if (realCmd.length()>=6 && "APPEND".equals(realCmd.subSequence(0, 6))) {
					// Appends the text right after the keyword, with no separator skipped; an
					// empty slot starts as "".
					scriptResponse[responseIndex]=(scriptResponse[responseIndex]==null ? "" : scriptResponse[responseIndex])+realCmd.substring(6);
				}else if (realCmd.length()>=7 && "RF_CARD".equals(realCmd.subSequence(0, 7))) {
					// Two hex digits right after the keyword set the mode, so "RF_CARD52" uses
					// 0x52; any other length uses 0x26.
					if(realCmd.length()==9)
					{
						result=rfCard(Integer.decode("0x"+realCmd.subSequence(7, 9)));
					}
					else
					{
						result=rfCard(0x26);
					}
					scriptResponse[responseIndex]=lastAck;
				}else if (realCmd.length()>=7 && "RF_AUTH".equals(realCmd.subSequence(0, 7))) {
					// The layout is "RF_AUTH mm bb kkkkkkkkkkkk": a decimal mode at 8-9, a hex
					// block at 11-12 and a 12-character key at 14-25, 26 characters in all. No
					// response slot is written.
					if (realCmd.length()==26) {
							result=rfAuthentication(Integer.parseInt(realCmd.substring(8, 10)), Integer.decode("0x"+realCmd.subSequence(11, 13)), realCmd.substring(14, 26));
					}else {
						lastAck=null;
						result=-1;
					}
				}else if (realCmd.length()>=8 && "SFZ_INIT".equals(realCmd.substring(0, 8))) {
					result=this.sfzSelectCard();
				}else if (realCmd.length()>=8 && "SFZ_READ".equals(realCmd.subSequence(0, 8))) {
					byte [] sfzdata=new byte[126];
					// The offset is four hex digits at 9-12 and the length two hex digits at
					// 14-15, as in "SFZ_READ 0000 80".
					int offset=Integer.decode("0x"+realCmd.subSequence(9, 13));
					int len=Integer.decode("0x"+realCmd.subSequence(14, 16));
					result=this.sfzRead(offset,len,sfzdata);
					scriptResponse[responseIndex]=lastAck;
				}
				else if (realCmd.length()>=10 && "RF_M1_READ".equals(realCmd.substring(0, 10))) {
					result=rfM1Read(Integer.decode("0x"+realCmd.subSequence(11, 13)));
					scriptResponse[responseIndex]=lastAck;
				}
				else if (realCmd.length()>=11 && "RF_M1_WRITE".equals(realCmd.subSequence(0, 11))) {
					// 47 characters means a decimal block at 12-13 and 32 hex data characters from
					// 15 onward.
					if (realCmd.length()==47) {
						result=rfM1Write(Integer.parseInt(realCmd.substring(12, 14)), realCmd.substring(15));
					}else {
						lastAck=null;
						result=-1;
					}
					Log.d("ReaderRf10S_Scripts", "real cmd ack:[resutl="+result+"]"+lastAck);
				}
				else {
					result=execCos(kzIndex, realCmd);
					scriptResponse[responseIndex]=lastAck;
					debug(3, "real cmd ack:[resutl="+result+"]"+lastAck);
				}
				// Any nonzero result ends the script, so later lines do not run.
				if (result!=0) {
					Log.d("ReaderRf10S_Scripts", "exec scripts error:[resutl="+result+"]"+lastAck);
					return result;
				}
			}
			// Checked after the line is handled, so the '}' line itself is still skipped and only
			// the lines after it run.
			if('}' == cmd.charAt(0)) {
				incomm=false;
			}
		}
		return 0;
	}

	/**
	 * Switches the two protocol header bytes and, only when the raw device's class is exactly
	 * UsbHidRaw, the USB vendor and product ids: 0xAB 0xCD with product 0x5601, or 0xAA 0xBB with
	 * product 0x5750.
	 */
	public void setToStandReader(boolean isStdReader) {
		if (isStdReader) {
			devProtocol.setProtocolHeader((byte)0xAB, (byte)0xCD);
			if (deviceRaw.getClass().equals(UsbHidRaw.class)) {
				((UsbHidRaw)deviceRaw).changeUsbDevice(0x0483,0x5601);
			}
		}else {
			devProtocol.setProtocolHeader((byte)0xAA, (byte)0xBB);
			if (deviceRaw.getClass().equals(UsbHidRaw.class)) {
				((UsbHidRaw)deviceRaw).changeUsbDevice(0x0483,0x5750);
			}
		}
	}
}
