/*
 * Shows and edits four settings kept as ints in the SHARED_PREF_NAME preferences: language (0–3),
 * measurement duration (0–2), sound (0/1) and delete (0/1). initData loads them into the fields
 * and labels and sets the configuration locale. Each row tap changes one field and its label and
 * then calls checkAndSave. checkAndSave writes all four values back, compares language, sound and
 * duration with the values stored in SHARED_DEVICE_SETTINGS, and shows a red or green sync
 * indicator. A language choice also updates the resource configuration and recreates the activity,
 * so onCreate reloads everything in the new locale.
 */
package com.valberia.pm10helper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;

import java.util.Locale;

/**
 * 设置中心
 */
public class SettingsActivity extends Activity {

    private String TAG = "SettingsActivity";

    private TextView tvLanguage, tvSound, tvLength, tvDelete, textViewWarning;
    /**
     * Each field holds the int code stored under the matching upper-case key; all four start at 0,
     * the same default used when a key is absent.
     */
    private int language, duration, sound, delete = 0;

    private SharedPreferences sharedPreferences;
    private Resources resources;
    private DisplayMetrics dm;
    private Configuration configuration;
    private ImageView imageViewWarning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // This file holds the app-side values; checkAndSave compares them
        // with SHARED_DEVICE_SETTINGS.
        sharedPreferences = getSharedPreferences(MyApplication.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        language = sharedPreferences.getInt("LANGUAGE", 0);

        resources = getResources();
        // This is the resources' own configuration object. initData and the language dialog change
        // its locale, but only the dialog pushes it back with updateConfiguration.
        configuration = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // initView must run first, because initData writes into the label views and its closing
        // checkAndSave writes into the warning views.
        initView();
        initData();
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        // 语言(Language):0中文/1英文/2德文/3法语
        language = sharedPreferences.getInt("LANGUAGE", 0);
        if (language == 0) { // 中文
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            tvLanguage.setText(getString(R.string.string_chinese));
        } else if (language == 1) { // 英文
            configuration.locale = Locale.ENGLISH;
            tvLanguage.setText(getString(R.string.string_english));
        } else if (language == 2) { // 德文
            configuration.locale = Locale.GERMANY;
            tvLanguage.setText(getString(R.string.string_german));
        } else if (language == 3) { // 法语
            configuration.locale = Locale.FRANCE;
            tvLanguage.setText(getString(R.string.string_france));
        }

        // 测量时长(Length of measurement):0 10秒/1 15秒/2 30秒
        duration = sharedPreferences.getInt("DURATION", 0);
        if (duration == 0) {
            tvLength.setText(getString(R.string.ten_seconds));
        } else if (duration == 1) {
            tvLength.setText(getString(R.string.fifteen_seconds));
        } else if (duration == 2) {
            tvLength.setText(getString(R.string.thirty_seconds));
        }

        // 声音控制(Sound control):0关闭/1开启
        sound = sharedPreferences.getInt("SOUND", 0);
        if (sound == 0) {
            tvSound.setText(getString(R.string.off));
        } else if (sound == 1) {
            tvSound.setText(getString(R.string.on));
        }

        // 删除数据(Delete data):0 否/1是
        delete = sharedPreferences.getInt("DELETE", 0);
        if (delete == 0) {
            tvDelete.setText(R.string.no);
        } else if (delete == 1) {
            tvDelete.setText(R.string.yes);
        }

        // Run on every open, so the sync indicator reflects the stored values straight away.
        checkAndSave();
    }

    private void initView() {
        // In this Activity, the two views stands for two type of button
        // exit : exit this Activity
        ImageView imageViewCancel = (ImageView) findViewById(R.id.imageView1);
        TextView textViewCancel = (TextView) findViewById(R.id.textView2);
        // RelativeLayout
        RelativeLayout rl_language = (RelativeLayout) findViewById(R.id.rl_language);
        RelativeLayout rl_sound = (RelativeLayout) findViewById(R.id.rl_sound_control);
        RelativeLayout rl_length_1 = (RelativeLayout) findViewById(R.id.rl_length_of_measurement);
        RelativeLayout rl_delete = (RelativeLayout) findViewById(R.id.rl_delete_data);

        tvLanguage = (TextView) findViewById(R.id.tv_language);
        tvSound = (TextView) findViewById(R.id.tv_sound_control);
        tvLength = (TextView) findViewById(R.id.tv_length_of_measurement);
        tvDelete = (TextView) findViewById(R.id.tv_delete_data);

        textViewWarning = (TextView) findViewById(R.id.tv_warning);
        imageViewWarning = (ImageView) findViewById(R.id.iv_warning);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        };
        imageViewCancel.setOnClickListener(clickListener);
        textViewCancel.setOnClickListener(clickListener);

