package com.nx.most.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each composable lambda is stored once in this object, so callers pass the same instance every
 * recomposition instead of allocating a new one.
 */
internal object ComposableSingletonsLogsScreenKt {

  val lambda1768217919: @Composable () -> Unit = {
    BarTitle("Логи")
  }

  val lambda1585525698: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
  }

  val lambda763048580: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.Tune, contentDescription = "Подробность журнала")
      }

  val lambda1644343291: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Save, contentDescription = "Сохранить в файл")
  }

  val lambda135766986: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "Ещё")
      }

  val lambda398335918: @Composable () -> Unit =
      {
        Text(text = "Копировать")
      }

  /**
   * The description is null because the icon sits beside the "Копировать" text, which already
   * labels the item for accessibility services.
   */
  val lambda922281973: @Composable () -> Unit =
      {
        Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null)
      }

  val lambda1929048105: @Composable () -> Unit = {
    Text(text = "Очистить")
  }

  /**
   * The description is null because the "Очистить" text beside it already labels the item.
   */
  val lambda267478260: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.DeleteSweep, contentDescription = null)
  }

  /**
   * Sized to FilterChipDefaults.IconSize so the check mark fits a filter chip's leading icon slot.
   */
  val lambda1944996194: @Composable () -> Unit = {
    Icon(
        modifier = Modifier.size(FilterChipDefaults.IconSize),
        imageVector = Icons.Rounded.Check,
        contentDescription = null
    )
  }

  val lambda1532705377: @Composable () -> Unit = {
    Text(text = "Проблемы")
  }

  val lambda1906960515: @Composable () -> Unit = {
    Icon(
        modifier = Modifier.size(FilterChipDefaults.IconSize),
        imageVector = Icons.Rounded.Check,
        contentDescription = null
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
   */
  val lambda567567797: @Composable LazyItemScope.() -> Unit = {
    PrivacyNote()
  }

  /**
   * This icon has no visible text beside it, so its description is the only label screen readers
   * get.
   */
  val lambda1678852387: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowDownward, contentDescription = "К новым записям")
  }
}
