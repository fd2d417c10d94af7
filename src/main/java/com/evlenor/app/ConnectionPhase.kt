/*
 * States of the VPN connection; MainActivity's toggle branches on them.
 */
package com.evlenor.app

enum class ConnectionPhase { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
