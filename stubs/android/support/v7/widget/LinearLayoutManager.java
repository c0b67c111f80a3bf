// Stand-in for android.support.v7.widget.LinearLayoutManager (not served here): tells the stand-in RecyclerView to lay its items out in one horizontal or vertical scrolling row.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	final int layoutOrientation;
	final boolean layoutReversed;

	public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		layoutOrientation = orientation;
		layoutReversed = reverseLayout;
	}
}
