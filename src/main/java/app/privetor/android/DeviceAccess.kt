package app.privetor.android

/** A device the call needs and this app may not use: the screen asks for its permission. */
enum class DeviceAccess { MICROPHONE, CAMERA }
