/*
 * Lazily created per-kind resource lookup maps attached to Res, each keyed by String and holding
 * one resource type.
 */
package most.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is an empty LinkedHashMap exposed as a read-only Map, so lookups return null and
 * iteration yields nothing.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { LinkedHashMap<String, DrawableResource>() }

internal val Res.allStringResources: Map<String, StringResource> by lazy { LinkedHashMap<String, StringResource>() }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { LinkedHashMap<String, StringArrayResource>() }

/**
 * Default lazy mode is synchronized, so concurrent first reads share one instance.
 */
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { LinkedHashMap<String, PluralStringResource>() }

internal val Res.allFontResources: Map<String, FontResource> by lazy { LinkedHashMap<String, FontResource>() }
