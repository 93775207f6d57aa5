/*
 * Plain mutable holder for one analysis record: id, duration, heart rate, time, result text and
 * file name. Each field has a setter and a getter and is not checked. Fields stay zero or null
 * until set, and getDate returns the stored Time object itself.
 */
package com.valberia.pm10helper.bean;

import android.text.format.Time;

public class CaseInfo {
	/**记录ID*/
	private int recordID;
	/**分析时长*/
	private int duration;
	/**心率次数*/
	private int hr;
	/**分析时间*/
	private Time date;
	/**分析结果*/
	private String result;
	/**分析出的文件名称*/
	private String fileName;
	

	public void setID(int id){
		this.recordID = id;
	}
	
	public void setDuration(int dur){
		this.duration = dur;
	}
	
	public void setHR(int hr){
		this.hr = hr;
	}
	
	public void setDate(Time date){
		this.date = date;
	}
	
	public void setResult(String res){
		this.result = res;
	}
	
	public void setFileName(String filename){
		this.fileName = filename;
	}
	
	public int getID(){
		return this.recordID;
	}	

	public int getDuration(){
		return this.duration;
	}
	
	public int getHR(){
		return this.hr;
	}
	
	public Time getDate(){
		return this.date;
	}
	
	public String getResult(){
		return this.result;
	}
	
	public String getFileName(){
		return this.fileName;
	}
}
