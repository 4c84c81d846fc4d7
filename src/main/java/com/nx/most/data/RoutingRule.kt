/*
 * Pairs one rule action with domain and IP lists, both empty by default.
 */
package com.nx.most.data

data class RoutingRule(
    val action: RuleAction,
    val domains: List<String> = emptyList(),
    val ips: List<String> = emptyList(),
)
