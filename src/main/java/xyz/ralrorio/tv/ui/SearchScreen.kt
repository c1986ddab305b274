/*
 * Builds three TV screens: search, favourites, and account settings. On the search screen, the
 * query lives in SearchState, and every way of starting a search ends in search(): typing, the
 * remote's Search key, a spoken phrase, or a request placed in SearchRequests. search() runs one
 * coroutine per query and cancels the one before it. That coroutine fills loading, error, items
 * and shownQuery, and the screen picks one view from those values. The favourites screen shows
 * Library.favorites in the same grid. The account screen reads and writes Settings through chips,
 * checks TorrServer and updates, and asks for a second press before it clears anything.
 */
package xyz.ralrorio.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Border
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import xyz.ralrorio.tv.BuildConfig
import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.About
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Players
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The search screen. It owns no results itself: everything it shows comes from the SearchState
 * passed in, so the results survive leaving and coming back as long as the caller keeps the same
 * state. Opening a title is left to onOpen.
 */
@Composable
fun SearchScreen(state: SearchState, onOpen: (Title) -> Unit) {
    // Searches are launched in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val fieldFocus = remember { FocusRequester() }
    val ctx = LocalContext.current

    // Takes the first recognition result. The query is replaced and searched only when the
    // recogniser returns RESULT_OK with non-blank text, so a cancelled or empty recognition leaves
    // the typed query as it was.
    val speech = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val spoken = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (r.resultCode == android.app.Activity.RESULT_OK && !spoken.isNullOrBlank()) {
            state.query = spoken
            search(state, scope)
        }
    }

    // Запрос поиска, пришедший извне, — сразу ищем
    val req = SearchRequests.query
    // The key is the value read during composition, so the effect runs again whenever a different
    // request arrives. Clearing SearchRequests.query inside the effect changes the key to null;
    // the rerun then finds null and does nothing, so one request is searched only once.
    LaunchedEffect(req) {
        SearchRequests.query?.let { state.query = it; SearchRequests.query = null; search(state, scope) }
    }
    // Запрошен голосовой ввод — открываем распознавание
    val listen = SearchRequests.listen
    // Same pattern for the voice flag: it is reset before the recogniser opens, so a later
    // recomposition does not open it a second time.
    LaunchedEffect(listen) {
        if (SearchRequests.listen) { SearchRequests.listen = false; startVoice(speech, ctx) }
    }

    // Пока поиска не было, фокус на микрофоне
    val micFocus = remember { FocusRequester() }
    // Runs once per entry to the screen. If a search has already been shown, focus is left where
    // it lands. runCatching swallows the exception requestFocus throws when the requester is not
    // attached yet.
    LaunchedEffect(Unit) { if (state.shownQuery == null) runCatching { micFocus.requestFocus() } }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Поиск", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Row(
            Modifier.padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MicButton(onClick = { startVoice(speech, ctx) }, modifier = Modifier.focusRequester(micFocus))
            SearchField(
                value = state.query,
                onValueChange = { state.query = it },
                onSearch = { search(state, scope) },
                modifier = Modifier.width(520.dp).focusRequester(fieldFocus),
            )
        }

        Box(Modifier.padding(top = 18.dp)) {
            // Order decides which view wins. Loading comes first, so old results or an old error
            // stay hidden during a new search. An error outranks an empty result. A null
            // shownQuery means no search has succeeded yet. Example: a failed retry leaves loading
            // false and error set, so the error with its retry button is shown.
            when {
            state.loading -> MessageScreen("Ищем…")
            state.error != null -> MessageScreen(
                "Не получилось", state.error,
                listOf("Повторить" to { search(state, scope) }),
            )
            // shownQuery is set only after a successful answer, so an empty list here means the
            // server returned nothing for that query.
            state.shownQuery != null && state.items.isEmpty() -> MessageScreen(
                "Ничего не нашли", "Попробуй другое название",
            )
            // Поиска ещё не было — подсказка
            state.shownQuery == null -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Нажми на микрофон и скажи название фильма или сериала", color = TextSoft, fontSize = 15.sp)
                Text(
                    "Или скажи Ассистенту на пульте: «Найди Интерстеллар в Ralrorio»",
                    color = Muted, fontSize = 13.sp,
                )
            }
            else -> TitleGrid(state.items, onOpen)
            }
        }
    }
}

