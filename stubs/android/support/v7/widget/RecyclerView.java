// Stand-in for android.support.v7.widget.RecyclerView (not served here): creates and binds a view for every adapter item in a scrolling LinearLayout set up by its LinearLayoutManager, and rebuilds them on notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout {

	public abstract static class LayoutManager {
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final ArrayList<RecyclerView> observingViews = new ArrayList<RecyclerView>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			for (int i = 0; i < observingViews.size(); i++) {
				observingViews.get(i).populate();
			}
		}
	}

	private LinearLayoutManager linearLayout;
	private Adapter<?> itemAdapter;
	private LinearLayout itemStrip;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only a LinearLayoutManager is accepted; any other manager fails this cast, unlike the
	 * support class.
	 */
	public void setLayoutManager(LayoutManager layout) {
		linearLayout = (LinearLayoutManager) layout;
		removeAllViews();
		boolean horizontal = linearLayout.layoutOrientation == LinearLayoutManager.HORIZONTAL;
		FrameLayout scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
		itemStrip = new LinearLayout(getContext());
		itemStrip.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		scroller.addView(itemStrip, horizontal
				? new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
				: new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		populate();
	}

	public void setAdapter(Adapter adapter) {
		if (itemAdapter != null) {
			itemAdapter.observingViews.remove(this);
		}
		itemAdapter = adapter;
		if (itemAdapter != null) {
			itemAdapter.observingViews.add(this);
		}
		populate();
	}

	/**
	 * Every item gets a new holder and view on each call, and nothing is recycled, unlike the
	 * support RecyclerView, which binds only the items on screen and reuses holders.
	 */
	private void populate() {
		if (itemStrip == null) {
			return;
		}
		itemStrip.removeAllViews();
		if (itemAdapter != null) {
			addItems(itemAdapter);
		}
	}

	private <VH extends ViewHolder> void addItems(Adapter<VH> adapter) {
		int count = adapter.getItemCount();
		for (int n = 0; n < count; n++) {
			int position = linearLayout.layoutReversed ? count - 1 - n : n;
			VH holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
			adapter.onBindViewHolder(holder, position);
			itemStrip.addView(holder.itemView);
		}
	}
}
