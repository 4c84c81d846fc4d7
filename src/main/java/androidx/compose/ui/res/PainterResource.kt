/*
 * Turns a numeric drawable id into a Compose painter by reading the matching XML vector from the
 * classpath and parsing it once per id and density.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import com.nx.most.R
import org.xml.sax.InputSource

/** Рисунок-XML-вектор из ресурсов по пути R.drawable.path(id). */
@Composable
fun painterResource(id: Int): Painter {
    val density = LocalDensity.current
    // Parsing reruns only when id or density changes; otherwise the cached vector is reused.
    val image = remember(id, density) {
        val path = R.drawable.path(id)
        val stream = R::class.java.classLoader.getResourceAsStream(path)
            ?: error("нет ресурса $path")
        stream.use { loadXmlImageVector(InputSource(it), density) }
    }
    return rememberVectorPainter(image)
}
