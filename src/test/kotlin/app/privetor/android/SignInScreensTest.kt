/*
 * Drives registration and sign-in through the Compose screens alone, typing into fields by index
 * and clicking by label. It saves a screenshot at each step. Each step first waits for the next
 * screen's texts, because clicks start work that ends on later looper turns.
 */
package app.privetor.android

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 2, 3 and 6 driven through the screens: registration and sign-in, then the main screen and the profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInScreensTest {
    /**
     * Waits until every given text is a substring of some node's text in any window.
     */
    private fun showing(vararg texts: String) = waitUntil("the screen with ${texts.toList()}") {
        screenTexts().let { shown -> texts.all { text -> shown.any { it.contains(text) } } }
    }

    /** Clicks a navigation tab, whose label lies deeper than click() looks. */
    private fun clickTab(label: String) {
        // A tab's label sits in a deeper descendant, so this check recurses through all children.
        // click() looks only one level down.
        fun SemanticsNode.shows(): Boolean = text().contains(label) || children.any { it.shows() }
        allWindowRoots().flatMap { nodes(it) }
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows() }
            .config[SemanticsActions.OnClick].action?.invoke()
        // Runs the posted work so that the tab switch is done before the next wait.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registersAndSignsInThroughTheScreens() {
        val app = vm(launch())
        val email = Stub.email("screens")
        showing("Вход", "Продолжить")
        screenshot("signin-email")
        // Field indexes follow screen order, and at this point the email field is the only one.
        type(0, email)
        click("Продолжить")

        showing("Регистрация", email, "Код приглашения")
        // Fields in order are name, password, repeated password and invitation. The mismatched
        // repeat must show its error before it is corrected.
        type(0, "Вера")
        type(1, "Secret-pass-123")
        type(2, "Secret-pass-12")
        showing("Пароли не совпадают")
        screenshot("signin-registration")
        type(2, "Secret-pass-123")
        type(3, Stub.server.firstInvite)
        click("Создать аккаунт")

        showing("Подтвердить почту", "Код подтверждения", "Подтвердить и войти")
        screenshot("signin-email-code")
        // The confirmation code is read from the stub server's record for this email.
        type(0, Stub.server.lastCode(email)!!)
        click("Подтвердить и войти")

        showing("Люди", "Звонки", "Профиль", "Найдите человека")
        screenshot("main")
        clickTab("Профиль")
        showing("Вера", email, "Почта подтверждена", "Звук соединения", "Тёмная")
        screenshot("profile")

        // Signs out through the view model, then signs back in on the screens, first with a wrong
        // password and then with the right one.
        app.logout()
        showing("Продолжить")
        type(0, email)
        click("Продолжить")
        showing("Вход", email, "Войти", "Забыли пароль?")
        screenshot("signin-password")
        type(0, "Wrong-password-1")
        click("Войти")
        showing("Неверная почта или пароль")
        type(0, "Secret-pass-123")
        click("Войти")
        showing("Люди", "Профиль")
        assertTrue(app.signedIn)
    }
}
