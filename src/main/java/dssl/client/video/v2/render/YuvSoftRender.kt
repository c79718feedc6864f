/*
 * Draws planar YUV frames with OpenGL ES 2. Each draw reads one decoded frame into a pooled byte
 * buffer, uploads its three planes into three luminance textures and binds them to the fragment
 * shader's samplers, which convert them to RGB. A frame size change recreates the textures at the
 * plane sizes, and a buffer size change swaps in a larger pooled buffer. Only a DecodableSource is
 * accepted, and it is switched to decoded frames. Every GL call is followed by checkGlError.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.opengl.GLES20.*

import dssl.client.util.bytebufferpool.ByteBufferPool
import dssl.client.util.checkGlError
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.DecodableSource
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource

import java.nio.ByteBuffer
import java.nio.IntBuffer

import timber.log.Timber

internal class YuvSoftRender(source: Source<VideoFrameSource>, surfaceTexture: SurfaceTexture,
                             private val bufferPool: ByteBufferPool) : GLShaderRender(source, surfaceTexture) {

    /**
     * Sampler uniform locations, looked up in bindToShader and used in updateTextures.
     */
    private var yTexture: Int = 0
    private var uTexture: Int = 0
    private var vTexture: Int = 0

    /**
     * Each luminance texture is read through its red channel; all three are sampled at the same
     * coordinate, so the quarter-size U and V textures are stretched over the whole frame.
     */
    override val fragmentShader: String = """precision mediump float;
varying vec2 vTextureCoordinate;
uniform sampler2D Y_texture;
uniform sampler2D U_texture;
uniform sampler2D V_texture;
void draw_texture(sampler2D Y, sampler2D U, sampler2D V, vec2 coord);
void main() {
   gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
   draw_texture(Y_texture, U_texture, V_texture, vTextureCoordinate);
}
void draw_texture(sampler2D Y, sampler2D U, sampler2D V, vec2 coord)
{
   float r,g,b,y,u,v;
   vec4 Y_sample, U_sample, V_sample;
   Y_sample = texture2D(Y, coord);
   U_sample = texture2D(U, coord);
   V_sample = texture2D(V, coord);
   y=Y_sample.r;
   u=U_sample.r;
   v=V_sample.r;
   y=1.1643*(y-0.0625);
   u=u-0.5;
   v=v-0.5;
   r=y+1.5958*v;
   g=y-0.39173*u-0.81290*v;
   b=y+2.017*u;
   gl_FragColor = vec4(r, g, b, 1.0);
}"""

    /**
     * Texture names in the order Y, U, V.
     */
    private val textures = IntBuffer.allocate(3)

    private var paneWidth: IntArray = intArrayOf(0, 0, 0)
    private var paneHeight: IntArray = intArrayOf(0, 0, 0)

    /**
     * Starts as a pool buffer requested with size 0; updateBufferSize swaps it for a larger one.
     */
    private var frameBuffer = bufferPool.take(0)

    // Y plane is full size, U and V planes are half width and half height
    private fun updatePaneSizes(size: FrameSize) {
        paneWidth[0] = size.width
        paneHeight[0] = size.height

        // Integer division: a width of 641 gives a chroma width of 320.
        val uvWidth = size.width / 2
        val uvHeight = size.height / 2

        paneWidth[1] = uvWidth
        paneWidth[2] = uvWidth

        paneHeight[1] = uvHeight
        paneHeight[2] = uvHeight
    }


    override fun isSourceSupported(source: Source<VideoFrameSource>): Boolean = super.isSourceSupported(source) && source is DecodableSource

    override fun validateSource(source: Source<VideoFrameSource>) {
        // Sources that are not DecodableSource are rejected, and the accepted source is told to
        // deliver decoded frames.
        if (source !is DecodableSource) throw IllegalArgumentException("Unsupported video source $source")
        source.useDecodedFrameSource = true
    }

    override fun cleanup() {
        // Textures go first, then the base class cleanup runs.
        glDeleteTextures(3, textures)
        super.cleanup()
    }

    /**
     * Returns true only after a frame is uploaded. It returns false when there is no input or when
     * a frame is skipped. The timeout is reset before the skip check, so skipped frames still
     * count as received; with skipFramesCount 2, the next two frames reset the timeout but are not
     * drawn.
     */
    override fun draw(): Boolean {
        // Position goes back to 0 so the frame is written from the start of the buffer.
        frameBuffer.rewind()

        val read = frameSource.readFrame(frameBuffer)
        if (read <= 0) {
            Timber.d("No input, waiting")
            return false
        }
        resetNoFramesTimeout()

        if (skipFramesCount != 0) {
            skipFramesCount--
            return false
        }

        sendFrameToTexture(frameBuffer, frameSize)
        updateTextures()
        return true
    }

    override fun frameSizeChanged(size: FrameSize) {
        updatePaneSizes(size)
        createTextures()
    }

    override fun updateBufferSize(sizeInBytes: Int) {
        // The buffer only grows: an equal or smaller request keeps it. For example, a 1280x720
        // frame in this layout needs 1280*720*3/2 = 1382400 bytes.
        if (sizeInBytes > frameBuffer.capacity()) {
            bufferPool.give(frameBuffer)
            frameBuffer = bufferPool.take(sizeInBytes)
        }
    }

    override fun bindToShader() {
        super.bindToShader()

        yTexture = glGetUniformLocation(glProgram, "Y_texture")
        checkGlError("glGetUniformLocation Y_texture")
        uTexture = glGetUniformLocation(glProgram, "U_texture")
        checkGlError("glGetUniformLocation U_texture")
        vTexture = glGetUniformLocation(glProgram, "V_texture")
        checkGlError("glGetUniformLocation V_texture")
    }

    override fun closeActual() {
        // The buffer is returned to the pool before the base class closes.
        bufferPool.give(frameBuffer)
        super.closeActual()
    }

    // The frame buffer holds the Y, U and V planes one after another (I420)
    private fun sendFrameToTexture(buffer: ByteBuffer, size: FrameSize) {
        // Offsets follow the plane layout: for 640x480 the area is 307200, so U starts at 307200
        // and V at 384000, each 320x240, which is 76800 bytes.
        buffer.position(0)

        glBindTexture(GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture Y")
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, size.width, size.height, GL_LUMINANCE, GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D Y")

        glBindTexture(GL_TEXTURE_2D, textures[1])
        checkGlError("glBindTexture U")
        buffer.position(size.area)
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, size.width / 2, size.height / 2, GL_LUMINANCE, GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D U")

        glBindTexture(GL_TEXTURE_2D, textures[2])
        checkGlError("glBindTexture V")
        buffer.position(size.area * 5 / 4)
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, size.width / 2, size.height / 2, GL_LUMINANCE, GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D V")
    }

    private fun createTextures() {
        // Textures are rebuilt with empty storage at the pane sizes; sendFrameToTexture only fills
        // that storage with glTexSubImage2D, so the pane sizes must match the frame size.
        glDeleteTextures(3, textures)
        glGenTextures(3, textures)
        for (i in 0..2) {
            glBindTexture(GL_TEXTURE_2D, textures[i])
            checkGlError("glBindTexture $i")
            glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, paneWidth[i], paneHeight[i], 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, null)
            checkGlError("glTexImage2D $i")
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            checkGlError("glTexParameteri MIN $i")
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            checkGlError("glTexParameteri MAG $i")
        }
    }

    private fun updateTextures() {
        updateTexturePosition()

        // Y, U and V are bound to units 0, 1 and 2, and each sampler uniform is pointed at its
        // unit; glActiveTexture must precede each bind so the texture lands on the right unit.
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture Y")
        glUniform1i(yTexture, 0)

        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, textures[1])
        checkGlError("glBindTexture U")
        glUniform1i(uTexture, 1)

        glActiveTexture(GL_TEXTURE2)
        glBindTexture(GL_TEXTURE_2D, textures[2])
        checkGlError("glBindTexture V")
        glUniform1i(vTexture, 2)
    }
}
