package com.ralnovel.launcher.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Host side: lets the framework's real TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
