/*
 * Adds a glide property to contexts, activities, fragments and views. Each read calls
 * GlideApp.with again, so the result is not cached here.
 */
package dssl.client.extensions

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import dssl.client.util.glide.GlideApp
import dssl.client.util.glide.GlideRequests

val Context.glide: GlideRequests
    get() = GlideApp.with(this)

val FragmentActivity.glide: GlideRequests
    get() = GlideApp.with(this)

val Fragment.glide: GlideRequests
    get() = GlideApp.with(this)

val View.glide: GlideRequests
    get() = GlideApp.with(this)
