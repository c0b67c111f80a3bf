package com.ralnovel.launcher.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host side: an embedded tab activity's parent is its TabActivity, and its finish() finishes the parent, as on a device. */
@Implements(Activity.class)
public class RealActivityShadow extends ShadowActivity {
    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity p = super.getParent();
        // Falls back to the framework's own mParent field, read by reflection, when Robolectric's
        // shadow has no parent recorded.
        return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected void finish() {
        // An embedded activity only finishes its parent; only a top-level activity goes through
        // Robolectric's finish.
        Activity p = getParent();
        if (p != null) {
            p.finish();
        } else {
            super.finish();
        }
    }
}
