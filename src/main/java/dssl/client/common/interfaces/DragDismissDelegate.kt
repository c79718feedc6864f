/*
 * Callbacks for a drag-to-dismiss gesture. onDismissStarted defaults to a no-op, and
 * shouldStartDismiss decides whether dismissing starts.
 */
package dssl.client.common.interfaces

interface DragDismissDelegate {
    fun onDismissCanceled()
    fun onDismissProgress(progress: Float)
    fun onDismissCompleted()
    fun onDismissStarted() {}

    fun shouldStartDismiss(): Boolean
}
