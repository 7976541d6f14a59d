/*
 * A ScrollView that holds an optional listener and, on each scroll change, reads its own height
 * and the height of its first child. It returns early when either the listener or the child is
 * missing.
 */
package jp.co.peldarel.wwapp.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	/**
	 * Set only through setScrollToBottomListener and may stay null, which makes onScrollChanged
	 * return at once.
	 */
	private ScrollToBottomListener scrollListener;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int deffStyle) {
		super(context, attrs, deffStyle);
	}
	
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
		super.onScrollChanged(l, t, oldl, oldt);
		// getChildAt(0) is null while the view has no child, so the null check below must come
		// before the child's height is read.
		View mChild = this.getChildAt(0);
		if (scrollListener == null) {
			return;
		}
		if (mChild == null) {
			return;
		}
		int nScrollY = this.getHeight();
		int nScrollViewY = mChild.getHeight();
    }
	
	public void setScrollToBottomListener(ScrollToBottomListener listener) {
		this.scrollListener = listener;
	}

	public interface ScrollToBottomListener {
	}
	
}
