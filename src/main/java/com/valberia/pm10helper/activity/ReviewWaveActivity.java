/*
 * Shows one recorded ECG case. It reads the Case from the launching intent, fills the header
 * views, and starts ReadCaseThread to load the case's raw sample file from external storage. The
 * thread decodes the bytes into 16-bit samples and posts them to mHandler, which runs on the main
 * thread and hands them to the ECGView with the current gain and speed. Taps on the speed and gain
 * labels each step through three values and redraw the view with both. The share label captures
 * the case panel as an image and sends it through a chooser, and the handler also takes the
 * report-result messages that close the dialog opened by onReport.
 */
package com.valberia.pm10helper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.tools.ToolUtil;
import com.valberia.pm10helper.view.ECGView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 回顾波形
 */
@SuppressLint("HandlerLeak")
public class ReviewWaveActivity extends Activity {
	/**
	 * Null when the platform reports no external storage directory, and PATH is then null as well.
	 */
	private static final String SDPATH = Environment.getExternalStorageDirectory()!= null ? Environment.getExternalStorageDirectory().toString() : null;
	public static final String PATH = SDPATH!= null ? SDPATH + File.separator + "/PM10" : null;
	/**
	 * Values for Message.what, sent from ReadCaseThread and switched on in mHandler.
	 */
	private static final int MSG_READ_DATA_START = 0x12;
	private static final int MSG_NOT_FOUND_CASE_FILE = 0x13;
	private static final int MSG_EXTERNAL_STORAGE_UNMOUNT = 0x14;
	private static final int MSG_READ_DATA_END = 0x15;
	private static final int MSG_READ_DATA_FAIL = 0x16;
	public static final int MSG_ZOOM_GAIN = 0x17;
	public static final int MSG_ZOOM_SPEED = 0x18;

	private ECGView ecgView;
	private List<Short> dataList;
	private Case caseInfo;
	private Context mContext;
	private TextView mHrTv, mTimeTv, mResultTv, mDurationTv, mSpeedTv, mGainTv;
	private String[] mSpeeds, mGains;
	private Button btn_ReportPdf;
	private EditText et_Conclusion;

