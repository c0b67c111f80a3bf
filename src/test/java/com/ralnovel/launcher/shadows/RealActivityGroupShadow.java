package com.ralnovel.launcher.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/** Host side: the real ActivityGroup (its children are started by the framework's LocalActivityManager). */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends RealActivityShadow {
}
