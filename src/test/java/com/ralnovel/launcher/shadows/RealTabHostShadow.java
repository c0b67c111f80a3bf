package com.ralnovel.launcher.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host side: lets the framework's real TabHost run (Robolectric's default shadow fakes it). */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
