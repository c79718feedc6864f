/*
 * Lets the user drag a child view vertically to dismiss it. The container intercepts a mostly
 * vertical drag once the delegate allows it, moves the child's draggable view with the finger, and
 * reports a progress fraction to both the delegate and the child. onInterceptTouchEvent decides
 * whether to intercept and primes the gesture detector with the down event. onTouchEvent then
 * feeds PanListener, which accumulates totalDistance and totalProgress. On release,
 * endDismissInteraction picks the complete or cancel animation by comparing progress to
 * DISMISS_THRESHOLD, and startCompleteAnimation runs it as an Observable of progress values,
 * resetting the totals when it completes.
 */
package dssl.client.widgets

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.extensions.getLocationInWindow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber

class DragDismissContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        /**
         * Duration in milliseconds of both default release animations.
         */
        const val ANIMATION_TIME = 200L
        /**
         * Compared against totalProgress on release; only a value strictly above it completes the
         * dismiss.
         */
        const val DISMISS_THRESHOLD = 0.06
        const val SCROLL_DIRECTION_UP = 0
        const val SCROLL_DIRECTION_DOWN = 1

        /**
         * Moves the view from its current position fully outside animatedContainer: above its top
         * for an upward drag, below its bottom for a downward one. For example, a 1000 px
         * container with the view 100 px below its top and direction down gives a translation of
         * 900. Each frame emits the absolute y divided by the parent height, and the stream
         * completes when the animator ends; disposing the subscription cancels the animator.
         */
        private val defaultCompleteAnimation = { animatedView: View, animatedContainer: ViewGroup, initialProgress: Float, direction: Int ->
            // Vertical position of the view inside the window
            fun View.getGlobalY() = getLocationInWindow().y

            Observable.create<Float> { emitter ->
                val target = if (direction == SCROLL_DIRECTION_UP) -animatedView.height.toFloat() else animatedContainer.height.toFloat()
                // Offset of the view from the container's top in window coordinates, so the target
                // still holds when the container is not the view's direct parent.
                val dist = animatedView.getGlobalY() - animatedContainer.getGlobalY()
                val translation = target - dist
                val originalTranslationY = animatedView.y
                val anim = ValueAnimator.ofFloat(0f, translation).apply {
                    duration = ANIMATION_TIME
                    addUpdateListener {
                        val progress = it.animatedValue as Float
                        val translationFromOriginalPos = originalTranslationY + progress
                        val dragProgress = Math.abs(translationFromOriginalPos) / (animatedView.parent as ViewGroup).height
                        emitter.onNext(dragProgress)
                        animatedView.y = translationFromOriginalPos
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            emitter.onComplete()
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }
                    })
                }
                emitter.setCancellable {
                    anim.cancel()
                }
                anim.start()
            }
        }

        /**
         * Animates the view back to the vertical centre of its parent. For example, a 1000 px
         * parent, a 600 px view and a current y of 300 give a translation of 200 - 300 = -100.
         * Progress is emitted the same way as in the complete animation.
         */
        private val defaultCancelAnimation = { animatedView: View, _: ViewGroup, initialProgress: Float, _: Int ->
            Observable.create<Float> { emitter ->
                val originalTranslationY = animatedView.y
                val anim = ValueAnimator.ofFloat(0f, ((animatedView.parent as ViewGroup).height.toFloat() - animatedView.height) / 2 - animatedView.y).apply {
                    duration = ANIMATION_TIME
                    addUpdateListener {
                        val translationFromOriginalPos = originalTranslationY + it.animatedValue as Float
                        val dragProgress = Math.abs(translationFromOriginalPos) / (animatedView.parent as ViewGroup).height
                        animatedView.y = translationFromOriginalPos
                        emitter.onNext(dragProgress)
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            emitter.onComplete()
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }
                    })
                }
                emitter.setCancellable {
                    anim.cancel()
                }
                anim.start()
            }
        }
    }

    var dragDismissDelegate: DragDismissDelegate? = null
    var dragDismissChild: DragDismissChild? = null
    /**
     * Both animations can be replaced, but a replacement must complete, because the totals are
     * reset and the delegate notified only on completion.
     */
    var completeAnimation = defaultCompleteAnimation
    var cancelAnimation = defaultCancelAnimation

    /**
     * Reference frame for the complete animation's off-screen target.
     */
    var animatedContainer: ViewGroup = this

    private var isScrolling = false
    private var startTouchX = 0f
    private var startTouchY = 0f
    /**
     * Stays set for the rest of the gesture once a second pointer appears; while it is set,
     * onTouchEvent stops feeding the gesture detector.
     */
    private var isMultitouch = false
    private var panGestureDetector: GestureDetector
    private val touchSlop: Int

    internal var totalDistance = 0f
    internal var totalProgress = 0f
    private val direction: Int
        get() = if (totalDistance <= 0) SCROLL_DIRECTION_DOWN else SCROLL_DIRECTION_UP

    /**
     * The release animation currently running, disposed before another one starts.
     */
    private var animationDisposable: Disposable? = null
    /**
     * Set when horizontal movement passes the slop first; interception is then refused until the
     * gesture ends with up or cancel.
     */
    private var isUnableToScroll: Boolean = false

    init {
        panGestureDetector = GestureDetector(context, PanListener())
        val configuration = ViewConfiguration.get(context)
        // Distance in pixels a finger must move before the drag direction is decided.
        touchSlop = configuration.scaledPagingTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dragDismissChild == null) {
            return false
        }
        isMultitouch = isMultitouch || ev.pointerCount > 1

        fun shouldIntercept(): Boolean {
            val dragDismissDelegate = dragDismissDelegate
            if (dragDismissDelegate != null && dragDismissDelegate.shouldStartDismiss()) {
                // Events with several pointers are considered only when a drag is already under
                // way.
                if (isScrolling || ev.pointerCount == 1) {
                    val action = ev.actionMasked

                    when (action) {
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            isScrolling = false
                            isMultitouch = false
                            isUnableToScroll = false
                        }

                        MotionEvent.ACTION_DOWN -> {
                        }

                        else -> {
                            // Once dragging, keep intercepting without re-evaluating the movement.
                            if (isScrolling) {
                                return true
                            } else if (isUnableToScroll) {
                                return false
                            }
                        }
                    }

                    when (action) {
                        MotionEvent.ACTION_DOWN -> {
                            startTouchX = ev.x
                            startTouchY = ev.y
                            // Feeding the down event here lets PanListener.onDown record the
                            // starting y; later moves reach the detector only through onTouchEvent
                            // after interception.
                            panGestureDetector.onTouchEvent(MotionEvent.obtain(ev))
                            isScrolling = false
                            isUnableToScroll = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = Math.abs(ev.x - startTouchX).toInt()
                            val dy = Math.abs(ev.y - startTouchY).toInt()

                            // Vertical wins only when dy exceeds the slop and is more than twice
                            // dx. For example, dy 40 with dx 15 starts a drag when the slop is
                            // below 40, while dy 40 with dx 25 does not.
                            if (dy > touchSlop && dy * .5f > dx) {
                                isScrolling = true
                                dragDismissDelegate?.onDismissStarted()
                            } else if (dx > touchSlop) {
                                isUnableToScroll = true
                            }
                        }
                    }
                    return isScrolling
                }
            }
            return false
        }

        return shouldIntercept()
    }


    /**
     * Consumes every event while a child is set. An up after a single-pointer drag chooses between
     * complete and cancel, and a cancel during a drag always animates back. The flags are reset on
     * every up or cancel so the next gesture starts fresh.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dragDismissChild == null)
            return false
        if (!isMultitouch) {
            panGestureDetector.onTouchEvent(event)
        }

        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (event.actionMasked == MotionEvent.ACTION_CANCEL && isScrolling) {
                startCompleteAnimation(cancelAnimation) {
                    dragDismissDelegate?.onDismissCanceled()
                }
            } else if (isScrolling && event.pointerCount == 1) {
                endDismissInteraction()
            }
            isScrolling = false
            isMultitouch = false
            isUnableToScroll = false
        }
        return true
    }

    private fun endDismissInteraction() {
        // With a 1000 px container and a 600 px view the drag divisor is 800, so a 48 px drag
        // gives exactly 0.06 and cancels, while 49 px completes.
        if (totalProgress > DISMISS_THRESHOLD) {
            startCompleteAnimation(completeAnimation) {
                dragDismissDelegate?.onDismissCompleted()
            }
        } else {
            startCompleteAnimation(cancelAnimation) {
                dragDismissDelegate?.onDismissCanceled()
            }
        }
    }

    private fun startCompleteAnimation(animationProgress: (view: View, animatedView: ViewGroup, progress: Float, direction: Int) -> Observable<Float>, completeAction: () -> Unit) {
        // For the default animations, disposing cancels the running animator through its
        // cancellable, so a new release animation does not compete with the old one.
        animationDisposable?.dispose()
        // With no child set, nothing runs and the field becomes null. Errors are only logged,
        // which leaves the totals unchanged.
        animationDisposable = dragDismissChild?.let { child ->
            animationProgress(child.draggableView, animatedContainer, totalProgress, direction)
                    .subscribeBy(
                            onError = Timber::e,
                            onComplete = {
                                totalDistance = 0f
                                totalProgress = 0f
                                completeAction()
                            },
                            onNext = {
                                dragDismissDelegate?.onDismissProgress(it)
                                child.onDismissProgressChanged(it)
                            })
        }
    }

    /**
     * Applies one drag step: reports progress to the delegate and the child, and places the
     * draggable view at the new y.
     */
    private fun doTransform(child: DragDismissChild, progress: Float, newTransY: Float) {
        val dragDismissDelegate = dragDismissDelegate
        dragDismissDelegate?.onDismissProgress(progress)
        child.apply {
            draggableView.y = newTransY
            onDismissProgressChanged(progress)
        }
    }

    private inner class PanListener : GestureDetector.SimpleOnGestureListener() {
        private var originalY: Float = 0.toFloat()

        override fun onDown(e: MotionEvent): Boolean {
            // Captured once per gesture, so each scroll places the view relative to this value
            // rather than stepping from its last position.
            originalY = checkNotNull(dragDismissChild).draggableView.y
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            isScrolling = true
            // distanceY is the previous y minus the current y, so the sum equals start y minus
            // current y. For example, a 50 px downward drag gives -50 and places the view at
            // originalY + 50.
            totalDistance += distanceY
            val dragDismissChild = checkNotNull(dragDismissChild)
            // The divisor is the mean of the container and view heights, computed with integer
            // division, and the result is not clamped, so a long drag can exceed 1.
            totalProgress = Math.abs(totalDistance) / ((height + dragDismissChild.draggableView.height) / 2)

            doTransform(dragDismissChild, totalProgress, originalY - totalDistance)
            return true
        }
    }

}
