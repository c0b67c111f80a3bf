package com.ralnovel.launcher.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Host side: the real TabActivity, whose getTabHost() is the layout's TabHost. */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealActivityGroupShadow {
}
