package dssl.client.util.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * [AppGlideModule] implementation for disabling manifest parsing
 */
@GlideModule
class TrassirGlideModule : AppGlideModule() {
    /**
     * Manifest-declared Glide modules are not read; only this annotated module applies.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
