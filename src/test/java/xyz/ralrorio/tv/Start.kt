/*
 * Runs MainActivity under Robolectric with native graphics to capture its first screen. It waits a
 * set number of 250 ms rounds, then draws every window root into one bitmap and writes it as PNG.
 * It then prints each text and editable text in the semantics trees. The system property settle
 * sets the round count and defaults to 20, about five seconds.
 */
package xyz.ralrorio.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as its host does it: MainActivity under Robolectric. Lets the first screen settle, saves
 * it to target/screen.png and prints the texts it shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @get:Rule(order = 0) val stubs = TestRule { base, _ -> Stubs.backend(); Stubs.torrServer(); base }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    @Test fun start() {
        repeat(System.getProperty("settle", "20").toInt()) { Thread.sleep(250); rule.waitForIdle() }
        val activity = rule.activity
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val wm = WindowManagerGlobal.getInstance()
        // The activity's window first, then the dialogs above it, centred as they show.
        for (name in wm.viewRootNames) {
            val view = wm.getRootView(name)
            canvas.save()
            // A smaller root, such as a dialog, is centred: a 600 px wide dialog on a 960 px
            // screen moves right by (960 − 600) / 2 = 180.
            if (view !== screen) canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png (${bitmap.width}x${bitmap.height}). Texts shown:")
        // Collects texts depth first, a node's own texts before its children's. Editable texts are
        // wrapped in brackets to set input apart from labels.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }.orEmpty() +
                node.children.flatMap(::texts)
        // Walks each root's unmerged tree, so a merged button still lists each of its texts. Line
        // breaks inside labels such as "Настрой-\nки" are removed when printed.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = true)
            .forEach { root -> texts(root).forEach { println("  " + it.replace("\n", "")) } }
    }
}
