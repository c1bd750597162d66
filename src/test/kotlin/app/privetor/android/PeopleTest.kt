/*
 * Drives the people screens end to end against the stub server. Each test first signs up a helper
 * account through the same view model with other, which signs it out again, and then signs up or
 * back in as the acting user. Every step is checked in three places: what the screen shows, view
 * model fields such as idLookup, contacts and blocks, and the server's own lists read directly
 * through items. Swapping app.api for offline puts the server out of reach, and restoring the
 * saved client brings it back.
 */
package app.privetor.android

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 7, 8 and 9: finding people, managing contacts, sharing and adding contacts, driven from the screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    /** Another account, signed up and signed out again through the same app. */
    private class Account(val email: String, val id: String, val publicId: String, val shareToken: String)

    /**
     * Copies the email, user ID, public ID and share token out of the view model before logout. It
     * then waits until sign-out has finished and nothing is busy, so the next signUp starts from
     * the signed-out screen.
     */
    private fun other(app: ConnectedViewModel, name: String): Account {
        val email = signUp(app, name)
        val account = Account(email, app.userId!!, app.publicId, app.shareToken)
        app.logout()
        waitUntil("signed out") { !app.signedIn && !app.busy }
        // signUp waits for a challenge to appear; sign-out leaves an empty one.
        app.challenge = null
        return account
    }


    /**
     * Opens the search screen only when 'Назад' is not already visible, so repeated calls in one
     * test type into the same open search field.
     */
    private fun search(query: String) {
        if (!showing("Назад")) {
            tap("Имя или ID")
            waitUntil("the search screen") { showing("Назад") }
        }
        type(0, query)
    }

    /**
     * Reads path from the server through the app's own client and returns the items array as JSON
     * objects, or an empty list when the array is empty. runBlocking keeps the check synchronous
     * on the test thread.
     */
    private fun items(app: ConnectedViewModel, path: String): List<JSONObject> = runBlocking {
        app.api.request(path).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    /** The API of [app]'s account, pointed at a port where no server listens. */
    private fun offline(app: ConnectedViewModel): PrivetorApi =
        offlineApi(JSONObject().put("refreshToken", "unspent").put("userId", app.userId).put("sessionId", "unseen"))

    /** A capsule with [text] appears and is still there a second later, within its shown time. */
    private fun held(text: String) {
        // Idling the main looper for one second advances Robolectric's clock, so a capsule that
        // vanishes too early fails the second showing check.
        waitUntil("'$text' shown") { showing(text) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("'$text' still shown", showing(text))
    }

    @Test
    fun findsPeopleByNameAndId() {
        val app = vm(launch())
        val boris = other(app, "Boris")
        signUp(app, "Anna")
        app.saveContact(ServerPerson(boris.id, "Boris", boris.publicId), "Боря")
        waitUntil("Boris saved") { app.contacts.any { it.id == boris.id } }

        search("бор")
        waitUntil("the contact by name") { showing("Контакты") && showing("Боря") }
        // chunked(3) spaces the ID out, so 456789123 becomes '456 789 123', and the match must
        // ignore the spaces.
        search(boris.publicId.chunked(3).joinToString(" "))
        waitUntil("the contact by ID") { showing("Контакты") && showing("Боря") }
        // Boris is a contact, so his ID is found among the contacts, with no server lookup.
        assertEquals(null, app.idLookup)
        app.removeContact(ServerPerson(boris.id, "Боря", boris.publicId))
        // Waiting for !busy as well as the empty list makes sure the removal has settled before
        // the next search runs.
        waitUntil("Boris removed") { app.contacts.isEmpty() && !app.busy }
        // With Boris no longer a contact, the same ID must go to the server. The wait needs both
        // FOUND and his server name 'Boris', because the local name 'Боря' is gone.
        waitUntil("Boris found on the server") { app.idLookup?.second == IdLookup.FOUND && showing("Boris") }
        assertEquals(boris.id, app.idFound?.id)
        assertTrue(showing("ID ${formattedPublicId(boris.publicId)}"))
        screenshot("people-search")

        // Takes the first number from 900000001 upward that is neither Boris's nor the acting
        // account's public ID. If Boris held 900000001, the next candidate is 900000002. The
        // lookup is expected to come back NOT_FOUND.
        val unknown = generateSequence(900_000_001L) { it + 1 }.map { it.toString() }.first { it != boris.publicId && it != app.publicId }
        search(unknown)
        waitUntil("nobody with that ID") { showing("Пользователь не найден") }
        // idLookup pairs the queried ID with its result, so both halves are checked.
        assertEquals(unknown to IdLookup.NOT_FOUND, app.idLookup)

        search(app.publicId)
        waitUntil("own ID") { showing("Это ваш ID") }
        search("https://ringapp.example/c/${boris.shareToken}")
        waitUntil("a contact link") { showing("Ссылка на контакт") }

        // The server out of reach: the lookup says so and offers a retry.
        app.api = offline(app)
        // The client stays offline to the end of this test, so nothing restores it.
        search(boris.publicId)
        waitUntil("offline lookup") { showing("Нет связи с сервером") && showing("Повторить") }
        assertEquals(IdLookup.OFFLINE, app.idLookup?.second)
    }

    @Test
    fun managesContactFromItsCard() {
        val app = vm(launch())
        val boris = other(app, "Boris")
        signUp(app, "Anna")
        // Boris is not a contact, so his ID goes through the server lookup, and tapping the found
        // row opens his card.
        search(boris.publicId)
        waitUntil("Boris found") { showing("Boris") && app.idLookup?.second == IdLookup.FOUND }
        tap("Boris")
        waitUntil("his card") { showing("Нет в ваших контактах") }
        tap("Добавить в контакты")
        waitUntil("the name editor") { showing("Это имя видите только вы.") }
        typeLast("Боря")
        // lastWindow = true taps 'Сохранить' in the last window, the name editor, and not anything
        // beneath it.
        tap("Сохранить", lastWindow = true)
        waitUntil("saved") { app.contacts.any { it.name == "Боря" } && !showing("Это имя видите только вы.") }
        // The server must hold exactly Boris under the local name, which shows the name was sent
        // and not only kept in the view model.
        assertEquals(listOf(boris.id to "Боря"), items(app, "/v1/contacts").map { it.getString("id") to it.getString("name") })
        assertTrue(showing("Удалить из контактов") && !showing("Нет в ваших контактах"))
        screenshot("contact-sheet")

        tap("В избранное")
        waitUntil("favourite") { app.contacts.single().favorite }
        assertTrue(items(app, "/v1/contacts").single().getBoolean("favorite"))
        // Out of reach, the failure shows in the card's own capsule.
        val live = app.api
        app.api = offline(app)
        tap("Убрать из избранного")
        held("Нет связи с сервером")
        // Restores the live client before blocking; without it every later step would hit the dead
        // port.
        app.api = live

        tap("Заблокировать")
        waitUntil("block confirmation") { showing("Этот человек не сможет вам звонить") }
        // The first 'Заблокировать' only opens the confirmation; this second tap in the last
        // window confirms it.
        tap("Заблокировать", lastWindow = true)
        waitUntil("blocked") { app.blocks.any { it.id == boris.id } }
        held("Пользователь заблокирован")
        assertEquals(listOf(boris.id), items(app, "/v1/blocks").map { it.getString("id") })
        waitUntil("card shows it") { showing("Разблокировать") }
        tap("Разблокировать")
        waitUntil("unblocked") { app.blocks.isEmpty() && !app.busy }
        assertTrue(items(app, "/v1/blocks").isEmpty())

        tap("Удалить из контактов")
        waitUntil("remove confirmation") { showing("исчезнет из контактов") }
        tap("Удалить", lastWindow = true)
        waitUntil("removed") { app.contacts.isEmpty() && !app.busy }
        held("Контакт удалён")
        assertTrue(items(app, "/v1/contacts").isEmpty())
    }

    /**
     * Decodes the image file into ARGB pixels and runs the QR reader with TRY_HARDER. It returns
     * null when the bytes are not a decodable image or no code is found, so a polling caller
     * simply tries again.
     */
    private fun qr(file: java.io.File): String? {
        val bitmap: Bitmap = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
    }

    @Test
    fun sharesOwnContactAndAddsOneFromALink() {
        val activity = launch()
        val app = vm(activity)
        val anna = other(app, "Anna")
        val link = "https://ringapp.example/c/${anna.shareToken}"
        // Anna signs back in by password. verify is called only after the challenge reads
        // 'password'.
        app.requestEntry(anna.email)
        waitUntil("password challenge") { app.challenge == "password" }
        app.verify("Secret-pass-123")
        waitUntil("signed in") { app.signedIn }
        loadLists(app)

        tap("Профиль")
        tap("Мой контакт")
        waitUntil("my contact card") { showing("QR-код вашего контакта Privetor") && showing("ID ${formattedPublicId(anna.publicId)}") }
        // A fresh screenshot is decoded on each poll, so the wait passes only once the rendered
        // code holds exactly the share link.
        waitUntil("a readable QR code") { qr(screenshot("my-contact")) == link }

        tap("Скопировать ссылку")
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip
        assertEquals(link, clip?.getItemAt(0)?.text?.toString())
        tap("Поделиться контактом")
        // The share action starts a chooser whose wrapped EXTRA_INTENT carries the text containing
        // the link. The untyped getParcelableExtra is deprecated, hence the suppression.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
        tap("Закрыть")
        waitUntil("my contact card closed") { !showing("QR-код вашего контакта Privetor") }

        // Boris gets the link and opens it from the search field.
        app.logout()
        waitUntil("signed out") { !app.signedIn && !app.busy }
        // Cleared for the same reason as in other, before signUp waits on a new challenge.
        app.challenge = null
        signUp(app, "Boris")
        tap("Люди")
        search(link)
        tap("Ссылка на контакт")
        // Opening a link shows the card directly, and pendingContact must already be cleared by
        // then.
        waitUntil("Anna's card") { app.contactCard?.id == anna.id && showing("Нет в ваших контактах") }
        assertEquals(null, app.pendingContact)
        tap("Добавить в контакты")
        waitUntil("the name editor") { showing("Это имя видите только вы.") }
        // Saving without typing keeps the shown name, so the server stores 'Anna'.
        tap("Сохранить", lastWindow = true)
        waitUntil("Anna saved") { app.contacts.any { it.id == anna.id } }
        assertEquals(listOf(anna.id to "Anna"), items(app, "/v1/contacts").map { it.getString("id") to it.getString("name") })
        assertFalse(showing("Нет в ваших контактах"))
    }
}

