package com.solvolix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Section header item; callers pass tr with the French label first and the English second. The
 * larger top padding keeps the header closer to the rows below it.
 */
@Composable
internal fun SectionTitle(text: String) {
                Text(text, color = Ember, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                    modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
            }
