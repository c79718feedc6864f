/*
 * Renders MJPEG video through the GL shader base class by decoding each compressed frame on the
 * CPU and copying its pixels into a single texture. frameSizeChanged must run before draw, because
 * draw only overwrites texture storage that frameSizeChanged allocates. updateBufferSize sizes the
 * heap buffer that readFrame fills, and bindToShader looks up the sampler uniform that draw then
 * points at texture unit 0. Each draw pulls one frame, and drops it when there is none, when it is
 * being skipped, when it fails to decode or when its size disagrees with the texture.
 */
package dssl.client.video.v2.render

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.opengl.GLES20.*
import android.opengl.GLUtils

import dssl.client.util.checkGlError
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource

import java.nio.ByteBuffer
import java.nio.IntBuffer

import timber.log.Timber

/**
 * Draws an MJPEG source: each JPEG frame is decoded to a bitmap and uploaded to one RGBA texture.
 */
internal class JpegSoftRender(source: Source<VideoFrameSource>, surfaceTexture: SurfaceTexture) :
        GLShaderRender(source, surfaceTexture) {

    /**
     * Copies the sampled texel straight to the output, so the texture has to hold ready RGBA
     * pixels.
     */
    override val fragmentShader: String = """precision mediump float;
varying vec2 vTextureCoordinate;
uniform sampler2D RGB_texture;
void main() {
   gl_FragColor = texture2D(RGB_texture, vTextureCoordinate);
}"""

    private var rgbTexture: Int = 0

    private val textures = IntBuffer.allocate(1)

    /**
     * A heap buffer, so the decoder reads the JPEG bytes from its array. It only grows.
     */
    private var frameBuffer: ByteBuffer = ByteBuffer.allocate(0)

    private val decodeOptions = BitmapFactory.Options()

    /**
     * Narrower than the base check: the source must also declare the MJPEG MIME type.
     */
    override fun isSourceSupported(source: Source<VideoFrameSource>): Boolean =
            super.isSourceSupported(source) && source.format.getString(MediaFormat.KEY_MIME) == MediaPlayer.Config.MIME_TYPE_MJPEG

    override fun validateSource(source: Source<VideoFrameSource>) {
        val mime = source.format.getString(MediaFormat.KEY_MIME)
        if (mime != MediaPlayer.Config.MIME_TYPE_MJPEG) throw IllegalArgumentException("Unsupported video source $source ($mime)")
    }

    override fun cleanup() {
        glDeleteTextures(1, textures)
        super.cleanup()
    }

    override fun draw(): Boolean {
        // clear resets position and limit so readFrame can fill the whole capacity again; the
        // bytes left from the previous frame are not zeroed.
        frameBuffer.clear()

        val read = frameSource.readFrame(frameBuffer)
        if (read <= 0) {
            Timber.d("No input, waiting")
            return false
        }
        // A frame arrived, so the timeout is reset even if the frame is then skipped or fails to
        // decode.
        resetNoFramesTimeout()

        // Skipped frames are still read off the source, one per call, until the count reaches
        // zero.
        if (skipFramesCount != 0) {
            skipFramesCount--
            return false
        }

        // Decodes from the backing array and only its first read bytes, so stale bytes past the
        // frame are ignored.
        val bitmap = BitmapFactory.decodeByteArray(frameBuffer.array(), 0, read, decodeOptions)
        if (bitmap == null) {
            Timber.w("Undecodable JPEG frame of $read bytes")
            return false
        }
        try {
            // The texture was made for the frame size that the frame info gave.
            if (bitmap.width != frameSize.width || bitmap.height != frameSize.height) {
                Timber.w("JPEG of ${bitmap.width}x${bitmap.height} in a $frameSize frame, skipped")
                return false
            }
            glBindTexture(GL_TEXTURE_2D, textures[0])
            checkGlError("glBindTexture RGB")
            // Writes into the storage that frameSizeChanged allocated, without reallocating it;
            // the finally block recycles the bitmap on every path, including the size mismatch.
            GLUtils.texSubImage2D(GL_TEXTURE_2D, 0, 0, 0, bitmap)
            checkGlError("texSubImage2D RGB")
        } finally {
            bitmap.recycle()
        }

        updateTexturePosition()

        // The sampler uniform is given unit 0, which matches the texture bound to that unit here.
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture RGB")
        glUniform1i(rgbTexture, 0)
        return true
    }

    override fun frameSizeChanged(size: FrameSize) {
        // Replaces the texture with one of the new size, allocated with no data so that each frame
        // only updates it; GL ignores a delete of the initial name 0.
        glDeleteTextures(1, textures)
        glGenTextures(1, textures)
        glBindTexture(GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture")
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, size.width, size.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        checkGlError("glTexImage2D")
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        // Frame sizes are rarely powers of two, which GLES 2 draws only with edge clamping.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        checkGlError("glTexParameteri")
    }

    override fun updateBufferSize(sizeInBytes: Int) {
        // Grows only: a request of 30000 bytes after one of 50000 keeps the 50000-byte buffer.
        if (sizeInBytes > frameBuffer.capacity()) {
            frameBuffer = ByteBuffer.allocate(sizeInBytes)
        }
    }

    override fun bindToShader() {
        super.bindToShader()

        // Looked up after the base binding, on glProgram; draw assigns this location on every
        // frame.
        rgbTexture = glGetUniformLocation(glProgram, "RGB_texture")
        checkGlError("glGetUniformLocation RGB_texture")
    }
}
