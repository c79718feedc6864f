/*
 * Drag-to-dismiss participant with a view that moves, views that stay, and progress updates.
 */
package dssl.client.common.interfaces

import android.view.View

interface DragDismissChild {
    val draggableView: View
    val staticViewGroup: List<View>
    fun onDismissProgressChanged(progress: Float)
}
