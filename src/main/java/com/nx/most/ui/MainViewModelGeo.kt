package com.nx.most.ui

import android.app.Application
import com.nx.most.core.Core
import com.nx.most.core.GeoFiles
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Reloads the geo tags whenever the set of geo files changes; a failed load clears them.
internal suspend fun MainViewModel.watchGeo(app: Application) {
    // Loads the files before collecting, so the first emitted status already reflects what is on
    // disk.
    GeoFiles.load(app)
    GeoFiles.status.map { it.files }.distinctUntilChanged().collect {
        _geo.value = runCatching { Core.geoTags(app) }.getOrNull()
    }
}
