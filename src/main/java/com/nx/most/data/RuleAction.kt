/*
 * Serializable set of the three actions a routing rule can name.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

@Serializable
enum class RuleAction { PROXY, DIRECT, BLOCK }
