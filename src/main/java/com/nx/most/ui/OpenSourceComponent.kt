/*
 * Immutable record for one open-source component; equality and copy use all five fields.
 */
package com.nx.most.ui

data class OpenSourceComponent(
    val name: String,
    val role: String,
    val license: String,
    val file: String,
    val url: String
)
