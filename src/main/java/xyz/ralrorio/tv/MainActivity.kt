/*
 * Runs the TV app in one activity. onCreate installs Reports, initializes Settings and Library,
 * starts the torrent server without waiting for it, then sets the Compose content and handles a
 * search in the launch intent. Search intents and the remote's search keys never navigate
 * directly: they set fields on SearchRequests, which App watches so it can clear its stack and
 * switch to the Search tab. App keeps the selected rail tab and a stack of Screen entries. An
 * empty stack shows the rail and tab content; otherwise only the top entry is drawn, with the
 * dialogs layered over it.
 */
package xyz.ralrorio.tv

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Reports
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.VersionInfo
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.ui.AccountScreen
import xyz.ralrorio.tv.ui.DetailsScreen
import xyz.ralrorio.tv.ui.DetailsState
import xyz.ralrorio.tv.ui.FavoritesScreen
import xyz.ralrorio.tv.ui.NavItem
import xyz.ralrorio.tv.ui.PlayerChoiceDialog
import xyz.ralrorio.tv.ui.PlayerScreen
import xyz.ralrorio.tv.ui.Rail
import xyz.ralrorio.tv.ui.RalrorioTheme
import xyz.ralrorio.tv.ui.SearchRequests
import xyz.ralrorio.tv.ui.SearchScreen
import xyz.ralrorio.tv.ui.SearchState
import xyz.ralrorio.tv.ui.SectionScreen
import xyz.ralrorio.tv.ui.SectionState
import xyz.ralrorio.tv.ui.SourcesScreen
import xyz.ralrorio.tv.ui.TrailerQr
import xyz.ralrorio.tv.ui.TrailerQrDialog
import xyz.ralrorio.tv.ui.UpdateDialog
import xyz.ralrorio.tv.update.Updater

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the other setup steps, so it is already in place when they and the
        // first composition run.
        Reports.install(applicationContext)
        // Volume buttons drive the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Both are initialized synchronously before setContent, because App reads Settings.player
        // on its first composition and the sources screen calls Library.rememberChoice.
        Settings.init(applicationContext)
        Library.init(applicationContext)
        // The coroutine is tied to the activity's lifecycle, so onCreate returns without waiting
        // for the server, and the launch is cancelled if the activity is destroyed first.
        lifecycleScope.launch { TorrServer.ensure(applicationContext) }
        setContent { KinoApp() }
        handleSearch(intent)
    }

    /**
     * Runs a running activity's new intent through the same check as the launch intent, so a
     * search made while the app is open also reaches SearchRequests.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleSearch(intent) }

    // A SEARCH intent, at launch or delivered to the running activity,
    // starts a query with its non-blank text.
    private fun handleSearch(intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action == Intent.ACTION_SEARCH || intent?.action == "com.google.android.gms.actions.SEARCH_ACTION") {
            // A missing or blank query, such as "  ", sets nothing.
            intent.getStringExtra(SearchManager.QUERY)?.takeIf { it.isNotBlank() }?.let {
                SearchRequests.query = it
            }
        }
    }

    // Intercept the remote's volume keys and adjust STREAM_MUSIC with the
    // volume UI, whatever stream the hardware maps them to.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Other keys return early through super, so they are dispatched normally.
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            KeyEvent.KEYCODE_VOLUME_MUTE -> AudioManager.ADJUST_TOGGLE_MUTE
            else -> return super.dispatchKeyEvent(event)
        }
        // Only DOWN events adjust, so one press moves the volume one step; holding the key repeats
        // DOWN events and keeps adjusting.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
        }
        return true  // swallow both DOWN and UP
    }

    // Remote SEARCH / ASSIST / VOICE_ASSIST keys open voice search and are consumed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_SEARCH ||
            keyCode == KeyEvent.KEYCODE_ASSIST ||
            keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
            // App's effect reacts to this flag by clearing the stack and selecting the Search tab;
            // returning true keeps super from handling the key.
            SearchRequests.listen = true; return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Stop the in-process server only when the activity is really finishing,
    // not when it is merely recreated.
    override fun onDestroy() { if (isFinishing) TorrServer.stop(); super.onDestroy() }
}

// The app's theme around its navigation.
@Composable
fun KinoApp() {
    RalrorioTheme { App() }
}

// Section key for each rail item that shows a section screen.
private val SECTION_OF = mapOf(
    NavItem.Home to "home",
    NavItem.Movies to "movies",
    NavItem.Series to "series",
    NavItem.Cartoons to "cartoons",
)

/**
 * Holds the rail selection, the screen stack and the per-tab states for the activity's whole
 * composition.
 */
