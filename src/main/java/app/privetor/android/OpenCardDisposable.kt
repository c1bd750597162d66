/*
 * Disposal hook that lowers the view model's open card count when its effect leaves composition.
 */
package app.privetor.android

import androidx.compose.runtime.DisposableEffectResult

private class OpenCardDisposable(private val vm: ConnectedViewModel) : DisposableEffectResult {
    override fun dispose() { vm.openCards -= 1 }
}
