/*
 * Res locates this module's bundled resources by prefixing a caller's relative path with a fixed
 * composeResources folder, then either reads the bytes in a suspending call or resolves a URI. It
 * also serves as the receiver for the collector maps.
 */
package calrebex.desktop.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * The path is relative to this package's folder: readBytes("files/a.bin") reads
   * "composeResources/calrebex.desktop.generated.resources/files/a.bin".
   */
  @ExperimentalResourceApi
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/calrebex.desktop.generated.resources/$path")

  /**
   * Uses the same prefix as readBytes, so both methods address the same file for a given path;
   * keep the two strings in step.
   */
  @ExperimentalResourceApi
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/calrebex.desktop.generated.resources/$path")

  /**
   * Empty nested objects, one per resource kind, matching the five collector maps.
   */
  public object drawable
  public object string
  public object array
  public object plurals
  public object font
}
