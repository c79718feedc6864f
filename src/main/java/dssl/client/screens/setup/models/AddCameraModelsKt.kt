package dssl.client.screens.setup.models

/**
 * The entered login and password go into the request parameters alongside the camera's IP.
 */
fun FoundCamera.toAddRequest(
    login: String,
    password: String
) = AddCameraRequest(
    guid = id,
    name = defaultName,
    coordinates = coordinates,
    timezone = timezone,
    channelCount = channelCount,
    manufacturer = vendor,
    model = model,
    parameters = CameraParameters(
        username = login,
        password = password,
        ip = ip
    )
)
