/*
 * Gives Res five name-keyed lookup maps, one each for drawables, strings, string arrays, plurals
 * and fonts. Each property reads a private lazy delegate, so its map is created on first access
 * and every later read returns that same instance. The maps start empty and nothing here fills
 * them.
 */
package calrebex.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map is mutable, but callers reach it only through the read-only Map type of the getter
 * below.
 */
private val allDrawableResourcesDelegate = lazy {
  mutableMapOf<String, DrawableResource>()
}

/**
 * Returns the delegate's value rather than a new map, so callers share one instance.
 */
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesDelegate.value

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesDelegate.value

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>()
    }

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesDelegate.value

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesDelegate.value
