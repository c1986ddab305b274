package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Filters

/**
 * Кэш фильтров на процесс. [lock] не даёт загрузить их дважды при
 * параллельных вызовах [load]: второй вызов дождётся первого и увидит результат.
 */
object FiltersCache {
    /**
     * Compose state, so UI reading value recomposes when filters arrive.
     */
    var value by mutableStateOf<Filters?>(null)
        private set
    private val lock = Mutex()

    suspend fun load() {
        lock.withLock {
            // Returns from load; withLock still releases the lock.
            if (value != null) return
            // A failure leaves null, so a later load tries again.
            value = runCatching { Api.filters() }.getOrNull() // при ошибке остаётся null
        }
    }
}
