/*
 * Runs the assist flow on one screen. A nine-digit session code, from a deep link or typed in, is
 * fetched off the main thread; the user accepts the terms with a name, may grant the overlay
 * permission, and then starts screen capture, whose grant is passed to ShareService. `step`
 * decides the screen before sharing, but the shared Assist.live state takes over whenever it
 * reports ended, sharing or a "replaced" error. While sharing, new intents and resumes leave
 * `step` alone and only ask ShareService to refresh the overlay.
 */
package com.brivetix.assist

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.brivetix.assist.Api.ApiError
import com.brivetix.assist.Api.SessionInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fixed palette used by the theme and by every composable below; Signal colours both the brand dot
 * and the live-sharing dot.
 */
private val Ink = Color(0xFF16212E)
private val Ink2 = Color(0xFF475567)
private val Paper = Color(0xFFEDF1F4)
private val Line = Color(0xFFD3DCE4)
private val Go = Color(0xFF0E6B56)
private val Danger = Color(0xFFB3261E)
private val Signal = Color(0xFFFF3D57)

@Composable
private fun AssistTheme(content: @Composable () -> Unit) {
    // Maps the palette into a light Material 3 scheme, so Button, Checkbox and OutlinedTextField
    // defaults use Go as primary and Danger as error.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Go,
            onPrimary = Color.White,
            background = Paper,
            onBackground = Ink,
            surface = Color.White,
            onSurface = Ink,
            error = Danger,
            outline = Line
        ),
        content = content
    )
}

/* Guides the user from a session code through terms and the overlay
   permission to screen sharing, as a small state machine of [Step]s. */
class MainActivity : ComponentActivity() {

    /**
     * Usual path: Code, Loading, Terms, then Marks or Ready. Error comes from a failed load or a
     * terminal accept failure, and Code is reached again from Error or Ended.
     */
    sealed interface Step {
        data object Code : Step
        data object Loading : Step

        /** [kind] selects the error texts; a non-null [code] lets a network error retry. */
        data class Error(val kind: String, val code: String?) : Step

        /** Terms screen; [message] is an optional banner (terms_changed,
         *  name_required, network on accept). Not a data class: each step is new, so a repeated
         *  failure shows its banner again. */
        class Terms(val info: SessionInfo, val message: Int? = null) : Step
        /**
         * Marks appears only when the overlay permission is missing after accepting. Ready follows
         * a grant, a skip or an existing grant.
         */
        data object Marks : Step
        data object Ready : Step
    }

    /**
     * Both are Compose state, so writes made in lifecycleScope coroutines (main dispatcher)
     * recompose AssistScreen. `busy` disables the accept button while Api.accept runs.
     */
    private var step: Step by mutableStateOf(Step.Code)
    private var busy by mutableStateOf(false)

