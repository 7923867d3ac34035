/*
 * Draws a vertical number wheel and turns drags into item changes. setAdapter supplies the items
 * but leaves currentItem as it was, so a caller that shrinks the range must move the index itself.
 * onTouchEvent accumulates offset and steps currentItem through setCurrentItem, and onDraw paints
 * the rows shifted by that offset. Lifting the finger snaps offset back to 0.
 */
package cn.drarefen.LivableTownCPS.em.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drarefen.LivableTownCPS.em.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮控件：显示适配器中当前条目及其上下的条目，当前条目位于中间的选中框内；
 * 上下拖动超过半个条目高度即切换到上一个或下一个条目，并通知 OnWheelChangedListener。
 */
public class WheelView extends View {
	/** 可见条目数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 文字大小(sp) */
	private static final int TEXT_SIZE = 18;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private int itemHeight;
	private Paint paint;
	private Drawable centerDrawable;
	// 拖动中的位移和上一次触摸的纵坐标
	private float offset = 0;
	private float lastY;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TEXT_SIZE * scale);
		paint.setTextAlign(Paint.Align.CENTER);
		// Each row is twice the text size tall; for example 18 sp at scale 2 gives 36 px text and
		// 72 px rows, and onMeasure asks for five rows.
		itemHeight = (int) (TEXT_SIZE * scale * 2);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		setBackgroundResource(R.drawable.wheel_bg);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前条目，超出范围时不变；改变时通知监听器
	 */
	public void setCurrentItem(int index) {
		// The drag handler goes through here too, so dragging notifies the listeners item by item.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 2);
		StringBuilder widest = new StringBuilder();
		for (int i = 0; i < length; i++) {
			widest.append('0');
		}
		// Width is that of a string of zeros as long as the longest item, at least two, plus one
		// row height as padding.
		int width = (int) paint.measureText(widest.toString()) + itemHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		centerDrawable.draw(canvas);
		if (adapter == null) {
			return;
		}
		// Moves the baseline so the text is vertically centred on its row's y.
		float baseline = -(paint.descent() + paint.ascent()) / 2;
		// With five visible items i runs from -3 to 3, one extra row on each side, so rows sliding
		// in during a drag are already drawn; indices outside the adapter are skipped.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			paint.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f,
					centerY + i * itemHeight + offset + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// 向下拖动显示上一个条目，向上拖动显示下一个条目
			while (offset > itemHeight / 2f && currentItem > 0) {
				offset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (offset < -itemHeight / 2f && currentItem < adapter.getItemsCount() - 1) {
				offset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// At the first or last item a drag past the end is discarded, so the wheel does not
			// slide beyond its ends.
			if ((currentItem == 0 && offset > 0)
					|| (currentItem == adapter.getItemsCount() - 1 && offset < 0)) {
				offset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// There is no fling or settling: releasing snaps straight to the current item.
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
