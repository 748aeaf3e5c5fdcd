package ru.yandex.golem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that tells its listener when the user pulls it down while it is scrolled to the top.
 */
public class PullDownListView extends ListView {

	public interface ListViewTouchEventListener {
		void onListViewPulledDown();
	}

	/** How far, in pixels, a finger must pull down from the top. */
	private static final float PULL_DISTANCE = 150;

	private ListViewTouchEventListener listener;
	private float downY;
	private boolean pulled;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListViewTouchListener(ListViewTouchEventListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				pulled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulled && isAtTop() && event.getY() - downY > PULL_DISTANCE) {
					pulled = true;
					if (listener != null) {
						listener.onListViewPulledDown();
					}
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean isAtTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}
}
