/*
 * After a network is lost, keeps the network usable only if a different network is active, and
 * otherwise marks the model offline.
 */
package app.privetor.android

import android.net.Network

internal fun updateNetworkAfterLoss(model: ConnectedViewModel, network: Network) {
                val active = model.connectivity.activeNetwork
                model.networkUsable = active != null && active != network
                if (!model.networkUsable) model.offline = true
            }
