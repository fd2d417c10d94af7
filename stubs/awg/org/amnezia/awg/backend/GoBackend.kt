// Stand-in for the AmneziaWG Android library's GoBackend (that library is not served here). The
// real one drives the native tunnel device; this one only holds each tunnel's state and config.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val configs = mutableMapOf<Tunnel, Config>()

    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel in configs) Tunnel.State.UP else Tunnel.State.DOWN

    /** UP needs a config; DOWN forgets it. Returns the new state. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        when (state) {
            // Throws IllegalArgumentException here, where GoBackend throws BackendException.
            Tunnel.State.UP -> configs[tunnel] = requireNotNull(config) { "A tunnel needs a config to go up" }
            Tunnel.State.DOWN -> configs.remove(tunnel)
        }
        tunnel.onStateChange(state)
        return state
    }
}
