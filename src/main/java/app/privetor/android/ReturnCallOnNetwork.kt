/*
 * Hands the model's returning call to returnOnNetwork, or does nothing when none is set.
 */
package app.privetor.android

internal fun returnCallOnNetwork(model: ConnectedViewModel) {
                val call = model.returningCall
                if (call != null) model.returnOnNetwork(call)
            }
