/*
 * Bridges a local socket server named "McuService" and an McuClient. Bytes from the one connected
 * client are cut into framed packets and passed to the MCU, and MCU messages for the registered
 * commands are framed again and written back to that client. Init must run first: it registers the
 * commands, sets this object as listener, binds the server socket and starts the reader thread,
 * which blocks in accept before reading. The stream fields are shared between that thread and the
 * listener callback, and DeInit closes them to stop the thread.
 */
package com.eltenix.atc;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.mcu.McuClient;
import com.eltenix.mcu.McuDef;
import com.eltenix.protocol.CmdDef;
import com.eltenix.protocol.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalSocketServer implements McuClient.McuDataListener {
	// Socket
	private static final String TAG = "AtcSocket";
	private static final String SOCKET_NAME = "McuService";
	private static final int SIZE = 512;
	/**
	 * Reads fill at most SIZE-1 bytes; once iEnd reaches this offset, the buffer is compacted
	 * instead of read into.
	 */
	private static final int MAX_OFF = SIZE - 1;

	// Packet
	private static final int MIN_PACKET_SIZE = 4; // head(2byte)+len(1byte)+cmd(1byte)
	private static final int POS_LEN = 2;
	private static final int POS_CMD = 3;
	private static final int POS_DATA = 4;
	/**
	 * The length byte counts the cmd byte plus the data, so a length byte of 5 gives 4+5-1 = 8
	 * bytes: two head bytes, length, cmd and four data bytes.
	 */
	private static int getPacketSize(int ilen){
		return MIN_PACKET_SIZE+ilen-1;
	}

	/**
	 * Written by DeInit on the caller's thread and read by the reader loop, hence volatile.
	 */
	private volatile boolean bExit = false;
	private McuClient mcuClient = new McuClient(TAG);
	private LocalServerSocket localServerSocket;
	private LocalSocket localSocket;
	private InputStream inputStream; 
	private OutputStream outputStream;

	public void Init(Context context) {
		try {
			mcuClient.Init(context);
			mcuClient.Register(CmdDef.CMD_M2A_POWER);
			mcuClient.Register(CmdDef.CMD_M2A_BATTERY);
			mcuClient.Register(CmdDef.CMD_M2A_BRAKE);
			mcuClient.Register(CmdDef.CMD_M2A_MUTE);
			mcuClient.Register(CmdDef.CMD_M2A_TIME);
			mcuClient.Register(CmdDef.CMD_M2A_VERSION);
			mcuClient.Register(CmdDef.CMD_M2A_LAMP);
			mcuClient.Register(CmdDef.CMD_M2A_HEATBEAT);
			mcuClient.Register(CmdDef.CMD_M2A_CAN);
			mcuClient.Register(CmdDef.CMD_M2A_WHEEL_SET);
			mcuClient.Register(CmdDef.CMD_M2A_WHEEL_INFO);
			mcuClient.Register(CmdDef.CMD_M2A_KEY);
			mcuClient.setMcuDataListener(this);
			
			try {
				localServerSocket = new LocalServerSocket(SOCKET_NAME);
			} catch (IOException e) {
				e.printStackTrace();
				// Without a server socket the reader thread is never started.
				return;
			}
			thread4Atc.start();	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void DeInit(Context context) {
		try {
			mcuClient.UnRegister(CmdDef.CMD_M2A_POWER);
			mcuClient.UnRegister(CmdDef.CMD_M2A_BATTERY);
			mcuClient.UnRegister(CmdDef.CMD_M2A_BRAKE);
			mcuClient.UnRegister(CmdDef.CMD_M2A_MUTE);
			mcuClient.UnRegister(CmdDef.CMD_M2A_TIME);
			mcuClient.UnRegister(CmdDef.CMD_M2A_VERSION);
			mcuClient.UnRegister(CmdDef.CMD_M2A_LAMP);
			mcuClient.UnRegister(CmdDef.CMD_M2A_HEATBEAT);
			mcuClient.UnRegister(CmdDef.CMD_M2A_CAN);
			mcuClient.UnRegister(CmdDef.CMD_M2A_WHEEL_SET);
			mcuClient.UnRegister(CmdDef.CMD_M2A_WHEEL_INFO);
			mcuClient.UnRegister(CmdDef.CMD_M2A_KEY);
			mcuClient.DeInit(context);
			// Set before the closes so that when they wake the blocked reader thread, its loop
			// sees the flag and ends.
			bExit = true;
			if (inputStream != null) inputStream.close();
			if (outputStream != null) outputStream.close();
			if (localSocket != null) localSocket.close();
			if (localServerSocket != null) localServerSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Thread thread4Atc = new Thread(){
		@Override
		public void run() {
			super.run();
			Waiting4Connect();
			byte[] cacheBuffer = new byte[SIZE];
			byte[] packet = new byte[SIZE];

			int iRead = 0;
			int iStart = 0;
			int iEnd = 0;
			int iPacketLen = MIN_PACKET_SIZE;

			try {
				while(!bExit) {
					if (iEnd < MAX_OFF){
						// Read returns 0 when no stream is open, and -1 on end of stream or an I/O
						// error.
						iRead = Read(cacheBuffer,iEnd,MAX_OFF-iEnd);
						if (iRead < 0) {
							// the client has gone: drop what it left and wait for the next one
							localSocket.close();
							iStart = 0;
							iEnd = 0;
							Waiting4Connect();
						} else if(iRead > 0) {
							iEnd += iRead;
							if(LogDebug.IS_DEBUG_ICS()) LogUtils.LOGE(TAG, "ReadAtc:   " + XUtils.ByteArrToHex(cacheBuffer,iStart,iEnd));
							//解包
							for(;iEnd-iStart>=iPacketLen;iPacketLen=MIN_PACKET_SIZE){
								if (Protocol.makeHead(cacheBuffer[iStart],cacheBuffer[iStart+1]) == Protocol.getHead()) //找帧头
								{
									// The mask reads the length byte as 0..255; a length byte of 0
									// gives 3, below the minimum, so that byte is skipped as a
									// false head.
									iPacketLen = getPacketSize(cacheBuffer[iStart + POS_LEN] & 0xFF); //计算包长

									if(iPacketLen<MIN_PACKET_SIZE){
										iStart += 1;
										continue;
									}

									if (iEnd-iStart>=iPacketLen) {
										System.arraycopy(cacheBuffer, iStart, packet, 0, iPacketLen);	
										if(LogDebug.IS_DEBUG_ICS()){
											LogUtils.LOGE(TAG, "AtcBuffer: " + XUtils.ByteArrToHex(packet,0,iPacketLen));
										}
										// The data starts after the cmd byte and is one byte
										// shorter than the length byte.
										Send2Mcu(packet[POS_CMD], packet, POS_DATA, (packet[POS_LEN] & 0xFF)-1);
										iStart += iPacketLen;
									}else{
										// An incomplete packet is moved to the front so the next
										// read appends its remaining bytes after it.
										System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd-iStart);
										iEnd -= iStart;
										iStart = 0;
										break;
									}
								} else {
									iStart += 1;
								}
							}
							// Consumed bytes before iStart stay in place until the buffer fills
							// and the else branch compacts it.
							iPacketLen = MIN_PACKET_SIZE;
						}
					}else{
						// The buffer is full: unparsed bytes are shifted down to free room for the
						// next read.
						System.arraycopy(cacheBuffer, iStart, cacheBuffer, 0, iEnd-iStart);
						iEnd -= iStart;
						iStart = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void Waiting4Connect() {

		try {
			LogUtils.LOGE(TAG, "WaitingAtcConnect ++");
			// Blocks until a client connects; only one client is held at a time.
			localSocket = localServerSocket.accept();
			//设置socket缓冲
			localSocket.setReceiveBufferSize(SIZE);
			localSocket.setSendBufferSize(SIZE);
			inputStream = localSocket.getInputStream();
			outputStream = localSocket.getOutputStream();
			LogUtils.LOGE(TAG, "WaitingAtcConnect --");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 去掉帧头，把cmd和data发给MCU。
	 */
	public void Send2Mcu(byte cmd, byte[] data, int off, int len) {

		// Copied so the MCU client receives exactly len bytes with no offset.
		byte [] buf = new byte[len];
		System.arraycopy(data,off,buf,0,len);

		if (LogDebug.IS_DEBUG_ICS()) {
			McuDef.LogHex("Atc2Mcu",cmd,buf,len);
		}
		if(mcuClient!=null){
			// The length is passed as a single byte, so len above 255 wraps.
			mcuClient.Send2Mcu(cmd,buf,(byte)(len & 0xFF));
		}
	}
	/*
	 * 原封不动的返回数据,包括帧头。
	 */
	public void Send(byte[] datas) {
		
		if (outputStream != null) {
			try {
				outputStream.write(datas);
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}
	/*
	 * 原封不动的返回数据,包括帧头。
	 */
	public int Read(byte[] buf,int off,int len) {

		int iRet = 0;
		if (inputStream != null) {
			try {
				iRet = inputStream.read(buf,off,len);
			} catch (IOException e) {
				e.printStackTrace();
				iRet = -1;
			}		
		}
		return iRet;
	}
	@Override
	public void RcvFromMcu(byte byCmd, byte[] byCmdDatas, int byDataLen, int iMask) {
		// Upgrade replies are not forwarded to the socket client.
		if(byCmd != CmdDef.CMD_M2A_UPGRADE_MCU && byCmd != CmdDef.CMD_M2A_UPGRADE_CFG ){
			int len = byDataLen + 4;
			int id=0;
			byte[] buf = new byte[len];
			buf[id++] = Protocol.HEAD1;buf[id++] = Protocol.HEAD2;
			// The length byte counts the cmd byte, as in getPacketSize: 3 data bytes give a length
			// byte of 4 and a 7-byte frame.
			buf[id++] = (byte)(byDataLen+1);buf[id++] = byCmd;
			System.arraycopy(byCmdDatas, 0, buf, id, byDataLen);
			if(LogDebug.IS_DEBUG_ICS()) LogUtils.LOGE(TAG, "Mcu2Atc: " + XUtils.ByteArrToHex(buf));
			this.Send(buf);
		}
	}
}
