package app.privetor.android

/// Избранные и недавние собеседники для быстрого выбора.
data class QuickPeople(
    val favorites: List<SearchHit>,
    val recent: List<SearchHit>,
) {
    /**
     * True only when both lists are empty.
     */
    val isEmpty: Boolean get() = favorites.isEmpty() && recent.isEmpty()
}
