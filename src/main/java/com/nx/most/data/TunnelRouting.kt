/*
 * Holds tunnel routing settings: a global-proxy flag, rules, domain strategy and DNS.
 */
package com.nx.most.data

data class TunnelRouting(
    val globalProxy: Boolean = true,
    val rules: List<RoutingRule> = emptyList(),
    val domainStrategy: DomainStrategy = DomainStrategy.AUTO,
    val dns: HappRouting.Dns = HappRouting.Dns(),
)
