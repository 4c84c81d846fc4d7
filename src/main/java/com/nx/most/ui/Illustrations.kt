package com.nx.most.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Иллюстрации-заглушки: одна сплошная фигура цветом содержимого.
@Composable
private fun Illustration(shape: Shape, modifier: Modifier = Modifier) {
    Box(modifier.size(18.dp).clip(shape).background(LocalContentColor.current))
}

@Composable
fun RefreshIllustration() = Illustration(CircleShape)

@Composable
fun MoreIllustration() = Illustration(RoundedCornerShape(50), Modifier.size(6.dp, 18.dp))

@Composable
fun CopyIllustration() = Illustration(RoundedCornerShape(4.dp))

@Composable
fun DeleteIllustration() = Illustration(RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))

@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
}

// Пустой список серверов: заглушка-картинка, пояснение и кнопка «Добавить».
@Composable
fun EmptyState(onAdd: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Box(Modifier.size(120.dp).clip(MaterialShapes.Cookie9Sided.toShape()).background(MaterialTheme.colorScheme.primaryContainer))
        Text("Серверов пока нет", style = MaterialTheme.typography.titleLarge)
        Text(
            "Добавьте подписку провайдера, ссылки серверов или QR-код",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onAdd) { Text("Добавить") }
    }
}
