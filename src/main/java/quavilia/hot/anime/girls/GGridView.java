/*
 * A GridView that expands to its full content height instead of scrolling on its own; the extra
 * constructors only pass on to GridView's.
 */
package quavilia.hot.anime.girls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GGridView extends GridView {

	public GGridView(Context context) {
		super(context);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
		// fit. AT_MOST with this very large bound lets the grid measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	public GGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
