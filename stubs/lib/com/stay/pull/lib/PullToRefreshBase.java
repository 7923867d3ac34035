/*
 * Stand-in for the pull-to-refresh library that the screens use and that no registry serves:
 * only the members the screens call. A refreshable view under a header that shows while the
 * view, scrolled to its top, is pulled down further than the touch slop; pulled past a threshold
 * and let go, it calls the listener and stays shown until onRefreshComplete().
 */
package com.stay.pull.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** How far, in pixels, the header must be pulled out before letting go refreshes. */
	static final int THRESHOLD = 60;

	final TextView header;
	final T refreshableView;
	/** How far a finger may drift before its move is taken as a pull rather than a tap. */
	private final int touchSlop;
	private OnRefreshListener listener;
	private float downX, downY = -1;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.DKGRAY);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so a pull down belongs to the header. */
	protected abstract boolean isAtTop();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		showHeader(0, null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = isAtTop() && !refreshing ? e.getY() : -1;
		}
		float down = e.getY() - downY;
		return e.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && down > touchSlop
				&& down > Math.abs(e.getX() - downX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (downY < 0)
			return false;
		int pulled = (int) Math.max(0, (e.getY() - downY) / 2);
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(pulled, pulled >= THRESHOLD ? "松开即可刷新..." : "下拉可以刷新...");
			return true;
		case MotionEvent.ACTION_UP:
			downY = -1;
			if (pulled >= THRESHOLD && listener != null) {
				refreshing = true;
				showHeader(THRESHOLD, "正在刷新...");
				listener.onRefresh();
			} else {
				showHeader(0, null);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			showHeader(0, null);
			return true;
		}
		return true;
	}

	private void showHeader(int height, String label) {
		header.setText(label);
		header.setVisibility(height > 0 ? VISIBLE : GONE);
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
