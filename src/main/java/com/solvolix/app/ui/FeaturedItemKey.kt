/*
 * Turns a per-skill key function into an index lookup over the given skill list.
 */
package com.solvolix.app.ui

import com.solvolix.app.data.Skill

private class FeaturedItemKey(private val key: (Any) -> Any, private val items: List<Skill>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
      return key(items[index])
  }
}