	private String TAG = "ReviewWaveActivity";
	private String pdfFileName = "";
	/**
	 * Gain steps through 5/10/20 and speed through 12.5/25/50; every change passes both to
	 * ecgView.setData. init shows mGains[0] and mSpeeds[0] at the start, so these start values
	 * pair with the first entry of each array.
	 */
	private float gain = 5f, speed = 12.5f;
	private int heartRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_wave);
		mContext = ReviewWaveActivity.this;
		init();
	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Views are looked up and caseInfo is set before ReadCaseThread starts, because the handler's
	 * MSG_READ_DATA_END case uses ecgView and caseInfo as soon as the data arrives.
	 */
	private void init() {

		// In this Activity, both views exit this Activity
		ImageView imageViewCancel = (ImageView) findViewById(R.id.imageView1);
		TextView textViewCancel = (TextView) findViewById(R.id.textView2);

		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		};
		imageViewCancel.setOnClickListener(clickListener);
		textViewCancel.setOnClickListener(clickListener);
		TextView tvShare = (TextView) findViewById(R.id.tv_share);
		tvShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The bitmap takes the panel's current width and height, so the panel must already
				// be laid out.
				Bitmap bitmap = doCapture(findViewById(R.id.rl_case_info));// 获取当前屏幕的图片
				// Each share inserts a new image into the MediaStore gallery, and that content Uri
				// is what the share intent carries. A failed insert, without storage permission for
				// example, gives null and nothing to share.
				String image = MediaStore.Images.Media.insertImage(
						getContentResolver(), bitmap, null, null);
				if (image == null) {
					Toast.makeText(mContext, "Share failed!", Toast.LENGTH_SHORT).show();
					return;
				}
				Uri imageUri = Uri.parse(image);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				Intent chooser = Intent.createChooser(intent, "分享");
				startActivity(chooser);
			}

		});
		ecgView = (ECGView) findViewById(R.id.ecgview);

		mHrTv = (TextView) findViewById(R.id.tv_hr);
		mTimeTv = (TextView) findViewById(R.id.tv_time);
		mResultTv = (TextView) findViewById(R.id.tv_result);

		mSpeedTv = (TextView) findViewById(R.id.tv_speed);
		mGainTv = (TextView) findViewById(R.id.tv_gain);

		mSpeedTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mGainTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mSpeeds = getResources().getStringArray(R.array.arr_speeds);
		mGains = getResources().getStringArray(R.array.arr_gains);
		// The click handlers below find the current step by checking whether the label text
		// contains an array entry, so the label must keep this prefix-plus-entry form.
		mSpeedTv.setText(getString(R.string.string_speed) + "" + mSpeeds[0]);
		mGainTv.setText(getString(R.string.string_gain) + "" + mGains[0]);

		// 水平缩放：12.5/25/50mm
		mSpeedTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The mSpeeds[1] test comes first, then mSpeeds[2], and any other text falls to
				// the last branch; from the start value the cycle goes 12.5 → 25 → 50 → 12.5.
				if (mSpeedTv.getText().toString().contains(mSpeeds[1])) { // 25mm
					mSpeedTv.setText(getString(R.string.string_speed) + ""
							+ mSpeeds[2]);
					speed = 50f;

				} else if (mSpeedTv.getText().toString().contains(mSpeeds[2])) { // 50mm
					mSpeedTv.setText(getString(R.string.string_speed) + ""
							+ mSpeeds[0]);
					speed = 12.5f;

				} else { // 12.5mm
					mSpeedTv.setText(getString(R.string.string_speed) + ""
							+ mSpeeds[1]);
					speed = 25;

				}
				ecgView.setData(gain, speed);

			}
		});

		// 垂直放大：5/10/20mm/mV
		mGainTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same cycle as speed, matched on mGains: 5 → 10 → 20 → 5.
				if (mGainTv.getText().toString().contains(mGains[1])) { // 10mm/mV
					mGainTv.setText(getString(R.string.string_gain) + ""
							+ mGains[2]);
					gain = 20f;

				} else if (mGainTv.getText().toString().contains(mGains[2])) { // 20mm/mV
					mGainTv.setText(getString(R.string.string_gain) + ""
							+ mGains[0]);
					gain = 5f;

				} else { // 5mm/mV
					mGainTv.setText(getString(R.string.string_gain) + ""
							+ mGains[1]);
					gain = 10f;

				}
				ecgView.setData(gain, speed);
			}

		});
		mDurationTv = (TextView) findViewById(R.id.tv_duration);

		Intent intent = getIntent();
		// The launching intent must carry a Case under this key; if it doesn't, the next line
		// dereferences null.
		caseInfo = (Case) intent.getSerializableExtra(CasesActivity.EXTRA_KEY_REVIEW_CASE);
		heartRate = caseInfo.getHeartRate();
		mHrTv.setText(caseInfo.getHeartRate() + "");
		mTimeTv.setText(caseInfo.getCheckedTime());
		mResultTv.setText(caseInfo.getAnalysisResult(getResources()
				.getConfiguration().locale));
		// The colour is chosen from the result without a locale argument, so only a
		// case-insensitive match of "No abnormalities" is shown in black; every other result is
		// red.
		if("No abnormalities".equalsIgnoreCase(caseInfo.getAnalysisResult())){
			mResultTv.setTextColor(Color.BLACK);
			}else{
				 mResultTv.setTextColor(Color.RED);
			 }
		// ReadCaseThread puts the external storage root and APP_SAVE_DATA_DIR_NAME in front of
		// this name.
		String fileName = "/" + caseInfo.getFileName();
		String strDuration = getString(R.string.string_duration);
		mDurationTv.setText(strDuration + caseInfo.getDuration());
		new ReadCaseThread(fileName).start();
	}

	/**
	 * Stores the dialog in progressDialog; the handler's two report-result cases dismiss it
	 * through that field.
	 */
	public void onReport() {
		progressDialog = new ProgressDialog(ReviewWaveActivity.this);
		progressDialog.setMessage("Printing。。。。。");
		progressDialog.show();
	}

	ProgressDialog progressDialog;

	/**
	 * Created on the main thread with no Looper argument, so it is bound to the main looper.
	 * Messages from ReadCaseThread are therefore handled here on the UI thread, where the views
	 * may be changed.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_READ_DATA_START:
				break;

			case MSG_READ_DATA_END:
				// obj is the ArrayList that ReadCaseThread filled.
				dataList = (List<Short>) msg.obj;
				ecgView.setData(caseInfo.getDuration(), gain, speed, dataList);
				// After 30 ms this shrinks mHrTv by one pixel on the UI thread. setHeight requests
				// a new layout pass, which the log line calls a redraw, and each load takes one
				// more pixel.
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(30);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Log.e(TAG, "重绘制");
									mHrTv.setHeight(mHrTv.getHeight()-1);
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
				break;

			case MSG_NOT_FOUND_CASE_FILE:
				Toast.makeText(mContext, " Do not found this Case File!",
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_READ_DATA_FAIL:
				Toast.makeText(mContext, "Data read failure!",
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_EXTERNAL_STORAGE_UNMOUNT:
				Toast.makeText(mContext, "Sd card unmounted！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0x1234: // PDF Create and show Success
				progressDialog.dismiss();
				Toast.makeText(ReviewWaveActivity.this, "Reprot Pdf Finished",
						Toast.LENGTH_SHORT).show();
				// Looks for pdfFileName plus ".pdf" directly under the external storage root. If
				// no such file exists, only the toast above is shown.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pdfFileName+".pdf");
				if (file.exists()) {
					Uri path = Uri.fromFile(file);
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(path, "application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						 
						// Throws ActivityNotFoundException when no installed app handles
						// application/pdf, which the catch turns into a toast.
						startActivity(pdfIntent);
					} catch (ActivityNotFoundException e) {
						 
						Toast.makeText(ReviewWaveActivity.this,
								"No Application Available to View PDF",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 0x1235:// PDF Failed 
				progressDialog.dismiss();
				Toast.makeText(ReviewWaveActivity.this, "Sorry ! pdf Failed",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Create pathFile
	 * 
	 * @param mContext
	 *            context used to read the assets
	 * @param path
	 *            directory to create;
	 */
	private void initPathFile(Context mContext, String path) {
		// Builds a fonts folder under path holding simsun.ttc and fonts.conf, both taken from
		// assets and each written only when missing. fonts.conf is rewritten so that its directory
		// entry points at this folder.
		File destDir = new File(path);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		// These document generate in the SDcard, don't move it or delted it;
		// unless making the document can't be find
		File fontsfiles = new File(path, "fonts");
		if (!fontsfiles.exists()) {
			fontsfiles.mkdirs();
		}
		if (!new File(fontsfiles, "simsun.ttc").exists()) {
			ToolUtil.copyAssetFileToPath(mContext, "simsun.ttc",
					fontsfiles.getAbsolutePath());
		}

		File fontsConf = new File(fontsfiles, "fonts.conf");
		if (!fontsConf.exists()) {
			// Code to read the file content from /assets
			FileOutputStream fop;
			DataOutputStream dos;
			AssetManager managerm = mContext.getResources().getAssets();
			try {
				InputStream inputstream = managerm.open("fonts.conf");

				DataInputStream dis = new DataInputStream(inputstream);
				try {
					int length = dis.available();
					byte[] b = new byte[length];
					// read the full contents of the DataInputStream
					dis.readFully(b);
					String string = new String(b);
					// The asset must contain a <dir>...</dir> pair; +5 skips the five characters
					// of "<dir>". For "<dir>X</dir>", temp is "X".
					String temp = string.substring(string.indexOf("<dir>") + 5,
							string.indexOf("</dir>"));
					// replace swaps every occurrence of the old directory text, including any
					// outside the <dir> tag.
					String result = string.replace(temp,
							fontsfiles.getAbsolutePath());
					dis.close();
					inputstream.close();
					// write the content into a file
					fop = new FileOutputStream(fontsConf);
					dos = new DataOutputStream(fop);
					dos.write(result.getBytes());
					dos.flush();
					dos.close();
					fop.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * Thread of get data from the SD card and show the data on the bord
	 * 
	 * 
	 */
	class ReadCaseThread extends Thread {
		/**
		 * Starts with "/" as passed in from init.
		 */
		String caseFileName;

		public ReadCaseThread(String caseFile) {
			this.caseFileName = caseFile;
		}

		@Override
		public void run() {
			super.run();
			// The handler does nothing for this message.
			mHandler.obtainMessage(MSG_READ_DATA_START).sendToTarget();
			DataInputStream dis = null;
			// The dataList for ecgView
			List<Short> dataList = new ArrayList<Short>();
			String fileName = Environment.getExternalStorageDirectory()
					+ MyApplication.APP_SAVE_DATA_DIR_NAME + "/" + caseFileName;
			// The mounted check is made once, before the file is opened; if storage is not
			// mounted, nothing is read.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				try {
					dis = new DataInputStream(new FileInputStream(fileName));
					// Each pair is little-endian: the low byte is masked to 0–255, and the high
					// byte is sign-extended, then shifted up by 8. The bytes 0x10, 0xFF become
					// 0xFF10, which is -240 as a short.
					int length = dis.available();
					byte[] b = new byte[length];
					// read the full contents of the DataInputStream
					dis.readFully(b);
					// A last odd byte, as in a recording cut short, has no pair and is left out.
					for (int i = 0; i + 1 < length; i = i + 2) {
						// use the two byte to change the data into the real
						// short number
						dataList.add((short) (b[i] & 0xFF | b[i + 1] << 8));
					}
					// An empty file still sends END, with an empty list.
					mHandler.obtainMessage(MSG_READ_DATA_END, dataList).sendToTarget();
				} catch (FileNotFoundException e) {
					// A missing file gets its own message; any other read error falls to
					// MSG_READ_DATA_FAIL. In both cases the finally block closes the stream if it
					// was opened.
					mHandler.obtainMessage(MSG_NOT_FOUND_CASE_FILE).sendToTarget();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.obtainMessage(MSG_READ_DATA_FAIL).sendToTarget();
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// SD card unmounted
				mHandler.obtainMessage(MSG_EXTERNAL_STORAGE_UNMOUNT).sendToTarget();
			}
		}
	}

	/**
	 * Draws the view onto a new ARGB_8888 bitmap of the same size. The bitmap is filled white
	 * first, so transparent parts of the view come out white rather than clear.
	 */
	private static Bitmap doCapture(View view) {
		Bitmap newBM = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Config.ARGB_8888);
		Canvas canvas = new Canvas(newBM);
		canvas.drawColor(Color.WHITE);
		view.layout(0, 0, view.getWidth(), view.getHeight());
		view.draw(canvas);
		return newBM;
	}
}
