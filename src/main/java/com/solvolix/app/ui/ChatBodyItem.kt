/*
 * Returns a LazyItemScope lambda rather than a plain composable, so a LazyColumn can take it as
 * one item. The input state belongs to the caller. Tapping a suggestion replaces whatever text is
 * already in the field rather than appending to it. Colours and fonts come from shared theme
 * values such as TextMain, NeonCyan, Gold and SpaceGrotesk.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.R

// Empty-chat header: logo, title, tagline and example prompts that fill the input when tapped.
internal fun ChatBodyItem(input: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
            Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With a null contentDescription, accessibility services treat the logo as
                // decorative. The clip rounds its corners at 20dp.
                Image(painterResource(R.drawable.solvolix_logo),
                    contentDescription = null, modifier = Modifier.size(88.dp).clip(RoundedCornerShape(20.dp)))
                Spacer(Modifier.height(12.dp))
                // Bottom alignment lines the 17sp "AI" up with the foot of the 32sp title instead
                // of its top.
                Row(verticalAlignment = Alignment.Bottom) {
                    // A zero offset with a 22px blur spreads the cyan shadow evenly around the
                    // letters, so it reads as a glow rather than a drop shadow.
                    Text(
                        "SOLVOLIX", color = TextMain, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                        fontFamily = SpaceGrotesk, letterSpacing = 5.sp,
                        style = TextStyle(shadow = Shadow(color = NeonCyan.copy(alpha = 0.45f), offset = Offset.Zero, blurRadius = 22f))
                    )
                    Spacer(Modifier.width(7.dp))
                    // The 4dp bottom padding lifts "AI" slightly off the shared bottom edge.
                    Text(
                        "AI", color = Gold, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = SpaceGrotesk, letterSpacing = 1.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                IntelligenceTagline(Modifier.padding(top = 3.dp), fontSize = 10.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("Demandez n'importe quoi — vidéos, images, musique, documents.",
                       "Ask for anything — videos, images, music, documents."),
                    color = TextDim, fontSize = 15.5.sp
                )
                Spacer(Modifier.height(20.dp))
                // One tappable chip is drawn per entry in this list, and the list is rebuilt on
                // each recomposition.
                listOf(
                    tr("Crée une vidéo du coucher de soleil sur l'océan, 8 secondes",
                       "Create a video of sunset over the ocean, 8 seconds"),
                    tr("Fais un budget Excel professionnel pour ma boutique",
                       "Make a professional Excel budget for my shop"),
                    tr("Compose une chanson afrobeat sur la Guinée",
                       "Compose an afrobeat song about Guinea")
                ).forEach { s ->
                    Text(
                        s, color = NeonCyanSoft, fontSize = 14.sp,
                        textAlign = TextAlign.Left,
                        modifier = Modifier
                            .widthIn(max = 480.dp)
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Panel.copy(alpha = 0.5f))
                            .border(1.dp, Color(0x2E37E6FF), RoundedCornerShape(10.dp))
                            .clickable { input.value = s }
                            .padding(horizontal = 16.dp, vertical = 11.dp)
                    )
                }
            }
        }
