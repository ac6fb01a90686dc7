package com.solvolix.app.ui

/**
 * Every item maps to null; the argument is never read.
 */
private object NullItemKey : (Any) -> Nothing? {
  override fun invoke(it: Any): Nothing? = null
}
