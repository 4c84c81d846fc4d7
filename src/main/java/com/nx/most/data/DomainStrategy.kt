package com.nx.most.data

/** Как DNS-запрос соотносится с правилами маршрутизации (xray domainStrategy). AUTO — не подставлять. */
enum class DomainStrategy(val xray: String?) {
    /**
     * AUTO maps to null, meaning no domainStrategy value is written for xray.
     */
    AUTO(null),
    AS_IS("AsIs"),
    IP_IF_NON_MATCH("IPIfNonMatch"),
    IP_ON_DEMAND("IPOnDemand"),
}
