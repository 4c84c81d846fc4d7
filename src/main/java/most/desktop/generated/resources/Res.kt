/*
 * Resolves resource paths under one fixed composeResources prefix into either raw bytes, read by
 * suspending, or a URI string.
 */
package most.desktop.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  /**
   * The caller's path is appended unchanged after the prefix's trailing slash, so it should be
   * relative.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/most.desktop.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/most.desktop.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
