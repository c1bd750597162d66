package app.privetor.android

/** Search results for one query. */
internal data class PeopleSearch(
    val linkToken: String? = null,
    val ownId: Boolean = false,
    val recent: List<SearchHit> = emptyList(),
    val contacts: List<SearchHit> = emptyList(),
    val lookupId: String? = null
) {
    /**
     * Empty only when every field is at its default; an empty-string token still counts.
     */
    fun isEmpty() = linkToken == null && !ownId && recent.isEmpty() && contacts.isEmpty() && lookupId == null
}
