/*
 * Declares one lazily built map per Compose resource kind (drawables, strings, string arrays,
 * plurals and fonts), each keyed by a String name. No entries are added before the map is
 * returned, so every map is empty.
 */
package io.pelvenor.host.desktop

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate belongs to the top-level property and not to any Res receiver. The map is
 * therefore built once, on first read, and shared by all callers.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // LinkedHashMap keeps insertion order, so iteration order would follow the order entries are
    // put in.
    val map: MutableMap<String, DrawableResource> = LinkedHashMap()
    return@lazy map
}

public val Res.allStringResources: Map<String, StringResource> by lazy {
    val map: MutableMap<String, StringResource> = LinkedHashMap()
    return@lazy map
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map: MutableMap<String, StringArrayResource> = LinkedHashMap()
    return@lazy map
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map: MutableMap<String, PluralStringResource> = LinkedHashMap()
    return@lazy map
}

public val Res.allFontResources: Map<String, FontResource> by lazy {
    val map: MutableMap<String, FontResource> = LinkedHashMap()
    return@lazy map
}
