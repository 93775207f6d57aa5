/*
 * Callback that fills in a SwipeMenu handed to it by the caller.
 */
package com.valberia.pm10helper.view.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
