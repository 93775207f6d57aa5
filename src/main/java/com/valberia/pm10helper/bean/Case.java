package com.valberia.pm10helper.bean;

import java.io.Serializable;
import java.util.Locale;

public class Case implements Serializable{
	private String TAG = "Case";
	/**
	 * Keep this value when changing fields so that earlier serialized cases still load.
	 */
	private static final long serialVersionUID = -105088907943897074L;
	/**
	 * The stored analysisResult holds these English names, separated by commas. mResult2, mResult3
	 * and mResult4 must keep the same order and length, since one index selects from all four.
	 */
	public static String[] mResult = {"No abnormalities",//未见异常
			"Missed beat",// 漏搏
			"Accidental VPB", // 偶发室早
			"VPB trigeminy",// 室早三联律
			"VPB bigeminy", // 室早二联律
			"VPB couple",// 成对室早
			"VPB runs of 3",// 室早三联发
			"VPB runs of 4",// 室早四联发
			"VPB RonT",// 室早 RonT
			"Bradycardia",// 心动过缓
			"Tachycardia",// 心动过速
			"Arrhythmia",// 心律不齐
			"ST elevation",// ST 抬高
			"ST depression"// ST 压低
	};
	private static String[] mResult2 = {"\u672a\u89c1\u5f02\u5e38",//未见异常
		"\u6f0f\u640f",//漏搏
		"\u5076\u53d1\u5ba4\u65e9", // 偶发室早 
		"\u5ba4\u65e9\u4e09\u8054\u5f8b",// 室早三联律
		"\u5ba4\u65e9\u4e8c\u8054\u5f8b", // 室早二联律
		"\u6210\u5bf9\u5ba4\u65e9",// 成对室早
		"\u5ba4\u65e9\u4e09\u8054\u53d1",// 室早三联发
		"\u5ba4\u65e9\u56db\u8054\u53d1",// 室早四联发
		"\u5ba4\u65e9 RonT",// 室早 RonT
		"\u5fc3\u52a8\u8fc7\u7f13",// 心动过缓
		"\u5fc3\u52a8\u8fc7\u901f",// 心动过速
		"\u5fc3\u5f8b\u4e0d\u9f50",// 心律不齐
		"ST \u62ac\u9ad8",// ST 抬高
	"ST \u538b\u4f4e"// ST 压低
	};
	private static String[] mResult3 = {"In Ordnung",// 未见异常
		"Fehl. Herzschlag",// 漏搏
		"Gelegentl. VES", // 偶发室早
		"Vent. Trigeminus",// 室早三联律
		"Vent. Bigeminus", // 室早二联律
		"Couplet",// 成对室早
		"Triplet",// 室早三联发
		"4er Salve",// 室早四联发
		"R/T-VES",// 室早 RonT
		"Bradykardie\u00a0",// 心动过缓
		"Tachykardie\u00a0",// 心动过速
		"Arrhythmie\u00a0",// 心律不齐
		"ST-Hebung",// ST 抬高
		"ST-Senkung"// ST 压低
	};
	private static String[] mResult4 = {"Sans anomalie",// 未见异常
		"Battement manqu\u00e9",// 漏搏
		"ESV accidentel", // 偶发室早
		"ESV trig\u00e9min\u00e9es",// 室早三联律
		"ESV big\u00e9min\u00e9es", // 室早二联律
		"Couplet ESV",// 成对室早
		"Triplet ESV",// 室早三联发
		"Salve ESV 4",// 室早四联发
		"ESV RonT",// 室早 RonT
		"Bradycardie\u00a0",// 心动过缓
		"Tachycardie\u00a0",// 心动过速
		"Arrhythmie\u00a0",// 心律不齐
		"\u00c9l\u00e9v. seg. ST",// ST 抬高
		"D\u00e9pr. seg. ST"// ST 压低
	};
	private int id;
	/**
	 * 病例编号
	 */
	private int caseId;
	/**
	 * 病例检测时间
	 */
	private String checkedTime;
	/**
	 * 检测时长
	 */
	private int duration;
	/**
	 * 文件名称
	 */
	private String fileName;
	/**
	 * 分析结果
	 */
	private String analysisResult;
	/**
	 * 心率
	 */
	private int heartRate;
	
	private boolean hasRead;
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCaseId() {
		return caseId;
	}
	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}
	public String getCheckedTime() {
		return checkedTime;
	}
	public void setCheckedTime(String checkedTime) {
		this.checkedTime = checkedTime;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getAnalysisResult() {
		return analysisResult;
	}
	/**
	 * Maps each stored name to its index in mResult and joins the translations with commas and no
	 * spaces. A name with no match falls back to index 0. Example: "Bradycardia, Tachycardia" with
	 * Locale.GERMAN gives Bradykardie and Tachykardie, each with a trailing no-break space.
	 */
	public String getAnalysisResult(Locale locale) {
		// Only the language picks the names; a language without its own names reads English.
		locale = new Locale(locale.getLanguage());
		if (!locale.equals(Locale.CHINESE) && !locale.equals(Locale.GERMAN) && !locale.equals(Locale.FRENCH)) {
			locale = Locale.ENGLISH;
		}
		StringBuffer result = new StringBuffer();
		String[] tems = analysisResult.split(",");
		for (int i = 0; i < tems.length; i++) {
			String temp = tems[i];
			int index = 0;
			for (int j = 0; j < mResult.length; j++) {
				if (mResult[j].trim().equals(temp.trim())) {
					index = j;
				}
			}
			if (locale.equals(Locale.ENGLISH)) {
				result.append(mResult[index]);
				result.append(",");
			}
			if (locale.equals(Locale.CHINESE)) {
				result.append(mResult2[index]);
				result.append(",");
			}
			if (locale.equals(Locale.GERMAN)) {
				result.append(mResult3[index]);
				result.append(",");
			}
			if (locale.equals(Locale.FRENCH)) {
				result.append(mResult4[index]);
				result.append(",");
			}
		}
		// Drops the trailing comma. This needs at least one append, so analysisResult must be set.
		return result.substring(0, result.length()-1);
	}
	public void setAnalysisResult(String analysisResult) {
		this.analysisResult = analysisResult;
	}
	public int getHeartRate() {
		return heartRate;
	}
	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
	public boolean hasRead() {
		return hasRead;
	}
	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

}
