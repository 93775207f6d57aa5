/*
 * Holds the integer codes for messages about connection state, downloads and device command
 * replies; it has no methods.
 */
package com.valberia.pm10helper.tools;

public class MessageFactory {

	/**
	 * The first group runs from 0x00 to 0x0B with no repeats; 0x00 is the failed-connection code.
	 */
	public static final int MESSAGE_CONNECT_SUCCESS = 0x01;
	public static final int MESSAGE_CONNECT_DISCONNECT = 0x02;
	public static final int MESSAGE_COMMAND_SUCCESS = 0x03;
	public static final int MESSAGE_COMMAND_INVALID = 0x04;
	public static final int MESSAGE_NEW_CASE = 0x05;
	public static final int MESSAGE_DOWNLOAD_START = 0x06;
	public static final int MESSAGE_DOWNLOAD_END = 0x07;
	public static final int MESSAGE_UPDATE_DEVICE_SETTING = 0x08;
	public static final int MESSAGE_UNUPLOAD_DATA_COUNT = 0x09;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 0x0A;
	public static final int MESSAGE_DOWNLOAD_CONNECT_TIMEOUT = 0x0B;
	public static final int MESSAGE_CONNECT_FAILED = 0x00;

	/**
	 * The second group starts at 0x0100, so no code clashes with the first group. The values are
	 * hex, so 0x0110 follows 0x0109 with 0x010A through 0x010F left unused.
	 */
	public static final int MESSAGE_ONE_PACKAGE_WRITE_FINISHED = 0x0101;
	public static final int MESSAGE_ONE_WRITE_FINISHED = 0x0100;
	public static final int MESSAGE_CONFIRM_0X81 = 0x0103;
	public static final int MESSAGE_RESET_SUCCESS = 0x0102;
	public static final int MESSAGE_CASE_DATA_CONFIRM = 0x0107;
	public static final int MESSAGE_GET_CASE_DATA_SUCCESS = 0x0106;
	public static final int MESSAGE_GET_CASE_INFO_SUCCESS = 0x0105;
	public static final int MESSAGE_SET_FACILITY_TIME_SUCCESS = 0x0104;
	public static final int MESSAGE_CHECK_FACILITY_SUCCESS = 0x0108;
	public static final int MESSAGE_CONFIRM_0X82 = 0x0109;
	public static final int MESSAGE_CONFIRM_0X90 = 0x0110;
	public static final int MESSAGE_GET_ALL_CASE_INFO_SUCCESS = 0x0111;
}
