/*
 * Source-only IntDef that limits annotated ints to the NavigationBar constants, so lint flags any
 * other value.
 */
package dssl.client.annotations

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(NavigationBar.FULL, NavigationBar.TRANSPARENT)
annotation class NavigationBarStyle
