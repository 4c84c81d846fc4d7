package com.nx.most.core

import android.content.Context
import com.nx.most.data.GeoSources
import com.nx.most.vpn.VpnController

/**
 * Фоновая докачка geo-файлов. Если добавились новые базы, перезапускаем VPN,
 * чтобы гео-правила вступили в силу сразу.
 */
internal suspend fun GeoFiles.ensureInBackground(
    app: Context, sources: List<GeoSources.Source>
) {
    val r = ensure(app, sources, force = false)
    // Only newly added files trigger a restart. Refreshed files that already existed do not.
    if (r.added.isNotEmpty()) VpnController.restart(app, onlyIfRunning = true)
}