/**
 * Starts a search for the trimmed query, e.g. "  a " becomes "a". A query that short is dropped
 * before any state changes, so the previous results and error stay on screen.
 */
private fun search(state: SearchState, scope: CoroutineScope) {
    val q = state.query.trim()
    // Коротких запросов не шлём
    if (q.length < 2) return
    // A newer search replaces a running one, so a slower earlier answer can't overwrite it.
    state.job?.cancel()
    // Started only once it is stored, so its finally below can tell whether it is still the
    // current one.
    state.job = scope.launch(start = CoroutineStart.LAZY) {
        // Set when the body starts, not when search() is called, so a search cancelled before it
        // starts never touches the flags.
        state.loading = true
        state.error = null
        try {
            // Items and shownQuery change together and only on success. After a failure the old
            // items remain, but the error branch above hides them.
            state.items = Api.search(q)
            state.shownQuery = q
        } catch (e: CancellationException) {
            // Replaced or left: not a network error.
            throw e
        } catch (e: Exception) {
            // Fallback text for exceptions that carry no message.
            state.error = e.message ?: "Нет связи с сервером"
        } finally {
            // Reset in finally so a failed or cancelled search never leaves the screen stuck on
            // "Ищем…"; a replaced search leaves it to the newer one.
            if (state.job == coroutineContext[Job]) state.loading = false
        }
    }
    // With CoroutineStart.LAZY the body has not run yet, so the job is already stored in state.job
    // when its finally compares against it.
    state.job?.start()
}

/** Открывает системное окно распознавания; если движка нет — говорим понятно, а не падаем. */
private fun startVoice(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    // A free-form model in ru-RU with a single result, which matches the callback above reading
    // only the first entry.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Скажи название фильма или сериала")
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    // launch throws ActivityNotFoundException when no installed app handles speech recognition;
    // that case becomes a toast instead of a crash.
    try {
        launcher.launch(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            ctx, "На этой приставке нет голосового ввода", Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * A round 64dp button. The container colour is the same with and without focus, so focus shows
 * only as the 3dp border and the 1.12 scale. The caller's modifier carries the focus requester
 * used by SearchScreen.
 */
@Composable
private fun MicButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(64.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Accent, contentColor = Color.White,
            focusedContainerColor = Accent, focusedContentColor = Color.White,
        ),
        // При фокусе — обводка цвета текста
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(3.dp, TextMain), inset = 3.dp, shape = RoundedCornerShape(50)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.12f),
    ) { MicIcon() }
}

@Composable
private fun MicIcon() {
    // Centred in the round button, tinted with the button's white content colour.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KIcon(R.drawable.ic_mic, size = 28.dp) }
}

/**
 * A stateless text field: the text and every change go through the caller. The only local state is
 * whether the inner field has focus, which switches the 2dp border between TextMain and
 * transparent.
 */
@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier,
) {
    // Driven by the inner text field's onFocusChanged, so the border follows the editable field,
    // not the surrounding Box.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(Color(0xFF1E1E26), RoundedCornerShape(22.dp))
            .border(2.dp, if (focused) TextMain else Color.Transparent, RoundedCornerShape(22.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KIcon(R.drawable.ic_search, Muted, 16.dp)
            Box {
                // Пока поле пустое — показываем пример
                if (value.isEmpty()) {
                    // Drawn in the same Box underneath the text field. It disappears as soon as
                    // any character is entered, a space included, because the test is isEmpty, not
                    // isBlank.
                    Text("Например, Интерстеллар", color = Muted, fontSize = 15.sp)
                }
                // singleLine keeps Enter from adding a newline. The IME's Search action calls
                // onSearch, which in SearchScreen runs search().
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                    textStyle = TextStyle(color = TextMain, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(TextMain),
                )
            }
        }
    }
}

