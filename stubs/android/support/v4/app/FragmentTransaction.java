// Stand-in for android.support.v4.app.FragmentTransaction (not served at the version the app calls): records hide/show operations and hands them to its FragmentManager on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {

	private final FragmentManager manager;
	private final ArrayList<Fragment> opFragments = new ArrayList<Fragment>();
	private final ArrayList<Boolean> opHides = new ArrayList<Boolean>();
	private final ArrayList<Integer> opAnims = new ArrayList<Integer>();
	private int enterAnim;
	private int exitAnim;
	private boolean committed;

	FragmentTransaction(FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction setCustomAnimations(int enter, int exit) {
		enterAnim = enter;
		exitAnim = exit;
		return this;
	}

	public FragmentTransaction hide(Fragment fragment) {
		addOp(fragment, true, exitAnim);
		return this;
	}

	public FragmentTransaction show(Fragment fragment) {
		addOp(fragment, false, enterAnim);
		return this;
	}

	/**
	 * There is no check for saved state, unlike the support library, which throws
	 * IllegalStateException when commit comes after onSaveInstanceState.
	 */
	public int commit() {
		if (committed) {
			throw new IllegalStateException("commit already called");
		}
		committed = true;
		manager.enqueue(this);
		return -1;
	}

	private void addOp(Fragment fragment, boolean hide, int anim) {
		opFragments.add(fragment);
		opHides.add(hide);
		opAnims.add(anim);
	}

	void execute() {
		for (int i = 0; i < opFragments.size(); i++) {
			manager.setHidden(opFragments.get(i), opHides.get(i), opAnims.get(i));
		}
	}
}