@Composable
private fun App() {
    var nav by remember { mutableStateOf(NavItem.Home) }
    val stack = remember { mutableStateListOf<Screen>() }
    // Builds one SectionState for each of the four keys, e.g. "movies" to SectionState("movies"),
    // created once so that switching tabs reuses them.
    val sections = remember { SECTION_OF.values.associateWith { SectionState(it) } }
    val search = remember { SearchState() }
    var update by remember { mutableStateOf<VersionInfo?>(null) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once; a null result leaves no update dialog.
        update = Updater.check()
    }
    // A pending search request drops the back stack and switches to the Search tab
    LaunchedEffect(SearchRequests.query, SearchRequests.listen) {
        // Reruns whenever either field changes; the check skips the state where there is no query
        // and listen is false.
        if (SearchRequests.query != null || SearchRequests.listen) {
            stack.clear()
            nav = NavItem.Search
        }
    }

    // The two handlers are never enabled together: a non-empty stack pops its top entry; on an
    // empty stack, back from any other tab returns Home. On Home with an empty stack, neither is
    // enabled, so back goes to the activity.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }
    BackHandler(enabled = stack.isEmpty() && nav != NavItem.Home) { nav = NavItem.Home }

    // Details opened this way do not autoplay; playDetails pushes the same screen with autoPlay
    // set, and resume pushes a Player with no torrent and the watch entry.
    val openDetails: (Title) -> Unit = { title ->
        stack.add(Screen.Details(DetailsState(title)))
    }
    val playDetails: (Title) -> Unit = { title ->
        stack.add(Screen.Details(DetailsState(title), true))
    }
    val resume: (WatchEntry) -> Unit = { entry ->
        stack.add(Screen.Player(entry.title, null, entry))
    }

    // Only the top entry is composed. Details can push a Player, a Sources list or further
    // Details. The Player's exit callback pops itself, and so does the back handler.
    when (val screen = stack.lastOrNull()) {
        null -> {
            Row {
                Rail(nav) { nav = it }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // The else branch covers every item not matched above; getValue throws for a
                    // NavItem with no entry in SECTION_OF.
                    when (nav) {
                        NavItem.Search -> SearchScreen(search, openDetails)
                        NavItem.Favorites -> FavoritesScreen(openDetails)
                        NavItem.Account -> AccountScreen()
                        else -> SectionScreen(
                            sections.getValue(SECTION_OF.getValue(nav)),
                            openDetails,
                            playDetails,
                            resume,
                        )
                    }
                }
            }
        }
        is Screen.Details -> key(screen.state) {
            // Keying on the state gives each stacked details screen its own composition, so one
            // opened through onOpen does not reuse the previous one's remembered state.
            DetailsScreen(
                screen.state,
                screen.autoPlay,
                onPlay = { t, torrent -> stack.add(Screen.Player(t, torrent, null)) },
                onResume = resume,
                onSources = { t, list -> stack.add(Screen.Sources(t, list)) },
                onOpen = openDetails,
            )
        }
        is Screen.Sources -> SourcesScreen(
            screen.title,
            screen.torrents
        ) { torrent ->
            Library.rememberChoice(screen.title, torrent)
            // The choice is stored before the Player is pushed; Sources stays below it, so leaving
            // the player returns to the list.
            stack.add(Screen.Player(screen.title, torrent, null))
        }
        is Screen.Player -> PlayerScreen(
            screen.title,
            screen.torrent,
            screen.resume,
            { stack.removeAt(stack.lastIndex) },
        )
    }

    // No player chosen yet: ask for one first, the update offer waits
    var askPlayer by remember { mutableStateOf(Settings.player.isEmpty()) }
    // askPlayer is computed once. For example, if no player is set and an update exists, the
    // player dialog shows first and the update dialog only after it is dismissed.
    if (askPlayer) {
        PlayerChoiceDialog { askPlayer = false }
    } else {
        update?.let { UpdateDialog(it) { update = null } }
    }

    // Setting TrailerQr.url elsewhere opens this dialog, and dismissing it clears the url. The
    // dialog is composed last, over the others.
    TrailerQr.url?.let { TrailerQrDialog(it) { TrailerQr.url = null } }
}
