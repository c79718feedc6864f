/*
 * Hosts one TextureView inside a FrameLayout, sizes it to a requested aspect ratio, mirrors or
 * rotates its image through the texture transform, and lets a ZoomEngine pinch and pan it. The
 * constructor reads the ZoomEngine styled attributes, builds the engine with this layout as
 * container and listener, and then adds the texture view, so zoomEngine exists before anything
 * uses it. After a bounds change, onLayout asks for a second pass, and that pass posts
 * updateTextureSize, which resizes the texture, passes its size to the engine and resets zoom. The
 * engine reports each new matrix through onUpdate. That matrix is either copied onto the child's
 * scale and translation or applied to the canvas in drawChild, depending on mHasClickableChildren.
 */
package dssl.client.widgets

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomEngine
import dssl.client.R
import kotlin.math.abs

class AspectTransformTextureLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), ZoomApi, ZoomEngine.Listener {

    /**
     * Scale factors of -1 mirror the texture about its center in updateTextureTransform.
     */
    enum class FlipMode(val scaleX: Float = 1f, val scaleY: Float = 1f) {
        NONE, VERTICAL(scaleY = -1f), HORIZONTAL(scaleX = -1f)
    }

    /**
     * isOrthogonal marks the quarter turns, which swap the content's width and height, so the
     * texture size must be recomputed when it changes.
     */
    enum class RotateMode(val degrees: Float = 0f, val isOrthogonal: Boolean = false) {
        NONE,
        ROTATE_90(degrees = 90f, isOrthogonal = true),
        ROTATE_180(degrees = 180f, isOrthogonal = false),
        ROTATE_270(degrees = 270f, isOrthogonal = true)
    }

    lateinit var textureView: TextureView
        private set

    /**
     * Content width over height. Any value not above zero leaves the texture filling the whole
     * layout.
     */
    var aspectRatio: Float = -1f
        set(value) {
            if (value != field) {
                field = value
                updateTextureSize()
            }
        }

    var flipMode: FlipMode = FlipMode.NONE
        set(value) {
            if (value != flipMode) {
                field = value
                updateTextureTransform()
            }
        }

    var rotateMode: RotateMode = RotateMode.NONE
        set(value) {
            if (value != field) {
                // Only a switch between a quarter turn and a half turn or none changes the
                // texture's box. updateTextureSize resets the texture's layout params, which
                // requests a layout, and that layout's onLayout then reapplies the transform.
                val change = (value.isOrthogonal != field.isOrthogonal)
                field = value
                if (change) {
                    updateTextureSize()
                } else {
                    updateTextureTransform()
                }
            }
        }

    private var mHasClickableChildren: Boolean = false

    /**
     * Last matrix received from the engine, read by updateTransform and by drawChild.
     */
    private val mMatrix = Matrix()

    /**
     * Set by onLayout when the bounds changed, and read by the next onSizeChanged and onLayout.
     */
    private var waitUpdateTextureSize = false

    private val mMatrixValues = FloatArray(9)

    /**
     * Content rectangle in texture pixels, from the origin to the texture's width and height. It
     * is the engine's content size and the base of the scrollbar ranges.
     */
    private val mChildRect = RectF()

    lateinit var zoomEngine: ZoomEngine
        private set

