/*
 * Draws the interactive blocks attached to a chat message: multiple-choice questions and
 * step-by-step plans. UiEventViews walks the message's event list and picks a box by the event's
 * type string. It reads each event's state from fields on the Message and passes it to ChoiceBox
 * or PlanBox. Each box turns a tap into a local callback, which is wrapped so the caller gets the
 * event index plus the option or step index and its string. Nothing here keeps state, so a tap
 * only changes the view once the caller updates the Message and recomposes. Each box sets its
 * layout direction from its own text.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvolix.app.data.Message
import com.solvolix.app.data.UiEvent

@Composable
fun UiEventViews(
    m: Message,
    msgIndex: Int,
    onChoice: (eventIndex: Int, optionIndex: Int, optionValue: String) -> Unit,
    onPlan: (eventIndex: Int, stepIndex: Int, action: String) -> Unit,
) {
    // A null event list and an empty one both draw nothing and return before any layout is
    // emitted.
    val events = m.ui_events ?: return
    if (events.isEmpty()) return
    // The list position ei is the key into uiAnswered, uiChosen and uiRunningEvent, so reordering
    // events would attach state to the wrong block; events whose type is neither string are
    // skipped silently.
    events.forEachIndexed { ei, ev ->
        when (ev.type) {
            "choices" -> {
                val answered = m.uiAnswered.contains(ei)
                // chosen is null when no entry exists for this event, and then no option is
                // highlighted.
                val chosen = m.uiChosen[ei]
                ChoiceBox(
                    ev = ev,
                    answered = answered,
                    chosen = chosen,
                    onTap = { oi, value -> onChoice(ei, oi, value) },
                )
            }
            "plan" -> {
                // Only the event that is currently running shows a running step
                val runningStep = if (m.uiRunningEvent == ei) m.uiRunningStep else null
                // The same message-wide set is handed to every plan event, so a done index marks
                // the step at that position in each plan of the message.
                val doneSteps = m.uiDoneSteps
                PlanBox(
                    ev = ev,
                    runningStep = runningStep,
                    doneSteps = doneSteps,
                    onRun = { si, action -> onPlan(ei, si, action) },
                )
            }
        }
    }
}

/**
 * Draws one question with its options as tappable rows. The whole box becomes inert and dimmed
 * once answered is true, and chosen picks the highlighted row.
 */
@Composable
private fun ChoiceBox(
    ev: UiEvent,
    answered: Boolean,
    chosen: Int?,
    onTap: (Int, String) -> Unit,
) {
    // A null prompt becomes empty, which both hides the heading below and is what isRtlText
    // examines for the box direction.
    val prompt = ev.prompt.orEmpty()
    val rtlPrompt = isRtlText(prompt)
    // The box follows the writing direction of its prompt
    CompositionLocalProvider(
        LocalLayoutDirection provides
            (if (rtlPrompt) LayoutDirection.Rtl else LayoutDirection.Ltr)
    ) {
    // The outer border fades from alpha 0.35 to 0.15 once the question is answered.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF0A1224))
            .border(
                1.dp,
                NeonCyan.copy(alpha = if (answered) 0.15f else 0.35f),
                RoundedCornerShape(14.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank prompt drops the heading and its spacer, so the options start at the top of the
        // box.
        if (prompt.isNotBlank()) {
            Text(
                prompt,
                color = if (answered) TextDim else TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = if (rtlPrompt) TextAlign.Right else TextAlign.Left,
            )
            Spacer(Modifier.height(8.dp))
        }
        ev.options.forEachIndexed { oi, op ->
            val label = op.label ?: op.value ?: ""
            // Label and value fall back to each other: an option with only value "yes" shows and
            // reports "yes", and one with neither shows an empty row that reports an empty string.
            val value = op.value ?: op.label ?: ""
            val isChosen = chosen == oi
            // Each option aligns its own text by its label's direction, independently of the box
            // direction set from the prompt.
            val rtlOpt = isRtlText(label)
            // Styling is checked in priority order, chosen then answered then default, so the
            // chosen row stays gold after answering; clicks are disabled on every row, the chosen
            // one included, once answered is true.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        when {
                            isChosen -> Brush.linearGradient(listOf(Gold.copy(alpha = 0.22f), Gold.copy(alpha = 0.08f)))
                            answered -> SolidColor(Panel.copy(alpha = 0.35f))
                            else -> Brush.linearGradient(listOf(Color(0xFF123049), Color(0xFF0B1630)))
                        }
                    )
                    .border(
                        1.dp,
                        if (isChosen) Gold.copy(alpha = 0.75f)
                        else if (answered) TextDim.copy(alpha = 0.2f)
                        else NeonCyan.copy(alpha = 0.55f),
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(enabled = !answered) { onTap(oi, value) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Text colour follows the same chosen, answered, default priority as the row
                // background.
                val txtColor = when {
                    isChosen -> GoldSoft
                    answered -> TextDim
                    else -> NeonCyanSoft
                }
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = txtColor,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = if (rtlOpt) TextAlign.Right else TextAlign.Left,
                )
                // Only the chosen row gets the trailing check mark, after an 8 dp gap.
                if (isChosen) {
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        VyIcons.Check,
                        contentDescription = null,
                        tint = Gold,
                        modifier = Modifier.size(15.dp),
                    )
                }
            }
        }
    }
    }
}