/**
 * Lays out titles in as many columns at least 110dp wide as fit the width. Shared by the search
 * and favourites screens.
 */
@Composable
fun TitleGrid(items: List<Title>, onOpen: (Title) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(4.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Keys combine type and id, so a film and a series with the same id do not clash. Lazy
        // grid keys must be unique, and a repeated type and id pair in items makes the grid fail.
        items(items.size, key = { i -> "${items[i].type}:${items[i].id}" }) { i ->
            with(TitleGridItem(items, onOpen)) { invoke(i) }
        }
    }
}

// ── Избранное ───────────────────────────────────────────────────────────────

@Composable
fun FavoritesScreen(onOpen: (Title) -> Unit) {
    // Reads Library.favorites directly and shows either an empty-state message or the shared grid
    // with the caller's onOpen.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Избранное", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Box(Modifier.padding(top = 18.dp)) {
            if (Library.favorites.isEmpty()) {
                MessageScreen(
                    "Пока пусто",
                    "Нажми «В избранное» на любом фильме — он появится здесь",
                )
            } else {
                TitleGrid(Library.favorites, onOpen)
            }
        }
    }
}

// ── Аккаунт ────────────────────────────────────────────────────────────────

@Composable
fun AccountScreen() {
    // Used for the cache push to TorrServer, the update check and the manual TorrServer check; all
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // null — проверяем, true — работает, false — не запустился
    val engineUp = remember { mutableStateOf<Boolean?>(null) }
    // результат проверки обновлений
    val updateNote = remember { mutableStateOf<String?>(null) }
    // Holds which destructive button is armed: "history", "choices" or null. Arming one replaces
    // the other, so only one can wait for its second press.
    var confirmAction by remember { mutableStateOf<String?>(null) }
    var doneNote by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    // Runs once on entry and moves engineUp from null to true or false, which the TorrServer info
    // line below displays.
    LaunchedEffect(Unit) { ensureTorrServer(ctx, engineUp) }

    // Сведения о сайте и поддержке с сервера
    var about by remember { mutableStateOf(About()) }
    // Until the server answers, the defaults of About() are shown. A failed request is swallowed
    // and the defaults stay.
    LaunchedEffect(Unit) { runCatching { about = Api.about() } }
    // QR-диалог: заголовок, подпись, ссылка
    var qr by remember { mutableStateOf<Triple<String, String, String>?>(null) }

    // The dialog exists only while qr is set; closing it sets qr back to null.
    qr?.let { (title, subtitle, url) ->
        LinkQrDialog(title, subtitle, url) { qr = null }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Настройки", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)

        SettingRow("Качество", "Для новых фильмов. «Авто» — как выбирал в последний раз") {
            // Pairs of stored value and label; a chip is selected when Settings.quality equals its
            // stored value.
            listOf("auto" to "Авто", "2160p" to "4K", "1080p" to "1080p", "720p" to "720p").forEach { (v, label) ->
                KChip(label, Settings.quality == v, { Settings.changeQuality(v) })
            }
        }
        SettingRow("Озвучка", "Тип перевода для новых фильмов") {
            // Stored values equal the labels except "auto", which is shown as its own label.
            listOf("auto", "Дубляж", "Многоголосый", "Оригинал").forEach { v ->
                KChip(if (v == "auto") "Авто" else v, Settings.audio == v, { Settings.changeAudio(v) })
            }
        }

        SettingRow("Кэш", "Больше — плавнее перемотка, но нужно больше памяти приставки") {
            // Sizes are in megabytes; 1024 is labelled as one gigabyte. Choosing a size first
            // saves it, then pushes the settings to TorrServer in the background.
            listOf(128, 256, 512, 1024).forEach { mb ->
                val label = if (mb >= 1024) "1 ГБ" else "$mb МБ"
                KChip(label, Settings.cacheMb == mb, { Settings.changeCacheMb(mb); scope.launch { applyTorrServerSettings() } })
            }
        }

        // Плеер: встроенный или один из установленных
        val installedPlayers = remember { Players.installed(ctx) }
        SettingRow("Плеер", "Встроенный умеет «Продолжить» и серии подряд; свой — если привык к нему") {
            // An empty setting counts as the built-in player, so its chip is selected before any
            // choice is made.
            val isInternal = Settings.player.isEmpty() || Settings.player == "builtin"
            KChip("Встроенный", isInternal, { Settings.changePlayer("builtin") })
            installedPlayers.forEach { app ->
                KChip(app.label, Settings.player == app.pkg, { Settings.changePlayer(app.pkg) })
            }
        }
        SettingRow(
            "Следующая серия",
            "Запускать автоматически через 10 секунд",
        ) {
            // Two chips over one boolean, so exactly one is selected.
            KChip("Вкл", Settings.autoNext, { Settings.changeAutoNext(true) })
            KChip("Выкл", !Settings.autoNext, { Settings.changeAutoNext(false) })
        }

        Row(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first press only arms the action and changes the label; the second press clears.
            // Example: press history, then choices: choices is now armed and history needs two
            // presses again.
            KButton(if (confirmAction == "history") "Точно очистить? Нажми ещё раз"
            else "Очистить историю просмотра", {
                if (confirmAction == "history") {
                    Library.clearHistory()
                    confirmAction = null; doneNote = "История и отметки серий очищены"
                } else confirmAction = "history"
            })
            KButton(if (confirmAction == "choices") "Точно сбросить? Нажми ещё раз"
            else "Забыть выбранные озвучки (${Library.choicesCount()})", {
                if (confirmAction == "choices") {
                    Library.clearChoices()
                    confirmAction = null; doneNote = "Выбор озвучек и качества сброшен"
                } else confirmAction = "choices"
            })
        }
        doneNote?.let { Text(it, color = SeedGreen, fontSize = 14.sp) }

        Text("О приложении", Modifier.padding(top = 10.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KButton("Сайт: ${about.site.removePrefix("https://")}", {
                qr = Triple("Сайт Ralrorio", "Скачать приложение для другой приставки, новости и вопросы.", about.site)
            })
            // The support button appears only when the server supplied a non-blank address.
            if (about.supportUrl.isNotBlank()) {
                KButton("❤ Поддержать проект", {
                    qr = Triple("Поддержать проект", about.supportText, about.supportUrl)
                }, selected = true)
            }
        }
        InfoLine("Версия", BuildConfig.VERSION_NAME)
        InfoLine("Сервер", BuildConfig.API_URL)
        // Maps the three states of engineUp; the failure text falls back when TorrServer.lastError
        // is null.
        InfoLine("TorrServer", when (engineUp.value) {
            null -> "проверяем…"
            true -> "работает (${TorrServer.mode})"
            false -> "не запустился: ${TorrServer.lastError ?: "неизвестная ошибка"}"
        })
        InfoLine("Избранное", Library.favorites.size.toString())

        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The result text is written into updateNote and shown under the buttons.
            KButton("Проверить обновления", { scope.launch { checkForUpdate(updateNote) } }, selected = true)
            KButton("Проверить TorrServer", {
                scope.launch {
                    ensureTorrServer(ctx, engineUp)
                }
            })
        }
        updateNote.value?.let { Text(it, color = TextSoft, fontSize = 14.sp) }
        Text(
            "Для просмотра используется TorrServer (лицензия GNU GPL v3), исходный код: github.com/YouROK/TorrServer",
            Modifier.padding(top = 18.dp, bottom = 20.dp),
            color = Muted, fontSize = 12.sp,
        )
    }
}

/**
 * A fixed 240dp label column keeps option chips aligned from row to row; the options lambda
 * supplies the chips.
 */
@Composable
private fun SettingRow(title: String, subtitle: String, options: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(240.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Muted, fontSize = 11.sp, lineHeight = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { options() }
    }
}

/**
 * A fixed 120dp label column lines up the values of consecutive info lines.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = Muted, fontSize = 15.sp, modifier = Modifier.width(120.dp))
        Text(value, fontSize = 15.sp)
    }
}
