/*
 * Builds byte command frames for the device. Each static method allocates a new array, puts a
 * command code with its high bit set in byte 0 and any parameters after it, and returns the array.
 * Frames with a checksum end with the low 7 bits of the sum of the earlier bytes' low 7 bits,
 * computed by checkSum. The static cmd field is shared and points at the most recently built
 * frame, so each call replaces it.
 */
package com.valberia.pm10helper.bean;

import java.util.Calendar;

public class PM10Cmd {

	static byte[] cmd;

	/**
	 * 复位序列字冠高字节为0x80
	 * 
	 * @return 复位字冠
	 */
	public static byte[] reset() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x80;
		// In each two-byte command, the second byte equals the first byte's low 7 bits (here 0x80
		// gives 0x00), which is what checkSum gives for a one-byte body.
		cmd[1] = 0x00;
		return cmd;
	}

	/**
	 * 设备识别命令字,字冠高字节为0x81
	 * 
	 * @return 设备识别命令字
	 */
	public static byte[] checkId() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x81;
		cmd[1] = 0x01;
		return cmd;
	}

	/**
	 * 查看版本命令字,字冠高字节为0x82
	 * 
	 * @return 查看版本命令字
	 */
	public static byte[] checkVersion() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x82;
		cmd[1] = 0x02;
		return cmd;
	}

	/**
	 * 设置设备的时间,字冠高字节为0x83
	 * 
	 * @return 设备的时间控制命令字
	 */
	public static byte[] setTime() {
		cmd = new byte[10];
		Calendar calendar = Calendar.getInstance();

		cmd[0] = (byte) 0x83;
		// The year is sent as its offset from 2000, kept to 7 bits; the month adds 1 because
		// Calendar months count from 0.
		cmd[1] = (byte) ((calendar.get(Calendar.YEAR) - 2000) & 0x7F);
		cmd[2] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0x0F);
		cmd[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
		cmd[4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
		cmd[5] = (byte) (calendar.get(Calendar.MINUTE));
		cmd[6] = (byte) (calendar.get(Calendar.SECOND));
		// Milliseconds are split: the low 7 bits go here and bits 7 and up go in the next byte.
		// For example, 300 ms gives 0x2C, then 0x02.
		cmd[7] = (byte) (calendar.get(Calendar.MILLISECOND) & 0x7F);
		cmd[8] = (byte) ((calendar.get(Calendar.MILLISECOND) >> 7) & 0x7F);
		cmd[9] = (byte) (checkSum(cmd) & 0x7F);

		return cmd;
	}

	private static byte checkSum(byte[] cmd) {
		byte ret = 0;
		// Stops before the last byte, which is the checksum slot. The byte sum may wrap, but
		// wrapping is modulo 256 and callers keep only the low 7 bits, so the result is
		// unaffected.
		for (int i = 0; i < cmd.length - 1; i++) {
			ret += (byte) (cmd[i] & 0x7F);
		}
		return ret;
	}

	/**
	 * 查看设备参数信息,字冠高字节为0x84
	 * 
	 * @return 查看设备参数信息控制命令字
	 */
	public static byte[] checkParamteter() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x84;
		cmd[1] = (byte) 0x04;
		return cmd;
	}

	/**
	 * 设备的基本参数设置,字冠高字节为0x85
	 * 
	 * @return 参数设置命令字
	 */
	public static byte[] setParameter(int deviceId, int minuteAvr,
			int minuteMax, int markTimes, int volume, int leadType, int delay) {
		cmd = new byte[14];
		cmd[0] = (byte) 0x85;

		// 设备id号
		cmd[1] = (byte) ((deviceId) & 0x7F);

		// These values are cast without masking, so only their low 8 bits are sent, and values
		// above 127 set the high bit.
		cmd[2] = (byte) minuteAvr;

		cmd[3] = (byte) minuteMax;

		cmd[4] = (byte) markTimes;

		cmd[5] = (byte) volume;

		cmd[6] = (byte) leadType;

		// Any delay other than 1 is sent as 0; bytes 8 to 12 are left zero and still count toward
		// the checksum.
		if (delay == 1) {
			cmd[7] = (byte) 0x01;
		} else {
			cmd[7] = (byte) 0x00;
		}

		cmd[13] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}

	/**
	 * 查看电池电量,字冠高字节为0x86
	 * 
	 * @return 查看电池电量命令字
	 */
	public static byte[] checkPower() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x86;
		cmd[1] = (byte) 0x06;
		return cmd;
	}

	/**
	 * 关闭设备命令自,字冠高字节为0x87
	 * 
	 * @return 关闭设备命令
	 */
	public static byte[] powerOff() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x87;
		cmd[1] = (byte) 0x07;
		return cmd;
	}
	
	
	/**
	 * 查看出厂序列号,字冠高字节为0x88
	 * 
	 * @return 查看出厂序列号命令
	 */
	public static byte[] checkSerialNumber() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x88;
		cmd[1] = (byte) 0x08;
		return cmd;
	}
	
	/**
	 * 查看时间,字冠高字节为0x89
	 * 
	 * @return 查看时间命令
	 */
	public static byte[] checkTime() {
		cmd = new byte[2];
		cmd[0] = (byte) 0x89;
		cmd[1] = (byte) 0x09;
		return cmd;
	}
	
	
	/**
	 * 获取存储空间信息,字冠高字节为0x90
	 * 
	 * @return 获取存储空间信息
	 */

	public static byte[] getStoreageInfo() {
		cmd = new byte[3];
		cmd[0] = (byte) 0x90;
		cmd[1] = (byte) 0x03;
		// The checksum here is 0x10 from 0x90, plus 0x03, which gives 0x13.
		cmd[2] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}
	
	
	
	/**
	 * 获取设备记录数据,字冠高字节为0x95
	 * 
	 * @return 获取设备记录数据命令
	 */

	public static byte[] getDataInfo(int index) {
		cmd = new byte[3];
		cmd[0] = (byte) 0x95;
		// The index keeps only its low 8 bits; for index 5 the checksum is 0x15 plus 5, or 0x1A.
		cmd[1] = (byte) index;
		cmd[2] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}
	
	/**
	 * 获取单点数据,字冠高字节为0x96
	 * 
	 * @return 获取单点数据
	 */

	public static byte[] getSingleData(int index) {
		cmd = new byte[3];
		cmd[0] = (byte) 0x96;
		// Same layout as the record-data request; only the command code differs.
		cmd[1] = (byte) index;
		cmd[2] = (byte) (checkSum(cmd) & 0x7F);
		return cmd;
	}
}
