/*
 * The app's start here: starts the stub assist server, opens MainActivity under Robolectric with the
 * link given as -Dlink, and prints the text that the screen then shows.
 *   mvn -q test -Dtest=Start -Dlink=nibbleassist://123-456-789
 */
package com.brivetix.assist.stub

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivetix.assist.MainActivity
import com.brivetix.assist.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val link = System.getProperty("link") ?: return
        println("Stub assist server: " + AssistServer.shared.url)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            val loading = ctx.getString(R.string.loading)
            compose.waitUntil(15_000) { compose.onAllNodesWithText(loading).fetchSemanticsNodes().isEmpty() }
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            it.onActivity { a -> views(a.window.decorView).filterIsInstance<TextView>().forEach { v -> println(v.text) } }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}

/** A view and all views under it; the terms' HTML is in a TextView, outside Compose's semantics. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
