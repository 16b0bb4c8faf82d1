package app.pivo.android.ndisdk

/** NSD registration of the NDI service failed, or its audio could not start. */
class NSDRegistrationFailedException(message: String) : RuntimeException(message)

/** NSD could not unregister the NDI service. */
class NSDUnregistrationFailedException(message: String) : RuntimeException(message)
