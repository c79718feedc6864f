/*
 * Maps a found camera plus user credentials into an add request, using its id as guid, its default
 * name, and placing IP and credentials in settings.
 */
package dssl.client.screens.setup.models

fun FoundCamera.toAddRequest(
    login: String,
    password: String
) = AddCameraRequest(
    guid = id,
    name = defaultName,
    coordinates = coordinates,
    timezone = timezone,
    channelCount = channelCount,
    vendor = vendor,
    model = model,
    settings = CameraParameters(
        login = login,
        password = password,
        ipAddress = ip
    )
)
