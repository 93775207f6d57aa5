package com.valberia.pm10helper.view.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's SwipeMenu, side by side; shown at the row's right edge once the row is
 * swiped left. A tap on a button is reported to the list with this row's position.
 */
public class SwipeMenuView extends LinearLayout {

	private SwipeMenuListView mListView;
	private SwipeMenu mMenu;
	private int position;

	public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
		super(menu.getContext());
		mMenu = menu;
		mListView = listView;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			SwipeMenuItem item = items.get(i);
			final int index = i;
			TextView button = new TextView(getContext());
			button.setLayoutParams(new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			button.setBackground(item.getBackground());
			button.setGravity(Gravity.CENTER);
			button.setText(item.getTitle());
			button.setTextSize(item.getTitleSize());
			button.setTextColor(item.getTitleColor());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListView.onMenuItemClick(SwipeMenuView.this, index);
				}
			});
			addView(button);
		}
	}

	public SwipeMenu getMenu() {
		return mMenu;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The sum of the item widths, the distance a row slides to show the whole menu.
	 */
	public int getMenuWidth() {
		int width = 0;
		for (SwipeMenuItem item : mMenu.getMenuItems()) {
			width += item.getWidth();
		}
		return width;
	}
}
