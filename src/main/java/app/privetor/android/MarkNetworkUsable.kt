/*
 * Sets the model's network-usable flag to true, with no other checks.
 */
package app.privetor.android

internal fun markNetworkUsable(model: ConnectedViewModel) {
        model.networkUsable = true
    }