/**
 * Draws a titled list of steps, each of which can be tapped to run its action. A step that is
 * running or already done cannot be tapped. Progress is shown by a numbered badge and a trailing
 * marker.
 */
@Composable
private fun PlanBox(
    ev: UiEvent,
    runningStep: Int?,
    doneSteps: Set<Int>,
    onRun: (Int, String) -> Unit,
) {
    val title = ev.title
    // The direction source is the title whenever it is non-null, even if blank; only a null title
    // falls back to the first step's label, for example "Install", and with no steps it is empty.
    val firstLabel = title ?: ev.steps.firstOrNull()?.label.orEmpty()
    val rtlBox = isRtlText(firstLabel)
    // The box follows the writing direction of its title, or of the first step without one
    CompositionLocalProvider(
        LocalLayoutDirection provides
            (if (rtlBox) LayoutDirection.Rtl else LayoutDirection.Ltr)
    ) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF0A1224))
            .border(1.dp, Gold.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null or blank title hides the heading; a blank one still decided the direction above.
        if (!title.isNullOrBlank()) {
            Text(
                title,
                color = Gold,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = if (rtlBox) TextAlign.Right else TextAlign.Left,
            )
            Spacer(Modifier.height(8.dp))
        }
        ev.steps.forEachIndexed { si, step ->
            val label = step.label ?: step.action ?: ""
            // Label and action fall back to each other as options do; action is the string passed
            // to onRun.
            val action = step.action ?: step.label ?: ""
            // runningStep is null unless this event is the message's running event, so at most one
            // step here can match.
            val isRunning = runningStep == si
            val isDone = doneSteps.contains(si)
            // A row is clickable only while it is neither running nor done; done rows get a
            // fainter background and the running row a gold border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        when {
                            isDone -> Panel.copy(alpha = 0.3f)
                            else -> Panel.copy(alpha = 0.55f)
                        }
                    )
                    .border(
                        1.dp,
                        if (isRunning) Gold.copy(alpha = 0.6f) else Panel2,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(enabled = !isRunning && !isDone) { onRun(si, action) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge shows the 1-based position, so si 0 shows "1", and it is replaced by a
                // green check once the step is done.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(
                            if (isDone) OnlineGreen.copy(alpha = 0.18f)
                            else NeonCyan.copy(alpha = 0.14f)
                        )
                        .border(
                            1.dp,
                            if (isDone) OnlineGreen.copy(alpha = 0.5f)
                            else NeonCyan.copy(alpha = 0.4f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isDone) {
                        Icon(
                            VyIcons.Check,
                            contentDescription = null,
                            tint = OnlineGreen,
                            modifier = Modifier.size(12.dp),
                        )
                    } else {
                        Text(
                            "${si + 1}",
                            color = NeonCyan,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // Step labels are aligned by textAlignFor on each label rather than by the box
                // direction, and done labels are dimmed.
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = if (isDone) TextDim else TextMain,
                    fontSize = 14.5.sp,
                    textAlign = textAlignFor(label),
                )
                Spacer(Modifier.width(8.dp))
                // Running is checked first, so a step that is both running and done shows the
                // spinner; the play glyph marks steps that can still be tapped.
                when {
                    isRunning -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Gold,
                            strokeWidth = 1.5.dp,
                        )
                    }
                    isDone -> {
                        Text("✓", color = OnlineGreen, fontSize = 13.sp)
                    }
                    else -> {
                        Text("▶", color = GoldSoft, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    }
}
