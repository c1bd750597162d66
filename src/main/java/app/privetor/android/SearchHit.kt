/*
 * Pairs a found person with an optional last call and a blocked flag.
 */
package app.privetor.android

data class SearchHit(
    val person: ServerPerson,
    val lastCall: ServerCall? = null,
    val blocked: Boolean = false,
)
