package com.eltenix.protocol;

public class CmdDef {
    // MCU > APP
    public static final byte CMD_M2A_POWER = 0;
    // APP > MCU
    public static final byte CMD_A2M_POWER = 1;
    // MCU > APP
    public static final byte CMD_M2A_BATTERY = 2;
    // APP > MCU
    public static final byte CMD_A2M_BATTERY = 3;
    // MCU > APP
    public static final byte CMD_M2A_BRAKE = 4;
    // MCU > APP
    public static final byte CMD_M2A_BACKCAR = 5;
    public static final byte CMD_RSV = 6;
    // MCU > APP
    public static final byte CMD_M2A_MUTE = 7;
    // APP > MCU
    public static final byte CMD_A2M_MUTE = 8;
    // APP > MCU
    public static final byte CMD_A2M_TIME = 9;
    // MCU > APP
    public static final byte CMD_M2A_TIME = 9;
    // MCU > APP
    public static final byte CMD_M2A_VERSION = 10;
    // APP > MCU
    public static final byte CMD_A2M_VERSION = 10;
    // MCU > APP
    public static final byte CMD_M2A_LAMP = 11;
    // MCU > APP
    public static final byte CMD_M2A_HEATBEAT = 12;
    // APP > MCU
    public static final byte CMD_A2M_HEATBEAT = 12;
    // APP -> MCU 背光控制
    public static final byte CMD_A2M_BGLIGHT = 13;
    // APP -> MCU 复位
    public static final byte CMD_A2M_RESET = 14;
    // APP -> MCU MCU设置
    public static final byte CMD_A2M_MCU_SET = 15;

    // APP -> MCU CAN数据透传 app->mcu
    public static final byte CMD_A2M_CAN = 16;
    // MCU -> APP CAN数据透传 mcu->app
    public static final byte CMD_M2A_CAN = 16;

    /**
     * In this range the directions use different values: 17 goes to the MCU, while 18 and 19 come
     * from it.
     */
    public static final byte CMD_A2M_WHEEL_SET = 17;
    public static final byte CMD_M2A_WHEEL_SET = 18;
    public static final byte CMD_M2A_WHEEL_INFO = 19;

    //[0x20][len][type][action]
    public static final byte CMD_M2A_KEY = 0x20;

    /**
     * Values from 0x80 up need a byte cast because they are above Byte.MAX_VALUE.
     */
    public static final byte CMD_M2A_UPGRADE_MCU = (byte) 0x80;
    public static final byte CMD_A2M_UPGRADE_MCU = (byte) 0x80;
    public static final byte CMD_M2A_UPGRADE_CFG = (byte) 0x83;

}
