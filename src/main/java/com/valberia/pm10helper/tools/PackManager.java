/*
 * Decodes and builds the byte packets exchanged with the recording device, where multi-byte
 * numbers travel as 7-bit groups. Each decoded result is reported through the CallMsg given to
 * setDealMsg. All state is static and shared. unPackSummary sizes the case list that later
 * unPackSingleCaseInfo calls fill. setCaseInfo fixes how many packets unPackData counts toward
 * before it writes the collected samples to external storage. setDealMsg must come before any
 * unpack call, and setCaseInfo before the first unPackData.
 */
package com.valberia.pm10helper.tools;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.communicate.CallMsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PackManager {
	private static String TAG = "PackManager";
	
	/**
	 * Number of waveform packets accepted for the current case. A sequence mismatch or a finished
	 * case resets it to zero.
	 */
	private static int mCounter;
	private static CaseInfo mCaseInfo;
	private static CallMsg mDealMsg;
	private static String filename = "ecg";
	/**
	 * Packets expected per case, set to duration/25 by setCaseInfo, since each packet carries 25
	 * samples; a duration of 2500 means 100 packets.
	 */
	private static int recordLength = 100;
	private static Vector<Short> mDataSet = new Vector<Short>();
	public static CaseInfo caseInfo[];                     //病例列表
	private static int  AllCase;                        //病例数目
	private static int  caseIndex = 0;                  //病例索引
	private static String mVersion;                     //版本
	private static int[] setInfo = new int[6];          //设备参数

	private static boolean debug = false;
	
	public static CaseInfo[] getCaseInfo(){
		return caseInfo;
	}
	public static String getVersion(){
		return mVersion;
	}
	public static int[] getSetInfo(){
		return setInfo;
	}
	public static void setCaseInfo(CaseInfo caseInfo) {
		mCaseInfo = caseInfo;
		recordLength = mCaseInfo.getDuration()/25;
	}

	public static void setDealMsg(CallMsg dealMsg) {
		mDealMsg = dealMsg;
	}
	
	//打包时间命令
	public static void packDate(Time date12,byte[] cmd){
		// Only bytes 1 to 7 are written, so cmd needs at least 8 slots and the caller fills
		// cmd[0].
		date12.setToNow();
		short year2 = (short) (date12.year);
		byte year = 0x00;
		// The year is split high 7 bits first, so a value of 1000 is sent as 7 then 104.
		year = (byte)((year2&0x3f80)>>7);
		cmd[1] = year;     
		year = (byte)(year2&0x007F);
		cmd[2] = year;
		cmd[3] = (byte)(date12.month+1);
		cmd[4] = (byte)(date12.monthDay);
		// The hour goes out shifted by 8 modulo 24, so 20 is sent as 4; the day and month are left
		// as they are.
		cmd[5] = (byte)((date12.hour+8)%24);
		cmd[6] = (byte)(date12.minute);
		cmd[7] = (byte)(date12.second);
	}
	
	//解析时间命令
	public static Time unPackDate(byte[] cmd){
		// Reverses packDate's split: the high 7 bits come from cmd[1] and the low 7 bits from
		// cmd[2].
		int year = (cmd[1]<<7)&0x3F80 | (cmd[2]&0x7F);
		Time date12 = new Time("GMT+8");  
		// The month comes 1-based, as packDate sends it; Time counts from 0.
		date12.set(cmd[7], cmd[6], cmd[5], cmd[4], cmd[3] - 1, year);
		mDealMsg.setTimeSuccess();
		return date12;
	}
	
	//解析设备参数
	public static void unPackSetParam(byte[] cmd){
		// A zero in cmd[1] marks a reply that carries the device's parameters; any other value
		// acknowledges a configuration write.
		if(cmd[1] == 0x00){
			
			setInfo[0] = cmd[2];
			
			setInfo[1] = cmd[3];
			
			setInfo[2] = cmd[4];
			
			setInfo[3] = cmd[5];
			
			setInfo[4] = cmd[6];
			
			setInfo[5] = cmd[7];
			Log.e(TAG, "设置设备参数成功");
			mDealMsg.getSetInfoSuccess();
		}else{
			Log.e(TAG, "发送设置参数命令");
			mDealMsg.configDeviceSuccess();			
		}
	
		// Both branches end up storing cmd[2] to cmd[7] in setInfo, the same array getSetInfo
		// hands out.
		setInfo[0] = cmd[2];
		
		setInfo[1] = cmd[3];
		
		setInfo[2] = cmd[4];
		
		setInfo[3] = cmd[5];
		
		setInfo[4] = cmd[6];
		
		setInfo[5] = cmd[7];
	}
	
	//打包设备参数
	public static boolean packSetParam(byte[] para,int[] param){
		// With fewer than 6 values, para is left untouched. Otherwise each int is cut to its low
		// byte and written to para[2] through para[7].
		if(param.length<6){
			return false;
		}else{
			para[2] = (byte)param[0];
			para[3] = (byte)param[1];
			para[4] = (byte)param[2];
			para[5] = (byte)param[3];
			para[6] = (byte)param[4];
			para[7] = (byte)param[5];
			return true;
		}
	}
	
	//解析病例概述信息
	public static int unPackSummary(byte[] para){
		int caseNumber = 0;
		// The byte order here is low group in para[1] and high group in para[2]: para[1]=5 with
		// para[2]=1 gives 133. This also resets caseIndex and the array, so it must come before
		// the matching case packets.
		caseNumber = (para[2]<<7) & 0x3F80;     //两个字节代表病例数，7bit
		caseNumber = (short)(caseNumber | (para[1]&0x7F));
		//分配空间
		AllCase = caseNumber;
		caseIndex = 0;
		caseInfo = new CaseInfo[AllCase];
		return caseNumber;
	}
	//解析病例
	public static void unPackSingleCaseInfo(byte[] cmd,boolean single){
		short id;
		short hr;
		short year;
		String date,result;
		// Packet layout: id in bytes 1–2 (low first), year in 3–4 (high first), then month, day,
		// hour, minute and second in 5–9, duration in 10–13, heart rate in 14–15, and result codes
		// in 16–21.
		year = (short) (((cmd[3]<<7)&0x3F80) | (cmd[4]&0x7F)) ;
		date = ""+year;
		String[] time = new String[5];
		for(int i = 5;i<10;i++){          //解析时间
			time[i-5] = stringFormat(cmd[i]);
		}
		// The file name is the year followed by the five time fields, each padded to two digits.
		for(int i=0;i<time.length;i++){   //生成文件名
			date += time[i];
		}
		hr = (short) (((cmd[14]<<7) & 0x3F80) | (cmd[15] & 0x7F));
		Time day = new Time("GMT+8");
		// cmd[5] is the 1-based month of the file name; Time counts from 0.
		day.set(cmd[9], cmd[8], cmd[7], cmd[6], cmd[5] - 1, year);
		filename = date+".dat";
		// Six zero codes give the first result text. Otherwise each nonzero code within
		// Case.mResult is appended: the first after a space, the rest after commas, so codes 2,0,5
		// yield " r2,r5", where rN is mResult[N].
		if((cmd[16] == 0) && (cmd[17] == 0) && (cmd[18] == 0) && (cmd[19] == 0) &&
				(cmd[20] == 0) && (cmd[21] == 0)){
			result = Case.mResult[0];
		}else{
			result = "";
			short cType = 0;
			for(short k = 0 ; k<6;k++){
				if(cmd[16+k] != 0){
					if(cmd[16+k] < 0 || cmd[16+k] >= Case.mResult.length){
						continue;
					}
					if(cType<1){
						result += " "+Case.mResult[cmd[16+k]];
					}else{
						result += ","+Case.mResult[cmd[16+k]];
					}
					cType++;
				}
			}
		}
		id = (short) (((cmd[2]<<7)& 0x3F80) | (cmd[1] & 0x7F));
		if(debug)
			Log.e("CaseInfo", ""+id);
		int num = 0;
		// Four 7-bit groups, high first, give a duration of up to 28 bits.
		num = ((cmd[10]<<21)&0xFE00000) | ((cmd[11]<<14)&0x1FC000)
		                | ((cmd[12]<<7)&0x3F80) | (cmd[13]&0x7F);
		// With single set the packet is parsed but not stored; entries past the announced
		// count are dropped.
		if(!single){
			if(caseIndex<caseInfo.length){
				caseInfo[caseIndex] = new CaseInfo();	
				caseInfo[caseIndex].setID(id);
				caseInfo[caseIndex].setDuration(num);
				caseInfo[caseIndex].setDate(day);
				caseInfo[caseIndex].setHR(hr);
				caseInfo[caseIndex].setFileName(filename);
				caseInfo[caseIndex].setResult(result);
				caseIndex++;
				if(caseIndex == AllCase){
					// Fires once, when the last announced entry is stored.
					mDealMsg.CaseListMsg(caseInfo);
				}
			}
		}
	}
	//解析波形数据
	public static boolean unPackData(byte[] para){
		// Each of the 50 bytes gets its low 7 bits from para[11] to para[60].
		short data[] = new short[50];
		for(int k=0;k<50;k++){
			data[k] = (short)(para[k+11]&0x7F);
		}
		// para[3] to para[9] each supply the eighth bit for seven bytes, bits 0 to 6 in order,
		// which covers data[0] through data[48].
		int group = 3;
		int bit = 0;
		int no = 0;
		while(true){
			for(bit = 0;bit<=6;bit++){
				data[no] = (short) (data[no] | (((para[group]>>bit)&1)<<7));
				no = no+1;
			}
			group = group + 1;
			if(group>9)
				break;
		}
		// The last byte takes its top bit from bit 0 of para[10].
		data[49] = (short) (((para[10]&1) <<7) | (para[60] & 0x7F));
	
		int high,low; 
		//byte-2Short 50bytes->25Shorts
		int index; 
		
		// The 50 bytes pair up high-then-low into 25 samples, so bytes 0x01 and 0x02 give 0x0102.
		for(index=0; index<=24; index++){
			high = data[index*2] << 8;
			low = data[index*2+1];
			mDataSet.add((short) (high | low));
		}
		mCounter++;
		byte a = 0;
		// The expected sequence byte cycles 1 to 127. Packets 1–127, 128–254 and 255–381 each map
		// to 1..127; packet 128, for example, expects 1.
		if(mCounter < 128){
			a = (byte)(mCounter % 128);
		}else if(mCounter > 127 && mCounter < 255){
			a = (byte)((mCounter - 127) % 128);
		}else{
			a = (byte)((mCounter - 254) % 128);
		}
		// On a mismatch, every sample collected for this case is dropped and counting restarts.
		// The caller sees false.
		if(a != para[63]){                       
			mDataSet.clear();
			mCounter = 0;
			return false;
		}else{
			//计算进度
			int progress = mCounter*100/recordLength;
			mDealMsg.callProgressMsg(progress);
			// Once the last expected packet arrives, saveRecord writes and clears the samples, the
			// end message carries the case id, and the counter resets for the next case.
			if(mCounter == recordLength){
				if(debug)
					Log.e("SinglCase", "complete");
				saveRecord();
				mDealMsg.SingleCaseEndMsg(mCaseInfo.getID());
				mCounter = 0;
			}
			if(debug)
				Log.e("PackManager", ""+mCounter);
			return true;
		}
	}

	//获取设备版本
	public static void unPackDeviceInf(byte[] para){
		String ver1 = "",ver2="",ver3="";
		short year,fa;
		String date = "";
		byte al;
		// Bytes print as signed decimals, so the version text has the form "a.b.c", then date,
		// sample rate in Hz and bit depth, each on its own line.
		ver1 = para[1]+"";
		ver2 = para[2]+"";
		ver3 = para[3]+"";
		year = (short) (((para[4]<<7)&0x3F80) | (para[5]&0x7F));
		date = year+"-"+para[6]+"-"+para[7];
		fa = (short) (((para[8]<<7)&0x3F80) | (para[9]&0x7F));
		al = para[10];
		mVersion = ver1+"."+ver2+"."+ver3+"\n"+date+"\n"+fa+"Hz\n"+al+"bit";
		if(debug){
			Log.e("version", ver1+"."+ver2+"."+ver3);
			Log.e("DATE", ""+date);
			Log.e("F+A", fa+" "+al);
		}
		mDealMsg.DeviceVersionMsg(mVersion);
	}

	/**
	 * Returns the external storage root as text; saveRecord appends the app directory to it.
	 */
	private static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir = null;
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.toString();
	}

	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07".
	 */
	private static String stringFormat(int a){
		if(a<10){
			return "0"+a;
		}else{
			return ""+a;
		}
	}
	
	 //保存Ecg数据到SD卡
    private static void saveRecord() {  

        // Creates the app directory if needed, then overwrites the file named after the current
        // case.
        String Path = getSDPath() + MyApplication.APP_SAVE_DATA_DIR_NAME;
        File SetFile = new File(Path);
        if (!SetFile.exists()) {
        	SetFile.mkdirs();
        }
        File EcgDataFile = null;
        FileOutputStream fos = null;
        int index = 0;
       int forSize = mDataSet.size();  
            String FilePath = getSDPath() + MyApplication.APP_SAVE_DATA_DIR_NAME + "/" + mCaseInfo.getFileName();
            EcgDataFile = new File(FilePath);
            try {
                fos = new FileOutputStream(EcgDataFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Nothing can be saved: the samples are dropped, so the next case starts clean.
				mDataSet.clear();
				return;
			}
        // Each sample is written as two bytes; on a write error the rest are skipped, and the file
        // is still closed and the buffer cleared.
        while(index < forSize){
        	try {
				fos.write(toBytes(mDataSet.get(index)));
				index++;
			} catch (IOException e) {
				e.printStackTrace();
				// Storage full or gone: a retry would fail the same way.
				break;
			}  

        }
      
        try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
        mDataSet.clear();
    }   
	  private static byte[] toBytes(short s) {
	        byte[] buf = new byte[2];
	        // Low byte first: 0x1234 is written as 0x34 then 0x12.
	        buf[0] = (byte) (s & 0xff);
	        buf[1] = (byte) ((s >> 8) & 0xff);
	        return buf;
	    }

}
