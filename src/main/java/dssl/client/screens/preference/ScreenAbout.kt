package dssl.client.screens.preference

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.screens.NestedScreen

/**
 * The Setup section's about page, with the content of AboutDialog: taps on the logo count towards
 * unlocking the debug options.
 */
class ScreenAbout : NestedScreen() {

    /**
     * Reuses AboutDialog's layout, so the logo id is the same in both.
     */
    init {
        setSectionId(R.layout.about_dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.trassir_logo).setOnClickListener {
            // Each tap only adds to MainActivity's counter; MainActivity decides when the options
            // unlock.
            MainActivity.increaseDebugSecretCounter()
        }
    }

    override fun getScreenTitle(): String = getString(R.string.title_section_about)
}
