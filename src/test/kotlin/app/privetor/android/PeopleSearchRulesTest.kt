package app.privetor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the people lists and the search: recentPeople, quickPeople, searchPeople. */
class PeopleSearchRulesTest {
    private val links = "https://ringapp.example"
    private val ann = ServerPerson("a", "Анна", "234567891", favorite = true)
    private val alyona = ServerPerson("b", "Алёна", "345678912", favorite = true)
    private val boris = ServerPerson("c", "Борис", "456789123", favorite = true)
    private val ghost = ServerPerson("d", "Призрак", "678912345", favorite = true)
    private val contacts = listOf(boris, ghost, ann, alyona)
    private val blocks = listOf(ServerPerson("e", "Евгений"), ann)

    private fun call(id: String, caller: String, callee: String, peer: ServerPerson?) =
        ServerCall(id, caller, callee, "audio", "ended", 1, "completed", "2026-01-0${id.last()}T10:00:00Z", null, "2026-01-0${id.last()}T10:01:00Z", peerPerson = peer)

    private val history = listOf(
        call("c1", "me", "c", ServerPerson("c", "Борис из звонка")),
        call("c2", "e", "me", ServerPerson("e", "Евгений", "567891234")),
        call("c3", "me", "c", null),
        call("c4", "f", "me", ServerPerson("x", "Чужое имя")),
        // A deleted account: a blank name and no public ID.
        call("c5", "me", "d", ServerPerson("d", "", "")),
        call("c6", "d", "me", null),
    )

    private fun search(query: String) = searchPeople(query, contacts, history, blocks, "me", "123456789", links)

    @Test
    fun recentPeopleAreOnePerPeerInHistoryOrderWithoutDeletedOnes() {
        val recent = recentPeople(history, "me", contacts, blocks)
        assertEquals(
            listOf(Triple("c", "Борис", false), Triple("e", "Евгений", true), Triple("f", "Пользователь Privetor", false)),
            recent.map { Triple(it.person.id, it.person.name, it.blocked) },
        )
        assertEquals("c1", recent.first().lastCall?.id)
    }

    @Test
    fun quickPeopleAreUnblockedFavouritesThenOtherRecentUpToTheLimit() {
        val quick = quickPeople(contacts, history, blocks, "me", recentLimit = 1)
        assertEquals(listOf("b", "c"), quick.favorites.map { it.person.id })
        // The limit counts only what is left after favourites and blocked people are taken out.
        assertEquals(listOf("f"), quick.recent.map { it.person.id })
        assertTrue(quickPeople(emptyList(), emptyList(), emptyList(), "me").isEmpty)
    }

    @Test
    fun searchTakesLinksThenOwnIdThenLocalMatchesThenALookup() {
        assertTrue(search("   ").isEmpty())
        val token = "0123456789abcdef".repeat(2)
        assertEquals(PeopleSearch(linkToken = token), search(" $links/c/$token "))
        assertEquals(PeopleSearch(linkToken = token), search("privetor://contact/$token"))
        assertEquals(PeopleSearch(ownId = true), search("123 456 789"))

        // Names: any case, ё as е; a recent peer is listed once, among the recent.
        assertEquals(listOf("b"), search("АЛЕНА").contacts.map { it.person.id })
        search("бор").let { assertEquals(listOf("c"), it.recent.map { hit -> hit.person.id }); assertTrue(it.contacts.isEmpty()) }
        // A deleted peer stays hidden even in the address book.
        assertTrue(search("призрак").isEmpty())
        // Digits search the public IDs, spaces ignored; blocked people are marked.
        search("2345 678").contacts.single().let { assertEquals("a" to true, it.person.id to it.blocked) }
        assertTrue(search("+7 456").isEmpty())

        // A full ID: found locally, or offered to the server lookup.
        search("234567891").let { assertEquals(null, it.lookupId); assertEquals(listOf("a"), it.contacts.map { hit -> hit.person.id }) }
        assertEquals(PeopleSearch(lookupId = "987654321"), search("987 654 321"))
    }
}
