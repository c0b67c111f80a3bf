// Stand-in for android.support.v4.app.FragmentManager (not served at the version the app calls): holds the fragments a FragmentActivity inflated, moves them through its lifecycle and runs committed transactions on the main looper.
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public class FragmentManager {

	static final int INITIALIZING = 0;
	static final int CREATED = 1;
	static final int ACTIVITY_CREATED = 2;
	static final int STARTED = 3;
	static final int RESUMED = 4;

	private static final int[] FRAGMENT_TAG_ATTRS = { android.R.attr.name, android.R.attr.id, android.R.attr.tag };

	private final FragmentActivity host;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private final ArrayList<FragmentTransaction> pendingTransactions = new ArrayList<FragmentTransaction>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable execCommit = new Runnable() {
		public void run() {
			execPendingActions();
		}
	};
	private int currentState = CREATED;

	FragmentManager(FragmentActivity host) {
		this.host = host;
	}

	public Fragment findFragmentById(int id) {
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment f = fragments.get(i);
			if (f.fragmentId == id) {
				return f;
			}
		}
		return null;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	View inflateFragment(View parent, Context context, AttributeSet attrs) {
		String fname = attrs.getAttributeValue(null, "class");
		TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_TAG_ATTRS);
		if (fname == null) {
			fname = a.getString(0);
		}
		int id = a.getResourceId(1, View.NO_ID);
		String tag = a.getString(2);
		a.recycle();
		int containerId = parent != null ? parent.getId() : 0;
		if (containerId == View.NO_ID && id == View.NO_ID && tag == null) {
			throw new IllegalArgumentException(attrs.getPositionDescription()
					+ ": Must specify unique android:id, android:tag, or have a parent with an id for " + fname);
		}
		// A second tag with an id already in use adds another fragment here, unlike the support
		// library, which throws IllegalArgumentException for a duplicate id.
		Fragment fragment;
		try {
			fragment = (Fragment) host.getClassLoader().loadClass(fname).getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to instantiate fragment " + fname
					+ ": make sure class name exists, is public, and has an empty constructor that is public", e);
		}
		fragment.fragmentId = id != View.NO_ID ? id : containerId;
		fragment.hostActivity = host;
		fragment.hostManager = this;
		fragment.fragmentAdded = true;
		fragments.add(fragment);
		moveToState(fragment, Math.max(currentState, CREATED));
		if (fragment.fragmentView == null) {
			throw new IllegalStateException("Fragment " + fname + " did not create a view.");
		}
		if (id != View.NO_ID) {
			fragment.fragmentView.setId(id);
		}
		if (fragment.fragmentView.getTag() == null) {
			fragment.fragmentView.setTag(tag);
		}
		return fragment.fragmentView;
	}

	void dispatchState(int newState) {
		currentState = newState;
		for (int i = 0; i < fragments.size(); i++) {
			moveToState(fragments.get(i), newState);
		}
	}

	private void moveToState(Fragment f, int newState) {
		while (f.lifecycleState < newState) {
			f.lifecycleState++;
			switch (f.lifecycleState) {
			case CREATED:
				f.onAttach(host);
				f.onCreate(null);
				f.fragmentView = f.onCreateView(host.getLayoutInflater(), null, null);
				if (f.fragmentView != null) {
					if (f.fragmentHidden) {
						f.fragmentView.setVisibility(View.GONE);
					}
					f.onViewCreated(f.fragmentView, null);
				}
				break;
			case ACTIVITY_CREATED:
				f.onActivityCreated(null);
				break;
			case STARTED:
				f.onStart();
				break;
			case RESUMED:
				f.onResume();
				break;
			}
		}
		while (f.lifecycleState > newState) {
			f.lifecycleState--;
			switch (f.lifecycleState) {
			case STARTED:
				f.onPause();
				break;
			case ACTIVITY_CREATED:
				f.onStop();
				break;
			case CREATED:
				f.onDestroyView();
				f.fragmentView = null;
				break;
			case INITIALIZING:
				f.onDestroy();
				f.onDetach();
				f.hostActivity = null;
				f.hostManager = null;
				f.fragmentAdded = false;
				break;
			}
		}
	}

	void enqueue(FragmentTransaction transaction) {
		pendingTransactions.add(transaction);
		if (pendingTransactions.size() == 1) {
			mainHandler.removeCallbacks(execCommit);
			mainHandler.post(execCommit);
		}
	}

	void execPendingActions() {
		while (!pendingTransactions.isEmpty()) {
			pendingTransactions.remove(0).execute();
		}
	}

	void setHidden(Fragment f, boolean hide, int anim) {
		if (f.fragmentHidden == hide) {
			return;
		}
		f.fragmentHidden = hide;
		if (f.fragmentView != null) {
			// The view turns GONE at once while its animation starts, unlike the support library,
			// which keeps a hiding view visible until its exit animation ends.
			if (anim != 0) {
				f.fragmentView.startAnimation(AnimationUtils.loadAnimation(host, anim));
			}
			f.fragmentView.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
		f.onHiddenChanged(hide);
	}
}
