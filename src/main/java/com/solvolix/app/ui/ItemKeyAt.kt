/*
 * Turns a key function on items into a key lookup by list index.
 */
package com.solvolix.app.ui

private class ItemKeyAt(private val key: ((Any?) -> Any), private val items: List<Any?>) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
