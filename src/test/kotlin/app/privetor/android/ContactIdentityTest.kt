/*
 * Checks the parsers for invitation codes, public IDs, emails and contact tokens against accepted
 * and refused inputs. Links count only on the given links origin or under the app's own scheme,
 * with the expected path and nothing after the value. Each null check passes the input as its
 * message, so a failure names the input that was wrongly accepted.
 */
package app.privetor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The identity rules of jobs 3, 7 and 9: invitation codes and links, public IDs, emails, contact links. */
class ContactIdentityTest {
    private val links = "https://links.test"
    private val token = "0123456789abcdef0123456789abcdef"

    @Test
    fun invitationCodesAndLinks() {
        // Input is trimmed and uppercased: " ab3xyz " gives "AB3XYZ".
        assertEquals("AB3XYZ", registrationInvite(" ab3xyz ", links))
        // I, O, 0 and 1 are never part of a code; the length is exactly six.
        listOf("AB3XY1", "AB3XYO", "AB3XYI", "AB3XY", "AB3XYZA").forEach { assertNull(it, registrationInvite(it, links)) }
        // A lowercase code in an /i/ link is uppercased the same way.
        assertEquals("AB3XYZ", registrationInvite("$links/i/ab3xyz", links))
        assertEquals("AB3XYZ", registrationInvite("privetor://invite/AB3XYZ", links))
        listOf(
            "$links/c/AB3XYZ", // a contact path
            "$links/x/i/AB3XYZ", // the prefix not at the start
            "$links/i/AB3XYZ/", // anything after the code
            "$links/i/AB3XYZ?x=1",
            "$links/i/AB3XYZ#x",
            "https://user@links.test/i/AB3XYZ",
            "https://other.test/i/AB3XYZ",
            "https://links.test:8443/i/AB3XYZ",
            "http://links.test/i/AB3XYZ",
            "privetor://contact/AB3XYZ",
            "privetor://invite:1/AB3XYZ",
            "not a link at all",
        ).forEach { assertNull(it, registrationInvite(it, links)) }
    }

    @Test
    fun publicIdsAndEmails() {
        // Spaces are dropped; nine digits are required and a leading zero is refused, as are 8, 10
        // or non-digit characters.
        assertEquals("123456789", normalizedPublicId(" 123 456 789 "))
        listOf("012345678", "12345678", "1234567890", "12345678a").forEach { assertNull(it, normalizedPublicId(it)) }
        assertEquals("123 456 789", formattedPublicId("123456789"))
        // Only nine digits are grouped in threes; other input comes back unchanged.
        assertEquals("12345", formattedPublicId("12345"))

        // Trimmed and lowercased.
        assertEquals("anna@mail.example", normalizedEmail("  Anna@Mail.Example "))
        // The last input is 250 + 5 = 255 characters long and is refused.
        listOf("anna@mail", "an na@mail.example", "anna@@mail.example", "@mail.example", "a".repeat(250) + "@x.ru")
            .forEach { assertNull(it, normalizedEmail(it)) }
    }

    @Test
    fun contactLinks() {
        // The token is 32 lowercase hex characters; the uppercase form and the 31-character form
        // below are refused.
        assertEquals(token, contactToken("$links/c/$token", links))
        assertEquals(token, contactToken(" privetor://contact/$token ", links))
        listOf(
            "$links/c/${token.uppercase()}",
            "$links/c/${token.dropLast(1)}",
            "$links/c/$token/",
            "$links/x/c/$token",
            "$links/i/$token",
            "$links/c/$token?ref=1",
            "https://other.test/c/$token",
            "http://links.test/c/$token",
            "privetor://contact:1/$token",
            "privetor://invite/$token",
            token,
        ).forEach { assertNull(it, contactToken(it, links)) }
    }
}
