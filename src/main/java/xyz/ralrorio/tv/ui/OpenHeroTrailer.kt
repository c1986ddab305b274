package xyz.ralrorio.tv.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException

import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Title

internal suspend fun openHeroTrailer(context: Context, hero: Title) {
    // Any failed details request counts as a missing trailer and shows the toast; a cancelled one
    // shows nothing.
    val url = runCatching { Api.details(hero.type, hero.id).trailer?.url }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    if (url != null) openTrailer(context, url, hero.title) else Toast.makeText(context, "Трейлер не найден", Toast.LENGTH_SHORT).show()
}
