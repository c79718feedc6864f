/*
 * Renders video frames into a SurfaceTexture through an EGL window surface and an OpenGL ES 2
 * program that draws one full-screen textured quad. setup builds the display, context, surface and
 * program and looks up the vertex attributes. startActual then loops, fetching frame info, letting
 * subclasses resize buffers and prepare textures in draw, drawing the quad and swapping buffers.
 * cleanup tears this down in reverse order. Subclasses supply the fragment shader and three hooks,
 * and volatile fields let updateSize hand a new viewport to the render loop.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.opengl.EGL14.EGL_ALPHA_SIZE
import android.opengl.EGL14.EGL_BLUE_SIZE
import android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION
import android.opengl.EGL14.EGL_DEPTH_SIZE
import android.opengl.EGL14.EGL_GREEN_SIZE
import android.opengl.EGL14.EGL_NONE
import android.opengl.EGL14.EGL_OPENGL_ES2_BIT
import android.opengl.EGL14.EGL_RED_SIZE
import android.opengl.EGL14.EGL_RENDERABLE_TYPE
import android.opengl.EGL14.EGL_STENCIL_SIZE
import android.opengl.GLES20
import dssl.client.util.checkGlError
import dssl.client.util.chooseEglConfig
import dssl.client.util.createProgram
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import timber.log.Timber

abstract class GLShaderRender(
    source: Source<out VideoFrameSource>,
    surfaceTexture: SurfaceTexture
) : AbstractVideoRender(surfaceTexture) {

    companion object {
        const val VERTICES_DATA_POS_SIZE = 3
        const val VERTICES_DATA_UV_SIZE = 2

        const val FLOAT_SIZE_BYTES = 4
        /**
         * Each vertex is five floats, so the stride is (3 + 2) * 4 = 20 bytes.
         */
        const val VERTICES_DATA_STRIDE_BYTES = (VERTICES_DATA_POS_SIZE + VERTICES_DATA_UV_SIZE) * FLOAT_SIZE_BYTES
        const val VERTICES_DATA_POS_OFFSET = 0
        /**
         * Counted in floats, not bytes, because it is passed to FloatBuffer.position; 3 skips x, y
         * and z.
         */
        const val VERTICES_DATA_UV_OFFSET = VERTICES_DATA_POS_SIZE

        // Triangle strip quad, each vertex is x, y, z, u, v
        protected val VERTICES = floatArrayOf(
            -1f, -1f, 0f, 0f, 1f,
            -1f, 1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 1f,
            1f, 1f, 0f, 1f, 0f)

        /**
         * ES2-renderable RGBA config with 8 bits per channel, no depth or stencil, terminated by
         * EGL_NONE.
         */
        private val GL_CONFIG = intArrayOf(
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_RED_SIZE, 8,
            EGL_GREEN_SIZE, 8,
            EGL_BLUE_SIZE, 8,
            EGL_ALPHA_SIZE, 8,
            EGL_DEPTH_SIZE, 0,
            EGL_STENCIL_SIZE, 0,
            EGL_NONE)
        /**
         * Requests a version 2 context to match the ES2 config and the GLES20 calls.
         */
        private val GL_CONTEXT_ATTRIBUTES = intArrayOf(
            EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL_NONE
        )
    }

    override val type: Render.Type
        get() = Render.Type.Software

    /**
     * Final because init calls it, so only this base implementation runs before subclass fields
     * are initialized.
     */
    final override fun setSource(source: Source<out VideoFrameSource>) {
        super.setSource(source)
    }

    private val vertexShader =
        "attribute vec4 aPosition;\n" +
                "attribute vec2 aTextureCoordinate;\n" +
                "varying vec2 vTextureCoordinate;\n" +
                "void main() {\n" +
                "   gl_Position = aPosition;\n" +
                "   vTextureCoordinate = aTextureCoordinate;\n" +
                "}"

    abstract val fragmentShader: String

    /**
     * A direct buffer in native order is needed for client-side vertex arrays: 20 floats take 80
     * bytes, and flip leaves position 0 and limit 20.
     */
    private val vertices =
        ByteBuffer.allocateDirect(VERTICES.size * 4).run {
            order(ByteOrder.nativeOrder())

            asFloatBuffer().apply {
                put(VERTICES)
                flip()
            }
        }

    init {
        setSource(source)
    }

    /**
     * The lateinit EGL fields are assigned only in setup, so touching them earlier throws.
     */
    private lateinit var egl: EGL10

    private lateinit var eglDisplay: EGLDisplay

    private lateinit var eglContext: EGLContext

    private lateinit var eglSurface: EGLSurface

    /**
     * Stays 0 until setup; it is protected so subclasses can look up their own uniforms.
     */
    protected var glProgram = 0

    private var texturePosition = 0

    private var textureHandle = 0

    /**
     * Written by updateSize and read by the render loop.
     */
    @Volatile private var surfaceWidth = 0
    @Volatile private var surfaceHeight = 0
    @Volatile private var updateViewport = false

    override fun startActual() {
        while (!stop) {
            if (pause) {
                continue
            }

            // A null means no frame is ready; it only ends the loop once the no-frames timeout is
            // reached and continueOnTimeout is false.
            val frameInfo = frameSource.getFrameInfo()
            if (frameInfo == null) {
                if (isNoFramesTimeout) {
                    delegate?.onNoFramesTimeout()

                    if (configuration.continueOnTimeout)
                        continue
                    else
                        break
                }
                continue
            }

            delegate?.onFrameReceived()

            // Makes the context current on this thread before any GL call in this pass.
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            GLES20.glUseProgram(glProgram)

            val frameSize = frameInfo.size
            // A frame such as 0x720 has area 0 and is dropped before the subclass hooks see it.
            if (frameSize.area == 0) {
                Timber.w("Zero frame size, ignoring")
                continue
            }

            // The delegate hears of the new size before the subclass reallocates for it.
            if (sizeUpdated(frameSize)) {
                delegate?.onFrameSizeChanged(frameSize)
                frameSizeChanged(frameSize)
            }

            // On OutOfMemoryError the loop waits 200 ms and retries with a fresh frame.
            try {
                updateBufferSize(frameInfo.sizeInBytes)
            } catch (e: OutOfMemoryError) {
                Timber.e(e, "Low memory, waiting a bit for next try")
                Thread.sleep(200)
                continue
            }

            // False from draw means there is nothing to present this pass.
            if (!draw()) {
                continue
            }

            // Checked again after draw, so a frame is not presented once pause or stop was set
            // meanwhile.
            if (pause) {
                continue
            }

            if (stop) {
                break
            }

            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Timber.e("Not complete framebuffer status = $status")
                continue
            }

            // Four strip vertices form two triangles covering clip space from -1 to 1.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            checkGlError("glDrawArrays")

            egl.eglSwapBuffers(eglDisplay, eglSurface)
            checkGlError("eglSwapBuffers")

            delegate?.onFrameDecoded()

            // A pending viewport change is applied after the swap, so it takes effect from the
            // next frame.
            if (updateViewport) {
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
                updateViewport = false
            }
        }
    }

    /**
     * The order matters: the program can only be built once a context is current on a surface.
     */
    override fun setup() {
        super.setup()

        egl = EGLContext.getEGL() as EGL10

        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        egl.eglInitialize(eglDisplay, intArrayOf(0, 0))

        val eglConfig = chooseEglConfig(egl, eglDisplay, GL_CONFIG)

        eglContext = egl.eglCreateContext(
            eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, GL_CONTEXT_ATTRIBUTES
        )
        checkGlError("Create context")

        eglSurface = egl.eglCreateWindowSurface(
            eglDisplay, eglConfig, surfaceTexture, null
        )
        checkGlError("Create window surface")

        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

        glProgram = createProgram(vertexShader, fragmentShader)
        checkGlError("createProgram")

        bindToShader()
    }

    /**
     * The program is deleted while the context is still current, before it is unbound.
     */
    override fun cleanup() {
        GLES20.glDeleteProgram(glProgram)

        egl.eglMakeCurrent(
            eglDisplay,
            EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT
        )
        egl.eglDestroySurface(eglDisplay, eglSurface)
        egl.eglDestroyContext(eglDisplay, eglContext)
        egl.eglTerminate(eglDisplay)

        super.cleanup()
    }

    /**
     * Only records the size; the render thread applies it and clears the flag.
     */
    @Synchronized
    override fun updateSize(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height

        updateViewport = true
    }

    /**
     * Subclasses overriding this must call super, since the attribute locations are private here.
     */
    protected open fun bindToShader() {
        texturePosition = GLES20.glGetAttribLocation(glProgram, "aPosition")
        checkGlError("glGetAttribLocation aPosition")

        textureHandle = GLES20.glGetAttribLocation(glProgram, "aTextureCoordinate")
        checkGlError("glGetAttribLocation aTextureCoordinate")
    }

    /**
     * position() moves the shared buffer and returns it, so offset 0 feeds xyz and offset 3 feeds
     * uv, both with the 20-byte stride.
     */
    protected fun updateTexturePosition() {
        GLES20.glVertexAttribPointer(
            texturePosition,
            VERTICES_DATA_POS_SIZE,
            GLES20.GL_FLOAT,
            false,
            VERTICES_DATA_STRIDE_BYTES,
            vertices.position(VERTICES_DATA_POS_OFFSET)
        )
        checkGlError("glVertexAttribPointer positionHandle")

        GLES20.glVertexAttribPointer(
            textureHandle,
            VERTICES_DATA_UV_SIZE,
            GLES20.GL_FLOAT,
            false,
            VERTICES_DATA_STRIDE_BYTES,
            vertices.position(VERTICES_DATA_UV_OFFSET)
        )
        checkGlError("glVertexAttribPointer textureCoordinates")

        GLES20.glEnableVertexAttribArray(texturePosition)
        checkGlError("glEnableVertexAttribArray positionHandle")

        GLES20.glEnableVertexAttribArray(textureHandle)
        checkGlError("glEnableVertexAttribArray textureCoordinates")
    }

    /**
     * Return false to skip drawing and swapping for this frame.
     */
    protected abstract fun draw(): Boolean

    /**
     * Called only when the frame size changes, before updateBufferSize for that frame.
     */
    protected abstract fun frameSizeChanged(size: FrameSize)

    /**
     * Called every frame with the frame's byte size; an OutOfMemoryError thrown here is caught by
     * the render loop.
     */
    protected abstract fun updateBufferSize(sizeInBytes: Int)
}
