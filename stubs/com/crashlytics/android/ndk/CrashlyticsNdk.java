// Stand-in for the Crashlytics NDK kit (com.crashlytics.sdk.android:crashlytics-ndk), which no
// registry serves here. There is no native crash reporting.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
