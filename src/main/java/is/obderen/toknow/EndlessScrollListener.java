package is.obderen.toknow;

import android.widget.AbsListView;

/**
 * Calls onLoad when the last row of the list comes into view, once for each length of the list,
 * so the next page is asked for once until it arrives.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	private int loadedAtCount = -1;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != loadedAtCount) {
			loadedAtCount = totalItemCount;
			onLoad();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected abstract void onLoad();
}
