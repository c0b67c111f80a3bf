package com.ralnovel.launcher.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host side: no SDK sandbox activities here (Robolectric's ActivityThread has no system context to ask). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false,
        minSdk = 34)
public class NoSdkSandboxActivityShadow {
    /**
     * Every intent is treated as an ordinary activity intent; minSdk limits the shadow to API 34
     * and up.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
