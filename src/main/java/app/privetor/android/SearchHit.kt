package app.privetor.android

internal data class SearchHit(
    val person: ServerPerson,
    val lastCall: ServerCall? = null,
    val blocked: Boolean = false,
)
