package com.solvolix.app.ui

/**
 * Content-type function that returns null for every item passed in.
 */
private object NullItemContentType : (Any) -> Nothing? {
  override fun invoke(it: Any): Nothing? = null
}