    // --- Activity results ---
    private val captureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val data = res.data
            // Only RESULT_OK with a non-null data intent carries the capture grant that
            // ShareService needs. Any other result shows a toast and leaves `step` on Ready, so
            // the user can tap share again.
            if (res.resultCode == Activity.RESULT_OK && data != null) {
                ShareService.start(this, data)
            } else {
                Toast.makeText(this, R.string.share_cancelled, Toast.LENGTH_LONG).show()
            }
        }

    /**
     * The result code is ignored. Outside sharing the flow always moves to Ready, because Ready
     * does not need the overlay. Whether marks can show is decided later by canDrawOverlays.
     */
    private val overlayLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Back from Settings: mid-share, re-check the overlay and keep `step`.
            if (Assist.live.value.sharing) {
                ShareService.refreshOverlay(this)
                return@registerForActivityResult
            }
            step = Step.Ready
        }

    /**
     * Launched only from startShare, and only on API 33 and above while POST_NOTIFICATIONS is not
     * yet granted.
     */
    private val notificationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            // Granted or not, sharing proceeds (the notification just won't show).
            launchCapture()
        }

    // --- Lifecycle ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a deep link has already set `step` to Loading when the first
        // frame is composed.
        handleIntent(intent)
        setContent { AssistTheme { AssistScreen() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest link. handleIntent then lets a new link
        // open a different session in the running activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-show the marks if the overlay permission is granted mid-share.
        // Never reset `step` mid-share.
        val live = Assist.live.value
        // All three must hold: sharing, marks currently off, and the permission now present. This
        // covers a grant made in system settings outside overlayLauncher.
        if (live.sharing && !live.marksOn && Settings.canDrawOverlays(this)) {
            ShareService.refreshOverlay(this)
        }
    }

    /**
     * Example: a custom-scheme link with host "123-456-789" is reduced to "123456789" and
     * accepted. A web path "/s/12345" yields "12345", which is rejected by the length check, so
     * null is returned. Segments after the code are ignored, and any host is accepted for web
     * links.
     */
    private fun codeFrom(uri: Uri?): String? {
        uri ?: return null
        val segs = uri.pathSegments
        val raw = when {
            // Custom scheme: the host part holds the code (nibbleassist://<code>).
            uri.scheme == "nibbleassist" -> uri.host
            // Web links of the form /s/<code>.
            segs.size >= 2 && segs[0] == "s" -> segs[1]
            else -> null
        }
        return raw?.filter { it.isDigit() }?.takeIf { it.length == 9 }
    }

    private fun handleIntent(intent: Intent?) {
        // A missing intent, missing data or invalid code returns silently, so a plain launch stays
        // on Code.
        if (Assist.live.value.sharing) return // mid-share deep-link: ignore, keep the link
        val code = codeFrom(intent?.data) ?: return
        loadSession(code)
    }

    private fun loadSession(code: String) {
        // Start from a clean live state before fetching the session.
        step = Step.Loading
        // Resetting Live clears a stale ended flag or "replaced"/"auth" error. Otherwise
        // AssistScreen would keep showing that state instead of the new step.
        Assist.update { Assist.Live() }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { Api.session(code) } }
            // An ApiError's own error string becomes the Error kind; any other throwable becomes
            // "network". The code is kept so that ErrorView can offer a retry, which it does only
            // for "network".
            step = result.fold(
                onSuccess = { Step.Terms(it) },
                onFailure = { Step.Error((it as? ApiError)?.error ?: "network", code) },
            )
        }
    }

    /**
     * Preference order is device language, then the session's lang, then the first key in the map,
     * then "es". Example: the device is "fr", the terms map holds "es" and "en", and info.lang is
     * "en", so "en" is returned. With an empty map "es" is returned and the lookup finds no terms.
     */
    private fun termsLang(info: SessionInfo): String {
        val device = Locale.getDefault().language
        return when {
            info.terms.containsKey(device) -> device
            info.terms.containsKey(info.lang) -> info.lang
            else -> info.terms.keys.firstOrNull() ?: "es"
        }
    }

    /**
     * Sends the chosen language and that language's terms version together with the name. Returns
     * without any feedback when no terms exist for the language; TermsView blocks that case before
     * calling.
     */
    private fun accept(info: SessionInfo, name: String) {
        val lang = termsLang(info)
        val terms = info.terms[lang] ?: return
        busy = true
        lifecycleScope.launch {
            val result =
                withContext(Dispatchers.IO) { runCatching { Api.accept(info.code, name, lang, terms.version) } }
            // Cleared before the result is handled, so whichever Terms step follows has its button
            // enabled again.
            busy = false
            result
                .onSuccess { token ->
                    Prefs.save(this@MainActivity, info.code, token, name)
                    Assist.session =
                        Assist.Session(info.code, token, name, info.techName)
                    step = afterTerms()
                }
                .onFailure { e ->
                    val err = (e as? ApiError)?.error ?: "network"
                    // "expired", "not_found" and "ended" end at an Error screen; ErrorView falls
                    // back to the not-found texts for "not_found". Every other failure returns to
                    // Terms with a banner. Each of these builds a new Terms instance, so the name
                    // and the checkbox start empty again.
                    when (err) {
                        "expired", "not_found", "ended",
                        -> step = Step.Error(err, info.code)
                        "terms_changed" -> {
                            // If the refetch fails, getOrNull ?: info keeps the previous session
                            // info, so the terms_changed banner still appears.
                            val fresh =
                                withContext(Dispatchers.IO) { runCatching { Api.session(info.code) } }.getOrNull()
                                    ?: info
                            step = Step.Terms(fresh, R.string.err_terms_changed)
                        }
                        "name_required" ->
                            step = Step.Terms(info, R.string.err_name)
                        else -> step = Step.Terms(info, R.string.err_network)
                    }
                }
        }
    }

    /**
     * Skips the explainer when the overlay permission is already granted.
     */
    private fun afterTerms(): Step =
        if (Settings.canDrawOverlays(this)) Step.Ready else Step.Marks

    private fun openOverlaySettings() {
        // The package: URI opens this app's own overlay permission page; the return is handled by
        // overlayLauncher.
        overlayLauncher.launch(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ),
        )
    }

    private fun startShare() {
        // Clearing the error also hides ReadyView's "capture" failure banner as soon as a new
        // attempt starts.
        Assist.update { it.copy(error = null) } // clear any previous error before a new start
        val needsNotif =
            Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
        // Below API 33 there is no runtime notification permission, so capture starts at once.
        if (needsNotif) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        else launchCapture()
    }

    private fun launchCapture() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // createScreenCaptureIntent shows the system consent dialog; its answer arrives in
        // captureLauncher.
        captureLauncher.launch(mpm.createScreenCaptureIntent())
    }

    // --- Compose screens ---
    @Composable
    private fun AssistScreen() {
        // collectAsState recomposes this screen on every Live change pushed by the service.
        val live by Assist.live.collectAsState()
        // The technician's name from the session or the terms step, else a generic label.
        val tech = Assist.session?.techName?.takeIf { it.isNotBlank() }
            ?: (step as? Step.Terms)?.info?.techName?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.your_technician)

        // An auth error drops the saved session and reloads it by code, or returns to code entry.
        LaunchedEffect(live.error) {
            // The effect runs when live.error changes to "auth". loadSession then resets Live,
            // which clears the error, so a later auth error triggers the effect again.
            if (live.error == "auth") {
                val code = Assist.session?.code
                Prefs.clear(this@MainActivity)
                Assist.session = null
                if (code != null) loadSession(code) else step = Step.Code
            }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = Paper) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 20.dp),
            ) {
                Brand()
                Spacer(Modifier.height(28.dp))
                // Caps the content width at 560dp on wide screens; the outer Column scrolls
                // vertically when content is taller than the screen.
                Column(modifier = Modifier.widthIn(max = 560.dp)) {
                    // Precedence is ended, then sharing, then "replaced", then `step`. A "capture"
                    // error does not replace the screen; it only shows a banner inside Ready.
                    when {
                        live.ended -> EndedView()
                        live.sharing -> SharingView(live, tech)
                        live.error == "replaced" -> ErrorView("replaced", null)
                        else -> when (val s = step) {
                            Step.Code -> CodeView()
                            Step.Loading -> Body(stringResource(R.string.loading))
                            is Step.Error -> ErrorView(s.kind, s.code)
                            is Step.Terms -> TermsView(s, tech)
                            Step.Marks -> MarksStep(tech)
                            Step.Ready -> ReadyView(tech, live.error == "capture")
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Brand() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(12.dp)
                    .background(Signal, CircleShape),
            )
            Spacer(Modifier.size(10.dp))
            // Brand row: the Signal dot followed by the app name, shown above every screen.
            Text(
                text = stringResource(R.string.app_name),
                color = Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    @Composable
    private fun Title(text: String) {
        Text(text, color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    }

    @Composable
    private fun Body(text: String, modifier: Modifier = Modifier) {
        // The caller's modifier comes first, and 12dp of top padding is added after it.
        Text(text, color = Ink2, fontSize = 17.sp, lineHeight = 25.sp, modifier = modifier.padding(top = 12.dp))
    }

    @Composable
    private fun ErrorText(text: String) {
        Text(text, color = Danger, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
    }

    @Composable
    private fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Go,
                contentColor = Color.White,
            ),
        ) {
            Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    private fun SecondaryButton(text: String, color: Color = Ink, onClick: () -> Unit) {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            // `color` tints only the label text; the outline keeps the button's default style.
            Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    // --- Code entry ---
    @Composable
    private fun CodeView() {
        // Local to CodeView, so the typed code is lost whenever another screen replaces this one.
        var code by remember { mutableStateOf("") }
        var invalid by remember { mutableStateOf(false) }
        Title(stringResource(R.string.code_title))
        Body(stringResource(R.string.code_hint))
        // Input is filtered to digits and cut to nine. Example: pasting "123 456 7890" leaves
        // "123456789". Any edit hides the invalid message.
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it.filter(Char::isDigit).take(9)
                invalid = false
            },
            label = { Text(stringResource(R.string.code_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            textStyle = TextStyle(color = Ink, fontSize = 24.sp, letterSpacing = 3.sp),
        )
        if (invalid) ErrorText(stringResource(R.string.code_invalid))
        PrimaryButton(stringResource(R.string.continue_btn), enabled = true) {
            // The button is never disabled; a short code shows the invalid message instead of
            // loading.
            if (code.length == 9) loadSession(code) else invalid = true
        }
    }

    // --- Error and edge states ---
    @Composable
    private fun ErrorView(kind: String, code: String?) {
        // Unknown kinds, including "not_found", use the not-found texts.
        val (title, body) = when (kind) {
            "expired" -> R.string.err_expired_title to R.string.err_expired
            "replaced" -> R.string.err_replaced_title to R.string.err_replaced
            "ended" -> R.string.err_ended_title to R.string.err_ended
            "network" -> R.string.err_network_title to R.string.err_network
            else -> R.string.err_not_found_title to R.string.err_not_found
        }
        Title(stringResource(title))
        Body(stringResource(body))
        // Only a network failure with a known code offers a retry. The "replaced" view passes a
        // null code, so it never shows one.
        if (kind == "network" && code != null) {
            PrimaryButton(stringResource(R.string.retry), enabled = true) { loadSession(code) }
        }
        SecondaryButton(stringResource(R.string.other_code)) {
            // Resetting Live is needed for "replaced": otherwise AssistScreen's live.error branch
            // would keep this view on screen after `step` changes.
            Assist.update { Assist.Live() }
            step = Step.Code
        }
    }

    // --- Terms and name ---
    @Composable
    private fun TermsView(s: Step.Terms, tech: String) {
        val lang = termsLang(s.info)
        // Null when the map has no entry for the chosen language. The box then shows only its
        // heading, and accepting reports err_network.
        val terms = s.info.terms[lang]
        // Keyed on `s`, so each new Terms step (a load or a failed accept) resets the name,
        // checkbox and banner.
        var name by remember(s) { mutableStateOf("") }
        var agree by remember(s) { mutableStateOf(false) }
        var error by remember(s) { mutableStateOf(s.message) }

        Title(stringResource(R.string.terms_title, tech))
        Body(stringResource(R.string.terms_lede, tech))

        // The terms text in the chosen language.
        Column(
            modifier = Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .border(1.dp, Line, RoundedCornerShape(16.dp))
                .padding(18.dp),
        ) {
            Text(stringResource(R.string.terms_heading), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (terms != null) HtmlText(terms.html)
        }

        // The name is limited to 80 characters, and editing it hides the banner.
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it.take(80)
                error = null
            },
            label = { Text(stringResource(R.string.name_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clickable {
                    // Tapping anywhere on the row toggles agreement, just like the checkbox, and
                    // both hide the banner.
                    agree = !agree
                    error = null
                },
        ) {
            Checkbox(
                checked = agree,
                onCheckedChange = {
                    agree = it
                    error = null
                },
                colors = CheckboxDefaults.colors(checkedColor = Go),
            )
            Text(stringResource(R.string.agree_label), color = Ink, fontSize = 16.sp)
        }

        // Shows either the banner passed in by the step or the result of the last local check.
        error?.let { ErrorText(stringResource(it)) }

        PrimaryButton(stringResource(R.string.accept_btn), enabled = !busy) {
            // Whitespace is collapsed before checking. Example: "  x  " becomes "x", which has
            // length 1, so err_name is shown. The checks run in order: name, agreement, then
            // terms.
            val clean = name.trim().replace(Regex("\\s+"), " ")
            when {
                clean.length < 2 -> error = R.string.err_name
                !agree -> error = R.string.err_agree
                terms == null -> error = R.string.err_network
                else -> accept(s.info, clean)
            }
        }

        // Shows the code in groups of three: "123456789" becomes "123 456 789".
        Text(
            stringResource(R.string.code_label) + ": " +
                s.info.code.chunked(3).joinToString(" "),
            color = Ink2,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
        )
    }

    /** Terms HTML rendered as styled text in a TextView. */
    @Composable
    private fun HtmlText(html: String) {
        // The colour is converted once. factory builds the TextView a single time, while update
        // sets new styled text (compact HTML mode) whenever html changes.
        val color = Ink2.toArgb()
        AndroidView(
            factory = { ctx ->
                TextView(ctx).apply {
                    textSize = 15f
                    setLineSpacing(0f, 1.25f)
                    setTextColor(color)
                }
            },
            update = { it.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
        )
    }

    // --- Marks explainer and permission ---
    @Composable
    private fun MarksStep(tech: String) {
        Title(stringResource(R.string.marks_title, tech))
        Body(stringResource(R.string.marks_body, tech))
        // Both buttons lead to Ready: Allow goes through the settings page and overlayLauncher,
        // Skip goes straight there without the permission.
        PrimaryButton(stringResource(R.string.marks_allow)) { openOverlaySettings() }
        SecondaryButton(stringResource(R.string.marks_skip)) { step = Step.Ready }
    }

    // --- One-tap send ---
    @Composable
    private fun ReadyView(tech: String, failed: Boolean) {
        // Uses the first word of the saved name, or an empty string when no session is set.
        val first = Assist.session?.name?.substringBefore(' ').orEmpty()
        Title(stringResource(R.string.ready_title, first))
        Body(stringResource(R.string.share_hint, tech))
        if (failed) ErrorText(stringResource(R.string.share_failed))
        PrimaryButton(stringResource(R.string.share_btn), enabled = true) { startShare() }
    }

    // --- Live in-progress ---
    @Composable
    private fun SharingView(live: Assist.Live, tech: String) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.size(12.dp).background(Signal, CircleShape))
            // The title changes from waiting to active once live.techPresent becomes true.
            Text(
                stringResource(
                    if (live.techPresent) R.string.sharing_title else R.string.sharing_waiting,
                    tech,
                ),
                color = Ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
            )
        }
        Body(stringResource(R.string.sharing_body, tech))

        Column(
            modifier = Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .border(1.dp, Line, RoundedCornerShape(16.dp))
                .padding(18.dp),
        ) {
            Text(
                stringResource(
                    if (live.marksOn) R.string.marks_on else R.string.marks_off,
                    tech,
                ),
                color = Ink,
                fontSize = 16.sp,
                lineHeight = 23.sp,
            )
            // Shown only while marks are off. After a grant in settings, overlayLauncher sees
            // sharing in progress and refreshes the overlay instead of changing `step`.
            if (!live.marksOn) {
                SecondaryButton(stringResource(R.string.marks_enable)) {
                    // Already granted: just re-check the overlay; otherwise ask for the grant.
                    if (Settings.canDrawOverlays(this@MainActivity)) {
                        ShareService.refreshOverlay(this@MainActivity)
                    } else {
                        openOverlaySettings()
                    }
                }
            }
        }
        // Only asks ShareService to stop; this view stays until Live reports a change.
        SecondaryButton(stringResource(R.string.stop_btn), color = Danger) {
            ShareService.stop(this@MainActivity)
        }
    }

    // --- Stopped ---
    @Composable
    private fun EndedView() {
        // Clears the in-memory session and resets Live, so the ended flag no longer wins in
        // AssistScreen. The data saved by Prefs is not cleared here.
        Title(stringResource(R.string.ended_title))
        Body(stringResource(R.string.ended_body))
        SecondaryButton(stringResource(R.string.other_code)) {
            Assist.session = null
            Assist.update { Assist.Live() }
            step = Step.Code
        }
    }
}
