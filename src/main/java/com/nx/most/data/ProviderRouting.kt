package com.nx.most.data

object ProviderRouting {

    /**
     * A null subscription means the profile came from the imported setting.
     */
    data class Active(val profile: HappRouting.Profile, val subscription: Subscription?)

    /**
     * The provider profile in effect, if any — an imported profile wins, else
     * the selected subscription's own. Independent of the provider routing toggle.
     */
    fun available(settings: AppSettings, server: ServerProfile?, subscriptions: List<Subscription>): Active? {
        /**
         * With no server, or a server without a subscription, this matches only a subscription
         * whose id is null.
         */
        val sub = subscriptions.firstOrNull { it.id == server?.subscriptionId }
        return available(settings.importedRouting, sub)
    }

    fun available(imported: String?, subscription: Subscription?): Active? {
        // An imported profile that fails to parse does not block the fallback to the
        // subscription's own profile.
        imported?.let { raw ->
            HappRouting.parse(raw)?.let { return Active(it, null) }
        }
        val raw = subscription?.routing ?: return null
        // A subscription with unparsable routing yields null, not an empty profile.
        return HappRouting.parse(raw)?.let { Active(it, subscription) }
    }

    /** The provider profile in effect, only when provider routing is enabled. */
    fun active(settings: AppSettings, server: ServerProfile?, subscriptions: List<Subscription>): Active? =
        if (settings.providerRouting) available(settings, server, subscriptions) else null

    /**
     * Apply a provider profile, passing the extra site and IP data files when
     * they are available. Null without a profile.
     */
    fun apply(active: Active?, geo: GeoTags?): HappRouting.Applied? {
        active ?: return null
        val sources = GeoSources.forProfile(active.profile)
        return HappRouting.apply(
            active.profile, geo,
            extFile(sources, geo, GeoSources.Kind.SITE),
            extFile(sources, geo, GeoSources.Kind.IP)
        )
    }

    /** The tunnel routing from the provider profile, or the defaults when none applies. */
    fun tunnel(active: Active?, geo: GeoTags?): TunnelRouting =
        apply(active, geo)?.routing ?: TunnelRouting()

    /** The first non-main source file of the given kind, if that file is present in [geo]. */
    private fun extFile(sources: List<GeoSources.Source>, geo: GeoTags?, kind: GeoSources.Kind): String? =
        sources.firstOrNull { it.kind == kind && !it.main }?.file?.takeIf { geo?.files?.containsKey(it) == true }
}
