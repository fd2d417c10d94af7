// Stand-in for the AmneziaWG Android library's Tunnel interface (that library is not served here).
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    /**
     * No TOGGLE state here, unlike the library's Tunnel.State.
     */
    enum class State { DOWN, UP }
}
