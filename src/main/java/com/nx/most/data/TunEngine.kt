package com.nx.most.data

import kotlinx.serialization.Serializable

/**
 * Какой движок обслуживает TUN-режим.
 *
 * XRAY — xray.
 * HEV  — hev-socks5-tunnel.
 */
@Serializable
enum class TunEngine { XRAY, HEV }
