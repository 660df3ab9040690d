/*
 * Builds fixed-format command payloads and sends each one through a McuClient using the
 * three-argument Send2Mcu, which asks for an acknowledgement with mask 0. Each method makes a
 * small byte array, and its first byte often selects a sub-function of the command. The power
 * commands share cmdPower, which adds a 16-bit delay in big-endian order. The McuClient must
 * already be initialized.
 */
package com.eltenix.mcu;

import com.eltenix.protocol.CmdDef;

import java.util.Calendar;

public class McuSender {

	private McuClient mcuClient;

	public McuSender(McuClient client) {
		this.mcuClient = client;
	}

	public enum HeartBeat {	
		HB_START( 0 ),
		HB_STOP(  1 ),
		HB_ALIVE( 2 );
		
		
		public int nativeInt;
	    private static HeartBeat sTypes[] = { HB_START, HB_STOP, HB_ALIVE };
	    /**
	     * Indexes sTypes directly, so only 0, 1 and 2 are valid; any other value throws
	     * ArrayIndexOutOfBoundsException.
	     */
	    public static HeartBeat nativeToType(int ni) {
	        return sTypes[ni];
	    }
	    
		private HeartBeat(int ni) {
	        nativeInt = ni;
	    }
	}
	// @brief: HeartBeat
	//   0x00,开始；0x01,停止;  0x02心跳包
	public void CmdHeartbeat(HeartBeat cmd) {
		byte[] arrData = { (byte)cmd.nativeInt };
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_HEATBEAT, arrData, (byte) arrData.length);
	}


	// @brief: 客车音频控制 
	// 0x00(false):取消屏蔽；0x01(true):屏蔽
	public void CmdMute(boolean bMute) {
		// 客车设置声音静音
		byte[] arrData = {bMute?(byte)0x01:(byte)0x00};
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_MUTE, arrData, (byte) arrData.length);
	}

	// @brief: 白天亮度 
	// 0x00(false):夜间；0x01（true):白天
	public void CmdLightDisplay(boolean bLight) {
		// 白天亮度
		byte[] arrData = {bLight?(byte)0x01:(byte)0x00};
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_BGLIGHT, arrData, (byte) arrData.length);
	}

	// MCU Version
	public void CmdMcuVersion() {
		// 获取MCU版本号
		byte[] arrData = { 0x00 };
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_VERSION, arrData, (byte) arrData.length);
	}

	public void CmdSystemTime()
	{
		// 获取系统时间
		Calendar calendar = Calendar.getInstance();
		int year =calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to give months 1 to 12.
		int month = calendar.get(Calendar.MONTH)+1 ;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int mins = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		// 设置系统日期
		byte[] arrDateData = {0x00,(byte)(year/100),(byte)(year%100),(byte)month,(byte)day};
		// 设置系统时间
		byte[] arrTimeData = {0x01,(byte)hour,(byte)mins,(byte)seconds};

		// 设置系统日期
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_TIME, arrDateData, (byte) arrDateData.length);
		// 设置系统时间
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_TIME, arrTimeData, (byte) arrTimeData.length);
	}

	// @brief: 客车待机选择
	//   延时在传入值基础上加5
	public void CmdStandby(int iDelay) {
		// For example, a caller's 10 is sent as 15, encoded as 0x00, 0x0F.
		iDelay += 5;
		cmdPower(0x01, iDelay);
	}

	// @brief: 关机选择
	public void CmdShutDown(int iDelay) {	
		cmdPower(0x02, iDelay);
	}

	
	// @brief: 主控复位
	public void CmdArmReSet(int iDelay) {
		cmdPower(0x03, iDelay);
	}

	// @brief: 重启指令
	public void CmdArmReboot(int iDelay) {
		cmdPower(0x04, iDelay);
	}

	private void cmdPower( int cmd, int iDelay )
	{
		// 电源管理: 类型 + 16位时间(高字节在前)
		byte[] arrData = {(byte)cmd,(byte)((iDelay&0xFF00)>>8),(byte)(iDelay&0xFF)};
		mcuClient.Send2Mcu(CmdDef.CMD_A2M_POWER, arrData, (byte) arrData.length);
	}
	
	// 通知MCU主控已就绪
	public void CmdArmReady()
	{
		byte[] arrData = {0x01};
		mcuClient.Send2Mcu((byte) 31, arrData, (byte) arrData.length);
	}
}
