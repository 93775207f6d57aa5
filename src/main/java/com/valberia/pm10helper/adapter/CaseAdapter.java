/*
 * Binds a caller-supplied list of Case records to rows of the item_case layout. The constructor
 * reads the app's shared preferences and gets the Activity's inflater once. For each row, getView
 * fills six text views, which it looks up through ViewHolder; ViewHolder caches them in the row's
 * tag, so recycled rows skip findViewById. Each row shows a one-based number, the saved
 * current-device name, and the case's time, heart rate, duration and localized analysis result.
 */
package com.valberia.pm10helper.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valberia.pm10helper.R;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.bean.Case;

import java.util.List;

public class CaseAdapter extends BaseAdapter {

	private List<Case> cases;
	private SharedPreferences sharedPreferences;
	private LayoutInflater inflater;
	private Context context;
	
	public CaseAdapter(Context context,List<Case> cases) {
		this.context = context;
		this.cases = cases;
		sharedPreferences = context.getSharedPreferences(MyApplication.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// The context must be an Activity; any other Context throws ClassCastException on this
		// cast.
		inflater = ((Activity)context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return cases.size();
	}

	@Override
	public Object getItem(int position) {
		return cases.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			// Only a fresh row is inflated; a recycled convertView keeps its tag of cached child
			// views from an earlier call.
			convertView = inflater.inflate(R.layout.item_case, null);
		}
		TextView tv1 = null,tv2=null,tv3=null,tv4=null,tv5=null,tv6=null;
		tv1 = ViewHolder.get(convertView,R.id.textView1);
		tv2 = ViewHolder.get(convertView,R.id.textView2);
		tv3 = ViewHolder.get(convertView,R.id.tv_time);
		tv4 = ViewHolder.get(convertView,R.id.textView4);
		tv5 = ViewHolder.get(convertView,R.id.textView6);
		tv6 = ViewHolder.get(convertView,R.id.textView7);
		Log.e("TAG","position = "+position);
		tv1.setText(""+(position+1));
		// Every row shows the same saved device name, or an empty string if none is saved.
		tv2.setText(sharedPreferences.getString(MyApplication.SHARED_PREF_KEY_CURRENT_DEVICE, ""));
		tv3.setText(cases.get(position).getCheckedTime());
		tv4.setText(""+cases.get(position).getHeartRate());
		tv5.setText(cases.get(position).getDuration()+"s");
		tv6.setText(cases.get(position).getAnalysisResult(context.getResources().getConfiguration().locale));
		// Tests the raw stored result, not the localized text, so only an exact, case-insensitive
		// match of the English no-abnormality label shows black; a result listing several findings
		// joined by commas shows red.
		if (!"No abnormalities".equalsIgnoreCase(cases.get(position).getAnalysisResult())) {
			tv6.setTextColor(Color.RED);
		}else{
			// Both colors are set explicitly because a recycled row keeps the color of the case it
			// showed before.
			tv6.setTextColor(Color.BLACK);
		}
		return convertView;
	}
	
	
	private static class ViewHolder {
        // Caches child views in the row's tag to avoid repeated findViewById calls
        @SuppressWarnings("unchecked")
        public static <T extends View> T get(View view, int id) {
            // The tag holds a map from view id to child view; a row whose tag is null gets a new,
            // empty map.
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
                view.setTag(viewHolder);
            }
            View childView = viewHolder.get(id);
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }

}
