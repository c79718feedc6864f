/*
 * Shows a splash layout while the settings cache loads on the IO dispatcher, and meanwhile fades
 * in a logo loaded with Glide, then forwards the launch intent to MainActivity. Each stage is
 * wrapped as a cancellable suspend function. The job started in onStart is therefore cancelled
 * cleanly in onStop, and the whole MainScope is cancelled in onDestroy. MainActivity starts only
 * after the fade-in, a minimum delay and the cache load have all completed.
 */
package dssl.client.screens

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import dagger.android.support.DaggerAppCompatActivity
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.listeners.SimpleAnimatorListener
import dssl.client.extensions.cancelAnimation
import dssl.client.extensions.glide
import dssl.client.network.Connection
import dssl.client.restful.Settings
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class SplashScreenActivity: DaggerAppCompatActivity(), CoroutineScope by MainScope() {
    @Inject internal lateinit var connection: Connection
    @Inject internal lateinit var settings: Settings

    /**
     * Set in onStart and cancelled in onStop, so the splash sequence starts over each time the
     * activity becomes visible again.
     */
    private var startActivityJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Skips waiting for the splash sequence when the settings are already loaded.
        if (settings.isLoaded) {
            goToMainActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        startActivityJob = startActivityWithSettings()
    }

    override fun onStop() {
        startActivityJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    /**
     * Runs on the main dispatcher of MainScope; the cache load is a child job, so cancelling the
     * returned job also cancels it.
     */
    private fun startActivityWithSettings() = launch {
        val loadSettingsJob = launch(Dispatchers.IO) { loadCache(settings) }

        // Load the logo
        val view = findViewById<ImageView>(R.id.image_splash)
        loadImage(view, R.drawable.logo_white)

        // Shorten the fade-in by the part of the logo that is already visible
        val percentageCompleted = view.alpha
        // The alpha kept from an interrupted earlier run shortens the fade, e.g. alpha 0.4 gives
        // 350 * 0.6 = 210 ms.
        val animationDuration    = LOGO_FADE_IN_ANIMATION_DURATION * (1.0f - percentageCompleted)
        animateFadeIn(view, animationDuration.toLong())

        // Wait at least AFTER_ANIMATION_MIN_DELAY_DURATION ms, then for the cache, then go to the main activity
        delay(AFTER_ANIMATION_MIN_DELAY_DURATION)
        loadSettingsJob.join()
        goToMainActivity()
    }

    companion object {
        private const val LOGO_FADE_IN_ANIMATION_DURATION = 350L

        // Keeps the next activity from starting right after the logo appears
        private const val AFTER_ANIMATION_MIN_DELAY_DURATION = 400L

        /**
         * Turns the callback-based cache load into a suspend call; the Runnable resumes the
         * coroutine once loading is done.
         */
        private suspend fun loadCache(settings: Settings) = suspendCancellableCoroutine<Unit> {
            settings.loadCache(Runnable { it.resume(Unit) })
        }

        private suspend fun loadImage(view: ImageView, resId: Int) = suspendCancellableCoroutine<Unit> {
            val listener = object: RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // Resuming with an exception fails the launched job, so goToMainActivity is
                    // not reached after a failed logo load; returning false leaves Glide's own
                    // failure handling in place.
                    it.resumeWithException(IllegalStateException("Failed to load image", e))
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    it.resume(Unit)
                    return false
                }
            }

            // Bypasses Glide's memory cache, so the resource is decoded again on every run.
            val target = view.glide.load(resId).listener(listener).skipMemoryCache(true).into(view)

            // Clears the Glide request if the splash job is cancelled while the logo is still
            // loading.
            it.invokeOnCancellation {
                view.glide.clear(target)
            }
        }

        private suspend fun animateFadeIn(view: View, animationDuration: Long) = suspendCancellableCoroutine<Unit> {
            val listener = object: SimpleAnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    it.resume(Unit)
                }
            }

            view.animate().alpha(1.0f).setDuration(animationDuration).setListener(listener).start()

            it.invokeOnCancellation {
                view.cancelAnimation()
            }
        }
    }

    fun goToMainActivity() {
        // Copies the incoming intent so its action, data and extras reach MainActivity; only the
        // target class changes.
        val intentCopy = Intent(intent)
        intentCopy.setClass(this, MainActivity::class.java)
        startActivity(intentCopy)
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        // Finishing removes the splash screen from the back stack.
        this.finish()
    }
}
