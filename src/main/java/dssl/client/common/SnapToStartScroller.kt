/*
 * Smoothly scrolls a RecyclerView so the target item aligns with the top edge.
 */
package dssl.client.common

import android.content.Context

import androidx.recyclerview.widget.LinearSmoothScroller

class SnapToStartScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference() = SNAP_TO_START
}