    /**
     * initLayout must run before initTexture, since it assigns zoomEngine, which both the ZoomApi
     * setters and initTexture call.
     */
    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.ZoomEngine, defStyleAttr, 0).apply {
            initLayout(this)
            recycle()
        }

        setWillNotDraw(false)

        // 创建Texture
        initTexture(context)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // The constructor already adds the texture view, so any later addView throws.
        if (childCount != 0) {
            throw RuntimeException(javaClass.simpleName + " accepts only a single child.")
        }
        super.addView(child, index, params)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The engine always gets the new view size. It reads the flag left by the previous
        // onLayout, so the zoom only resets after a pending resize.
        zoomEngine.setViewSize(w, h)
        if (waitUpdateTextureSize) {
            zoomEngine.zoomTo(zoomEngine.minZoom, false)
        }
    }

    /**
     * A bounds change is handled over two passes. This pass posts a fresh layout and sets the
     * flag; the next, unchanged pass sees the flag, posts updateTextureSize and clears it. Plain
     * passes only reapply the texture transform, for example after updateTextureSize changed the
     * texture's layout params.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            post { requestLayout() }
        } else {
            if (waitUpdateTextureSize) {
                post { updateTextureSize() }
            } else {
                updateTextureTransform()
            }
        }
        // Must come after the checks above, which read the value left by the previous pass.
        waitUpdateTextureSize = changed
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The engine sees each event first. The FrameLayout's own handling is consulted only when
        // children are clickable.
        return zoomEngine.onInterceptTouchEvent(ev) || (mHasClickableChildren && super.onInterceptTouchEvent(ev))
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return zoomEngine.onTouchEvent(ev) || (mHasClickableChildren && super.onTouchEvent(ev))
    }

    /**
     * Reads each attribute with a default, then applies it through this class's ZoomApi setters,
     * which forward to the engine.
     */
    private fun initLayout(a: TypedArray) {
        val overScrollHorizontal = a.getBoolean(R.styleable.ZoomEngine_overScrollHorizontal, true)
        val overScrollVertical = a.getBoolean(R.styleable.ZoomEngine_overScrollVertical, true)
        val horizontalPanEnabled = a.getBoolean(R.styleable.ZoomEngine_horizontalPanEnabled, true)
        val verticalPanEnabled = a.getBoolean(R.styleable.ZoomEngine_verticalPanEnabled, true)
        val overPinchable = a.getBoolean(R.styleable.ZoomEngine_overPinchable, true)
        val zoomEnabled = a.getBoolean(R.styleable.ZoomEngine_zoomEnabled, true)
        val doubleTapEnabled = a.getBoolean(R.styleable.ZoomEngine_doubleTapZoomEnabled, true)
        val hasClickableChildren = a.getBoolean(R.styleable.ZoomEngine_hasClickableChildren, true)
        val minZoom = a.getFloat(R.styleable.ZoomEngine_minZoom, 1f)
        val maxZoom = a.getFloat(R.styleable.ZoomEngine_maxZoom, 5f)
        val minZoomType = a.getInteger(R.styleable.ZoomEngine_minZoomType, 0)
        val maxZoomType = a.getInteger(R.styleable.ZoomEngine_maxZoomType, 0)
        val alignment = a.getInteger(R.styleable.ZoomEngine_transformation, 0)
        val gravity = a.getInt(R.styleable.ZoomEngine_transformationGravity, Gravity.CENTER)

        zoomEngine = ZoomEngine(context, this, this)
                .also { it.setTransformation(alignment, gravity) }

        this.setOverScrollHorizontal(overScrollHorizontal)
        this.setOverScrollVertical(overScrollVertical)
        this.setHorizontalPanEnabled(horizontalPanEnabled)
        this.setVerticalPanEnabled(verticalPanEnabled)
        this.setOverPinchable(overPinchable)
        this.setZoomEnabled(zoomEnabled)
        this.setDoubleTapZoomEnabled(doubleTapEnabled)
        // The defaults 1 and 5 pass these checks. Only values of -1 or below leave the engine's
        // own limits in place.
        if (minZoom > -1) {
            this.setMinZoom(minZoom, minZoomType)
        }
        if (maxZoom > -1) {
            this.setMaxZoom(maxZoom, maxZoomType)
        }
        // In the constructor, width and height are still 0, so this call only stores the flag.
        this.setHasClickableChildren(hasClickableChildren)
    }

    private fun initTexture(context: Context) {
        textureView = TextureView(context).also {
            it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
        }
        addView(textureView)
        // Sizes reach the engine from this layout instead: the view size in onSizeChanged and the
        // content size in updateTextureSize.
        zoomEngine.setUseCustomGlobalLayoutListener(true)
    }

    /**
     * Fits the largest box of the wanted ratio inside the layout. With a 1000x500 layout and
     * aspectRatio 1.778, delta is 1.778/2 - 1 = -0.11, so width becomes 888 and height stays 500.
     * Under ROTATE_90 the ratio is 0.5625 and width becomes 281. With aspectRatio 4, delta is 1,
     * so height becomes 1000/4 = 250.
     */
    private fun updateTextureSize() {
        var ratio = aspectRatio
        if (ratio > 0 && rotateMode.isOrthogonal) {
            ratio = 1/ratio
        }
        var width = width
        var height = height

        val delta = ratio.div(width.toFloat().div(height.toFloat())) - 1
        // Differences under one percent keep the full layout size.
        if (ratio > 0 && abs(delta) >= 0.01) {
            if (delta > 0) { // 调整高度
                height = (width/ratio).toInt()
            } else { // 调整宽度
                width = (height * ratio).toInt()
            }
        }

        textureView.layoutParams = textureView.layoutParams.also {
            it.width = width
            it.height = height
        }

        // 缩放引擎
        mChildRect[0f, 0f, width.toFloat()] = height.toFloat()
        zoomEngine.setContentSize(mChildRect)
        // Resets zoom without animation, since the content size has just changed.
        zoomEngine.zoomTo(zoomEngine.minZoom, false)
    }

    /**
     * Builds a fresh matrix each time, with every step pivoting on the texture center. It mirrors
     * first; for quarter turns it then stretches x by the ratio and y by its inverse; finally it
     * rotates by the negated angle. For a 281x500 texture at ratio 1.778, the stretch gives a
     * 500x281 image, which the 90 degree turn brings back into the 281x500 box.
     */
    private fun updateTextureTransform() {
        val matrix = Matrix()
        val cx = textureView.width/2.0f
        val cy = textureView.height/2.0f
        matrix.setScale(flipMode.scaleX, flipMode.scaleY, cx, cy)
        if (rotateMode.isOrthogonal) {
            var ratio = aspectRatio
            if (!(ratio > 0)) { // aspectRatio无效时，使用窗口比例
                ratio = cy/cx
            }
            matrix.postScale(ratio, 1/ratio, cx, cy)
        }
        matrix.postRotate(-(rotateMode.degrees), cx, cy)
        textureView.setTransform(matrix)
        textureView.invalidate()
    }

    /**
     * With clickable children, only the scale and translation entries are copied onto the child,
     * pivoted at its top-left corner, so its touch areas follow the zoom. Otherwise the layout
     * just redraws, and drawChild applies the whole matrix.
     */
    private fun updateTransform() {
        if (mHasClickableChildren) {
            if (childCount > 0) {
                val childView = getChildAt(0)
                mMatrix.getValues(mMatrixValues)
                childView.pivotX = 0f
                childView.pivotY = 0f
                childView.scaleX = mMatrixValues[Matrix.MSCALE_X]
                childView.scaleY = mMatrixValues[Matrix.MSCALE_Y]
                childView.translationX = mMatrixValues[Matrix.MTRANS_X]
                childView.translationY = mMatrixValues[Matrix.MTRANS_Y]
            }
        } else {
            invalidate()
        }
    }

    /**
     * Copies the engine's matrix, then calls awakenScrollBars, which shows scrollbars sized by the
     * compute overrides below.
     */
    override fun onUpdate(helper: ZoomEngine, matrix: Matrix) {
        mMatrix.set(matrix)
        updateTransform()
        awakenScrollBars()
    }

    override fun onIdle(engine: ZoomEngine) {
    }

    /**
     * Scroll values scale pan and content size by realZoom. For example, content 888 wide at
     * realZoom 2 with panX -100 gives an offset of 200 and a range of 1776.
     */
    override fun computeHorizontalScrollOffset(): Int {
        return (-1 * zoomEngine.panX * zoomEngine.realZoom).toInt()
    }

    override fun computeHorizontalScrollRange(): Int {
        return (mChildRect.width() * zoomEngine.realZoom).toInt()
    }

    override fun computeVerticalScrollOffset(): Int {
        return (-1 * zoomEngine.panY * zoomEngine.realZoom).toInt()
    }

    override fun computeVerticalScrollRange(): Int {
        return (mChildRect.height() * zoomEngine.realZoom).toInt()
    }

    /**
     * setMatrix replaces the canvas matrix with the engine's, and the save and restore keep that
     * matrix from reaching any later drawing.
     */
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        return if (!mHasClickableChildren) {
            val saveClip = canvas.save()
            canvas.setMatrix(mMatrix)
            val result = super.drawChild(canvas, child, drawingTime)
            canvas.restoreToCount(saveClip)
            result
        } else {
            super.drawChild(canvas, child, drawingTime)
        }
    }

    /**
     * This and the ZoomApi members below forward to zoomEngine unchanged.
     */
    override fun getMaxZoom(): Float {
        return zoomEngine.maxZoom
    }

    override fun getMinZoom(): Float {
        return zoomEngine.minZoom
    }

    override fun setOverScrollHorizontal(overScroll: Boolean) {
        zoomEngine.setOverScrollHorizontal(overScroll)
    }

    override fun setOverScrollVertical(overScroll: Boolean) {
        zoomEngine.setOverScrollVertical(overScroll)
    }

    override fun setHorizontalPanEnabled(enabled: Boolean) {
        zoomEngine.setHorizontalPanEnabled(enabled)
    }

    override fun setVerticalPanEnabled(enabled: Boolean) {
        zoomEngine.setVerticalPanEnabled(enabled)
    }

    override fun setOverPinchable(overPinchable: Boolean) {
        zoomEngine.setOverPinchable(overPinchable)
    }

    override fun setZoomEnabled(enabled: Boolean) {
        zoomEngine.setZoomEnabled(enabled)
    }

    override fun setDoubleTapZoomEnabled(enabled: Boolean) {
        zoomEngine.setDoubleTapZoomEnabled(enabled)
    }

    override fun setTransformation(transformation: Int, gravity: Int) {
        zoomEngine.setTransformation(transformation, gravity)
    }

    override fun moveTo(zoom: Float, x: Float, y: Float, animate: Boolean) {
        zoomEngine.moveTo(zoom, x, y, animate)
    }

    override fun panTo(x: Float, y: Float, animate: Boolean) {
        zoomEngine.panTo(x, y, animate)
    }

    override fun panBy(dx: Float, dy: Float, animate: Boolean) {
        zoomEngine.panBy(dx, dy, animate)
    }

    override fun zoomTo(zoom: Float, animate: Boolean) {
        zoomEngine.zoomTo(zoom, animate)
    }

    override fun zoomBy(zoomFactor: Float, animate: Boolean) {
        zoomEngine.zoomBy(zoomFactor, animate)
    }

    override fun zoomIn() {
        zoomEngine.zoomIn()
    }

    override fun zoomOut() {
        zoomEngine.zoomOut()
    }

    override fun realZoomTo(realZoom: Float, animate: Boolean) {
        zoomEngine.realZoomTo(realZoom, animate)
    }

    override fun setMaxZoom(maxZoom: Float, type: Int) {
        zoomEngine.setMaxZoom(maxZoom, type)
    }

    override fun isZoomedOut(): Boolean {
        return zoomEngine.isZoomedOut
    }

    override fun setMinZoom(minZoom: Float, type: Int) {
        zoomEngine.setMinZoom(minZoom, type)
    }

    override fun getZoom(): Float {
        return zoomEngine.zoom
    }

    override fun getRealZoom(): Float {
        return zoomEngine.realZoom
    }

    override fun getPanX(): Float {
        return zoomEngine.panX
    }

    override fun getPanY(): Float {
        return zoomEngine.panY
    }

    private fun setHasClickableChildren(hasClickableChildren: Boolean) {
        // When switching off, the child's zoom translation is cleared and its scale is set from
        // flipMode, so the canvas matrix in drawChild is not applied on top of old view
        // properties.
        if (mHasClickableChildren && !hasClickableChildren && childCount > 0) {
            val childView = getChildAt(0)
            childView.scaleX  = flipMode.scaleX  // 使用flipMode
            childView.scaleY = flipMode.scaleY
            childView.translationX = 0f
            childView.translationY = 0f
        }
        mHasClickableChildren = hasClickableChildren
        // Before the layout has a size, nothing is drawn. After it has one, switching on pushes
        // the stored matrix to the child through onUpdate.
        if (width > 0 && height > 0) {
            if (mHasClickableChildren) {
                onUpdate(zoomEngine, mMatrix)
            } else {
                invalidate()
            }
        }
    }
}
