/*
 * Renders the skill at a list index as a card in the given language, passing false to SkillCard.
 */
package com.solvolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solvolix.app.data.Skill

private class SkillItem(private val items: List<Skill>, private val lang: String) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
      SkillCard(items[index], lang, false)
  }
}
