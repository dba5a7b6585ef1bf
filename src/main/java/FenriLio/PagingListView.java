package FenriLio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView whose rows are one screen tall. After a scroll or fling it settles on a whole row
 * (a page), at most one page away from where the scroll began, and tells its listener.
 */
public class PagingListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnPagingListener {
		void onScrollStart(int _nowPage);
		void onScrollFinish(int _nowPage);
		void onNextListLoad(int _nowPage);
	}

	private OnPagingListener pagingListener;
	private int nowPage = 0;

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setPagingListener(OnPagingListener listener) {
		pagingListener = listener;
	}

	public void setNowPage(int page) {
		nowPage = page;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			if (pagingListener != null)
				pagingListener.onScrollStart(nowPage);
		} else if (scrollState == SCROLL_STATE_IDLE) {
			View first = getChildAt(0);
			if (first == null)
				return;
			// The page is the row that covers most of the screen.
			int page = getFirstVisiblePosition();
			// Rows are one screen tall. On a 1920 px screen, if row 3 is first with its top at
			// -1000, more than 960 px are scrolled off, so the page is 4.
			if (-first.getTop() > first.getHeight() / 2)
				page++;
			// The page is limited to the last row and to one page from nowPage. Starting on page
			// 2, a fling that ends on row 6 settles on 3.
			page = Math.max(nowPage - 1, Math.min(nowPage + 1, Math.min(page, getCount() - 1)));
			nowPage = page;
			setSelection(page);
			if (pagingListener != null)
				pagingListener.onScrollFinish(page);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This fires on every scroll callback while the last row is in view, so a listener may get
		// it many times.
		if (pagingListener != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
			pagingListener.onNextListLoad(nowPage);
	}
}
