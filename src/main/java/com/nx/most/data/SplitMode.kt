/*
 * Enum of two values, BYPASS and ONLY, serializable via kotlinx.serialization.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

@Serializable
enum class SplitMode { BYPASS, ONLY }
