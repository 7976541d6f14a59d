/*
 * A WebView that calls a registered listener's onNearBottom whenever a scroll leaves the visible
 * part within 20 scroll units of the end of the content.
 */
package jp.co.peldarel.wwapp.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	private ScrollListener scrollListener;

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int deffStyle) {
		super(context, attrs, deffStyle);
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// Example: with range 1000 and extent 300 this holds once t reaches 680, since 980 <=
			// 980; every later scroll event inside that zone calls the listener again.
			if (computeVerticalScrollRange() - 20 <= t + computeVerticalScrollExtent()) {
				scrollListener.onNearBottom();
			}
		}
	}
	
	public void setOnScrollListener(ScrollListener listener) {
		this.scrollListener = listener;
	}

	public interface ScrollListener {
		public void onNearBottom();
	}
	
}