        // 语言中文英文。。。。Chinese\English\German\Français切换
        rl_language.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 创建一个AlertDialog.Builder对象，一般使用Context.this
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                // 设置对话框的列表
                String[] strings = {"中文", "English", "Deutsch", "Français"};
                alertDialog.setItems(strings, new DialogInterface.OnClickListener() {

                    @SuppressWarnings("deprecation")
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        language = which;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String string = getString(R.string.string_chinese);
                                if (language == 0) {
                                    string = getString(R.string.string_chinese);
                                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                                    language = 0;
                                } else if (language == 1) {
                                    string = getString(R.string.string_english);
                                    configuration.locale = Locale.ENGLISH;
                                    language = 1;
                                } else if (language == 2) {
                                    string = getString(R.string.string_german);
                                    configuration.locale = Locale.GERMANY;
                                    language = 2;
                                } else if (language == 3) {
                                    string = getString(R.string.string_france);
                                    configuration.locale = Locale.FRANCE;
                                    language = 3;
                                }
                                tvLanguage.setText(string);
                                // commit writes the new language synchronously, so the recreated
                                // activity's onCreate reads it. updateConfiguration then makes
                                // that activity's getString calls return text in the new locale.
                                checkAndSave();
                                resources.updateConfiguration(configuration, dm);
                                recreate();
                            }
                        });
                    }
                });
                // 显示一个Dialog
                alertDialog.show();
            }
        });


        // 开启/关闭声音
        rl_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string;
                // Compares the label with the localized "on" text; any other label, including
                // "off", switches sound on.
                if (tvSound.getText().toString().equals(getString(R.string.on))) {
                    string = getString(R.string.off);
                    sound = 0;
                } else {
                    string = getString(R.string.on);
                    sound = 1;
                }
                tvSound.setText(string);
                checkAndSave();
            }
        });

        // 修改测量时长：10s-15s-30s
        rl_length_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 10 s → 15 s → 30 s → 10 s. A label that matches none of the three stays as
                // it is, and duration keeps its value.
                String length = tvLength.getText().toString();
                String string;
                if (length.equals(getString(R.string.ten_seconds))) {
                    string = getString(R.string.fifteen_seconds);
                    duration = 1;
                } else if (length.equals(getString(R.string.fifteen_seconds))) {
                    string = getString(R.string.thirty_seconds);
                    duration = 2;
                } else if (length.equals(getString(R.string.thirty_seconds))) {
                    string = getString(R.string.ten_seconds);
                    duration = 0;
                } else {
                    string = length;
                }
                tvLength.setText(string);
                checkAndSave();
            }
        });
        // 删除记录
        rl_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string;
                // Same toggle as sound, on the localized yes/no strings.
                if (tvDelete.getText().toString().equals(getString(R.string.yes))) {
                    string = getString(R.string.no);
                    delete = 0;
                } else {
                    string = getString(R.string.yes);
                    delete = 1;
                }
                tvDelete.setText(string);
                checkAndSave();
            }
        });
        // 隐藏这个按钮
        rl_delete.setVisibility(View.INVISIBLE);
    }

    /**
     * The local sharedPreferences hides the field and reads the device copy, where each key
     * defaults to 0. Delete is not part of the comparison. For example, language 1 against
     * deviceLanguage 0 shows the red not-synchronized state, even if sound and duration match.
     */
    private void checkAndSave() { // language/sound/length与设备设置不一致则提示未同步
        SharedPreferences sharedPreferences = getSharedPreferences(
                MyApplication.SHARED_DEVICE_SETTINGS, Context.MODE_PRIVATE);
        int deviceLanguage = sharedPreferences.getInt("deviceLanguage", 0);
        int deviceSound = sharedPreferences.getInt("deviceSound", 0);
        int deviceDuration = sharedPreferences.getInt("deviceDuration", 0);

        if (deviceLanguage != language || deviceSound != sound || duration != deviceDuration) {
            textViewWarning.setText(R.string.warning_not_synchronize);
            imageViewWarning.setImageResource(R.drawable.red_point);
        } else {
            textViewWarning.setText(getString(R.string.warning_synchronize));
            imageViewWarning.setImageResource(R.drawable.green_point);
        }

        // this.sharedPreferences is the app-side file, not the device file read above; all four
        // values are written together on every call.
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt("DELETE", delete);
        edit.putInt("LANGUAGE", language);
        edit.putInt("SOUND", sound);
        edit.putInt("DURATION", duration);
        edit.commit();
    }
}
