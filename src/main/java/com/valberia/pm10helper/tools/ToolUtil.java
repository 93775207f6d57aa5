package com.valberia.pm10helper.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ToolUtil {

	/**
	 * 字节数组转十六进制字符串, e.g. {0xF3, 0x01} gives "F301".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder builder = new StringBuilder();
		if (src == null) {
			return null;
		}
		for (byte b : src) {
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}

	/**
	 * 文件名 yyyyMMddHHmmss.dat 转为显示时间 yyyy-MM-dd HH:mm:ss.
	 */
	public static String convertCheckedTimeForShow(String fileName) {
		return fileName.substring(0, 4) + "-" + fileName.substring(4, 6) + "-"
				+ fileName.substring(6, 8) + " " + fileName.substring(8, 10) + ":"
				+ fileName.substring(10, 12) + ":" + fileName.substring(12, 14);
	}

	/**
	 * 将assets中的文件复制到目录dirPath下, 文件名不变.
	 */
	public static void copyAssetFileToPath(Context context, String assetName, String dirPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(new File(dirPath, assetName));
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
