@file:JvmName("PeopleSearchKt")

package app.privetor.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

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

/// Собеседники из звонков с пометкой peerDeleted.
private fun deletedPeople(history: List<ServerCall>, userId: String): Set<String> =
    history.filter { it.peerDeleted }.map { it.peer(userId) }.toSet()

/// Недавние собеседники: по одному на человека в порядке истории, без тех,
/// кто попал в `deletedPeople`. Контакт из адресной книги предпочтительнее
/// peerPerson из звонка, если их id совпадают; если нет ни того, ни другого —
/// подставляется заглушка с общим именем.
internal fun recentPeople(
    history: List<ServerCall>,
    userId: String,
    contacts: List<ServerPerson>,
    blocks: List<ServerPerson>,
): List<SearchHit> {
    // A peer marked deleted in any call is dropped from all calls, even calls without the mark.
    val deleted = deletedPeople(history, userId)
    val blocked = blocks.map { it.id }.toSet()
    // distinctBy keeps the first call per peer, so the order of history decides which call stands
    // for each person.
    return history
        .distinctBy { it.peer(userId) }
        .filterNot { it.peer(userId) in deleted }
        .map { call ->
            val id = call.peer(userId)
            // peerPerson is used only if its id equals the peer, so a mismatched peerPerson never
            // supplies another person's name.
            val person = contacts.firstOrNull { it.id == id }
                ?: call.peerPerson?.takeIf { it.id == id }
                ?: ServerPerson(id, "Пользователь Privetor")
            SearchHit(person, call, id in blocked)
        }
}

/// Локальный поиск по тексту: подстрока по имени без учёта регистра, «ё»
/// считается за «е». Если запрос состоит только из цифр и пробелов — ищем
/// его цифры подстрокой в publicId.
fun matchesPerson(person: ServerPerson, query: String): Boolean {
    // Locale.ROOT keeps lowercasing the same on every device locale, and the ё-to-е folding is
    // applied to both the name and the query.
    fun fold(s: String): String = s.lowercase(Locale.ROOT).replace('\u0451', '\u0435')
    val q = query.trim()
    // A blank query matches nobody, not everybody.
    if (q.isEmpty()) return false
    // "12 34" searches publicId for "1234"; any other character, such as the plus in "+7 900",
    // switches to a name search.
    val hasNonDigits = q.any { !it.isDigit() && !it.isWhitespace() }
    return if (hasNonDigits) {
        fold(person.name).contains(fold(q))
    } else {
        val digits = q.filter { it.isDigit() }
        person.publicId.contains(digits)
    }
}

/// Поиск людей: сначала токен контакта из ссылки, затем собственный ID,
/// иначе совпадения среди недавних собеседников и адресной книги.
/// `lookupId` предлагается, только если запрос — номер, которого нет
/// среди найденных локально.
internal fun searchPeople(
    query: String,
    contacts: List<ServerPerson>,
    history: List<ServerCall>,
    blocks: List<ServerPerson>,
    userId: String,
    ownPublicId: String,
    links: String,
): PeopleSearch {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return PeopleSearch()
    val contactToken = contactToken(trimmed, links)
    // A link token wins over everything else, so such a query never reaches the ID check or the
    // local search.
    if (contactToken != null) return PeopleSearch(linkToken = contactToken)
    val queryPublicID = normalizedPublicId(trimmed)
    if (queryPublicID != null && queryPublicID == normalizedPublicId(ownPublicId)) {
        return PeopleSearch(ownId = true)
    }
    val deleted = deletedPeople(history, userId)
    val blocked = blocks.map { it.id }.toSet()
    val recent = recentPeople(history, userId, contacts, blocks)
        .filter { matchesPerson(it.person, trimmed) }
    val recentIDs = recent.map { it.person.id }.toSet()
    // Contacts already listed as recent are skipped so nobody appears twice, and deleted peers
    // stay hidden even when they are in the address book.
    val found = contacts
        .filter { it.id !in recentIDs && it.id !in deleted && matchesPerson(it, trimmed) }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
        .map { SearchHit(person = it, blocked = it.id in blocked) }
    // The server lookup is offered only when no local hit has the same normalized ID.
    val alreadyFound = (recent + found).any {
        normalizedPublicId(it.person.publicId) == queryPublicID
    }
    val publicID = queryPublicID?.takeIf { !alreadyFound }
    return PeopleSearch(recent = recent, contacts = found, lookupId = publicID)
}

