/*
 * Dagger application base that installs MultiDex right after the base context is attached, before
 * onCreate runs.
 */
package dssl.client

import android.content.Context
import androidx.multidex.MultiDex
import dagger.android.support.DaggerApplication

abstract class DaggerMultiDexApplication : DaggerApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
