package app.privetor.android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: MainActivity against the stub server, its first screen saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsOnSignIn() {
        launch()
        waitUntil("the sign-in screen") { screenTexts().isNotEmpty() }
        println("screen: ${screenTexts()}")
        println("screenshot: ${screenshot("start").absolutePath}")
        assertTrue(screenTexts().any { it.contains("Privetor") || it.contains("Войти") || it.contains("почт") })
    }
}
