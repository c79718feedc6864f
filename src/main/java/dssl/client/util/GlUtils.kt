/*
 * Helpers for OpenGL ES 2.0 setup. createProgram compiles the vertex and fragment shaders through
 * loadShader and then links them. A failure in either step is logged and turns into a returned 0,
 * while checkGlError throws. chooseEglConfig picks the first EGL config that matches an attribute
 * list.
 */
package dssl.client.util

import android.opengl.GLES20
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import timber.log.Timber

fun checkGlError(op: String) {
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) {
        Timber.tag("OpenGL").e("$op: glError $error")
        throw RuntimeException("$op: glError $error")
    }
}

fun loadShader(shaderType: Int, source: String): Int {
    val shader = GLES20.glCreateShader(shaderType)
    // A zero handle means glCreateShader failed, and it is returned as is.
    if (shader != 0) {
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        // On a failed compile the info log is read before the shader is deleted, since deleting it
        // discards the log.
        if (compiled[0] == 0) {
            Timber.tag("OpenGL").e("Could not compile shader $shaderType: %s", GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
    }
    return shader
}

fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    if (vertexShader == 0) return 0
    val pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    if (pixelShader == 0) return 0
    val program = GLES20.glCreateProgram()
    if (program != 0) {
        GLES20.glAttachShader(program, vertexShader)
        checkGlError("glAttachShader")
        GLES20.glAttachShader(program, pixelShader)
        checkGlError("glAttachShader")
        GLES20.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        // On a failed link the program is deleted and 0 is returned, the same failure signal
        // loadShader uses.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Timber.tag("OpenGL").e("Could not link program: %s", GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
    }
    return program
}

fun chooseEglConfig(egl: EGL10, eglDisplay: EGLDisplay, config: IntArray): EGLConfig {
    val numConfigs = intArrayOf(0)
    val configs = arrayOfNulls<EGLConfig>(1)
    egl.eglChooseConfig(eglDisplay, config, configs, 1, numConfigs)
    // Asks for at most one config; !! throws if nothing matched.
    return configs[0]!!
}
