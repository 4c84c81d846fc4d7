/*
 * Holds two string sets, one of allowed entries and one of disallowed entries.
 */
package com.nx.most.data

data class AppFilter(val allowed: Set<String>, val disallowed: Set<String>)