/// Избранные контакты по алфавиту (без заблокированных и удалённых) и
/// недавние собеседники, не входящие в избранное и не заблокированные, —
/// не больше `recentLimit`.
internal fun quickPeople(
    contacts: List<ServerPerson>,
    history: List<ServerCall>,
    blocks: List<ServerPerson>,
    userId: String,
    recentLimit: Int = 8,
): QuickPeople {
    val deleted = deletedPeople(history, userId)
    val blocked = blocks.map { it.id }.toSet()
    val favorites = contacts
        .filter { it.favorite && it.id !in blocked && it.id !in deleted }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
        .map { SearchHit(person = it) }
    val favoriteIDs = favorites.map { it.person.id }.toSet()
    // The limit is applied after the blocked people and favorites are removed, so up to
    // recentLimit extra people remain.
    val recent = recentPeople(history, userId, contacts, blocks)
        .filter { !it.blocked && it.person.id !in favoriteIDs }
        .take(recentLimit)
    return QuickPeople(favorites, recent)
}

/// Пара (избранные, все) контактов по алфавиту без учёта регистра, при
/// равенстве имён — по id. Заблокированные не попадают в избранные.
fun contactGroups(
    contacts: List<ServerPerson>,
    blocks: List<ServerPerson>,
): Pair<List<ServerPerson>, List<ServerPerson>> {
    val blocked = blocks.map { it.id }.toSet()
    val all = contacts
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
    // Blocked contacts leave only the favorites list; all keeps them.
    val favorites = all.filter { it.favorite && it.id !in blocked }
    return favorites to all
}

/// Записи ленты звонков: звонки от новых к старым, соседние звонки с тем же
/// собеседником, тем же днём в `zone` и той же проблемой сливаются в одну
/// запись. Звонок с нераспознанным `createdAt` сортируется как
/// `Instant.EPOCH` и не имеет дня.
fun callEntries(
    history: List<ServerCall>,
    userId: String,
    zone: ZoneId = ZoneId.systemDefault(),
): List<List<ServerCall>> {
    // Unparseable dates give null, so two such calls with the same peer and problem still merge.
    fun entryDay(call: ServerCall): LocalDate? = runCatching {
        Instant.parse(call.createdAt).atZone(zone).toLocalDate()
    }.getOrNull()
    fun instantOrEpoch(c: ServerCall): Instant = runCatching {
        Instant.parse(c.createdAt)
    }.getOrDefault(Instant.EPOCH)
    // The sort is stable, so calls with equal instants, including every EPOCH fallback, keep their
    // history order.
    val sorted = history.sortedWith(compareByDescending { instantOrEpoch(it) })
    val groups = mutableListOf<MutableList<ServerCall>>()
    for (call in sorted) {
        // Only the newest call of the last entry is compared, so a different peer in between
        // starts a new entry.
        val last = groups.lastOrNull()?.last()
        val sameEntry = last != null &&
            last.peer(userId) == call.peer(userId) &&
            entryDay(last) == entryDay(call) &&
            last.problem(userId) == call.problem(userId)
        if (sameEntry) groups.last().add(call) else groups.add(mutableListOf(call))
    }
    return groups
}

/// Контакты без заблокированных, по алфавиту — только когда история звонков
/// пуста; иначе пустой список.
fun callsContacts(
    contacts: List<ServerPerson>,
    history: List<ServerCall>,
    blocks: List<ServerPerson>,
): List<ServerPerson> {
    if (history.isNotEmpty()) return emptyList()
    val blocked = blocks.map { it.id }.toSet()
    return contacts
        .filter { it.id !in blocked }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
}
