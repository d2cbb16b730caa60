package com.fendaza.anouk.features.cards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fendaza.anouk.core.DayFormat
import com.fendaza.anouk.core.TimelineEvent
import com.fendaza.anouk.ui.AnoukType
import com.fendaza.anouk.ui.Tint
import kotlinx.coroutines.delay

private val Ink = Color(0xFF0B1035)

// Vertical list of timeline events, each with an icon dot, a title and a subtitle.
// Rows fade and slide in one after another while revealed; a line links each dot to the next.
@Composable
private fun JournalEvents(list: List<TimelineEvent>, tint: Tint, revealed: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        list.forEachIndexed { index, event ->
            val appear = remember { Animatable(0f) }
            // Hiding snaps the row back to hidden, so the next reveal replays the entrance. The
            // animation state belongs to the row's position in the list, not to the event.
            LaunchedEffect(revealed) {
                if (!revealed) appear.snapTo(0f) else {
                    // The stagger is capped at 12 rows, so no row waits more than 540 ms (12 ×
                    // 45). Row 20 starts together with row 12.
                    delay(minOf(index, 12) * 45L)
                    appear.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 380f))
                }
            }
            val last = index == list.lastIndex
            Row(
                modifier = Modifier.fillMaxWidth()
                    .graphicsLayer { alpha = appear.value; translationY = (1 - appear.value) * 14.dp.toPx() }
                    .drawBehind {
                        // The connector starts below the 30 dp dot at its centre (x = 15 dp) and
                        // runs to the row's bottom. The last row draws none.
                        if (!last) drawLine(tint.deep.copy(alpha = 0.25f),
                            Offset(15.dp.toPx(), 30.dp.toPx()), Offset(15.dp.toPx(), size.height),
                            strokeWidth = 1.5.dp.toPx())
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                val isSession = event.kind == "session"
                Box(modifier = Modifier.size(30.dp).background(
                    if (isSession) tint.deep else Color.White.copy(alpha = 0.75f), CircleShape),
                    contentAlignment = Alignment.Center) {
                    Icon(eventIcon(event.kind), null, modifier = Modifier.size(16.dp),
                        tint = if (isSession) Color.White else tint.deep)
                }
                // The gap between rows comes from this bottom padding rather than from column
                // spacing, so the connector crosses it.
                Column(modifier = Modifier.padding(top = 4.dp, bottom = if (last) 0.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text(event.title, style = AnoukType.body(15, FontWeight.SemiBold), color = Ink)
                    // With no member name, only the date shows and no separator is added.
                    val who = listOfNotNull(event.memberName, DayFormat.dateTime(event.at)).joinToString(" · ")
                    Text(who, style = AnoukType.body(13), color = tint.deep.copy(alpha = 0.85f))
                }
            }
        }
    }
}
