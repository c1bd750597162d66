package app.privetor.android

/** State of an id lookup. */
enum class IdLookup { LOOKING, FOUND, NOT_FOUND, OFFLINE, RATE_LIMITED, FAILED }
