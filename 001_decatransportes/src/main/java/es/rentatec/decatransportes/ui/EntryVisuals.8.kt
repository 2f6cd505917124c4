/*
 * Wraps a module's entry screen in a full-screen frame with a header bar above the caller's
 * content. The header holds a back-to-modules button and, depending on the width available after
 * font scaling, either a brand block or a plain muted module label. The busy flag blocks both
 * return paths to the chooser: the header button and system back. In landscape the content is
 * centered and capped at 760dp wide; in portrait it takes the full width.
 */
package es.rentatec.decatransportes.ui

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.R

/**
 * Muted slate color for the plain module label shown in narrow headers.
 */
private val EntryMuted = Color(0xFF63738A)
/**
 * The caller supplies the selected module, the busy state, the chooser callback and the body; the
 * frame owns only the header and the layout.
 */
@Composable
private fun ModuleEntryFrame(
    selectedModuleId: ModuleId,
    busy: Boolean,
    onBackToChooser: () -> Unit,
    content: @Composable () -> Unit,
) {
    val accessibilityNavigation = LocalAccessibilityNavigation.current
    // System back is enabled or disabled only by the accessibility navigation setting; like the
    // header button, it does not reopen the chooser while busy.
    BackHandler(enabled = accessibilityNavigation.backHandlersEnabled) {
        // Busy is read when back is pressed, not when the handler is registered, so a press during
        // work is swallowed rather than passed on to the system.
        if (!busy) onBackToChooser()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .background(Color(0xFFF7F8FA)),
    ) {
        val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        val maxContentWidth = if (isLandscape) 760.dp else Int.MAX_VALUE.dp
        val moduleLabel = selectedModuleId.rotulo()
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Wide headers (measured in font-scaled dp) show the brand block instead of the plain label.
            val generous = maxWidth / LocalDensity.current.fontScale >= 620.dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .padding(horizontal = if (generous) 24.dp else 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy, matching the guard on system back; the 44dp minimum height
                // keeps a usable touch target.
                TextButton(
                    onClick = onBackToChooser,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("entry-back-modules"),
                    enabled = !busy,
                    content = {
                        Text(
                            text = stringResource(R.string.launcher_back_to_modules),
                            color = Color(0xFF334155),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )

                // Weighted spacer pushes the brand or label to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                if (generous) {
                    // The brand block receives the uppercased label in its compact form.
                    VultorEntryBrand(moduleLabel = moduleLabel.uppercase(), compact = true)
                } else {
                    Text(
                        text = moduleLabel,
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .widthIn(max = 230.dp),
                        color = EntryMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        if (isLandscape) {
            // TopCenter centers the width-capped column horizontally on wide landscape screens.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Column(modifier = Modifier.widthIn(max = maxContentWidth).fillMaxSize()) {
                    content()
                }
            }
        } else {
            content()
        }
    }
}
