/*
 * Loads the camera model list from the bundled camera_models.json asset the first time
 * cameraModels is read, then reuses it for case-insensitive lookups of whether a named model is a
 * hotspot.
 */
package dssl.client.screens.setup.hotspot

import android.content.Context
import dssl.client.extensions.readText
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.list

@Singleton
class CameraModelController @Inject constructor(context: Context) {

	private companion object {
		const val CAMERA_MODELS_JSON_FILENAME = "camera_models.json"

		fun getCameraModelsFromJson(context: Context): List<CameraModel> {
			// If readText returns null, the list is empty rather than null.
			return context.assets.readText(CAMERA_MODELS_JSON_FILENAME)
				?.let { json -> Json.parse(CameraModel.serializer().list, json) }
				.orEmpty()
		}
	}

	val cameraModels: List<CameraModel> by lazy {
		getCameraModelsFromJson(context)
	}

	/**
	 * An unknown name and a model whose isHotspot is false both give false, and with duplicate
	 * names the first entry in the list decides.
	 */
	fun isHotspotByModelName(modelName: String): Boolean =
		cameraModels.firstOrNull {
			it.name.equals(modelName, true)
		}?.isHotspot == true
}
