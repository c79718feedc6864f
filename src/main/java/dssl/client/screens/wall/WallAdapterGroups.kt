/*
 * Produces display titles for wall groups, localizing the two predefined ones.
 */
@file:JvmName("WallAdapterKt")

package dssl.client.screens.wall

import android.content.res.Resources

import dssl.client.R

/**
 * Any group not equal to these two constants falls back to its own name.
 */
fun WallAdapter.Group.toLocalizedString(resources: Resources) = when(this) {
    WallAdapter.GROUP_PREDEFINED_CLOUD -> resources.getString(R.string.title_section_cloud)
    WallAdapter.GROUP_PREDEFINED_FAVORITES -> resources.getString(R.string.group_favourites)
    else -> this.name
}
