/*
 * Turns a per-skill content-type function into an index lookup over the given skills.
 */
package com.solvolix.app.ui

import com.solvolix.app.data.Skill

private class SkillItemContentType(private val contentType: (Any) -> Any, private val items: List<Skill>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
      return contentType(items[index])
  }
}
