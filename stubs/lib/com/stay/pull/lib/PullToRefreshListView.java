/*
 * Stand-in for the pull-to-refresh library's list view (see PullToRefreshBase). Its inner
 * ListView has the id android.R.id.list, so a ListFragment finds it, and gets no header views.
 */
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isAtTop() {
		View first = refreshableView.getChildAt(0);
		return first == null || (refreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	/** A tap on the image scrolls the list back to its top. */
	public void setBackToTopView(ImageView view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshableView.setSelection(0);
			}
		});
	}
}
