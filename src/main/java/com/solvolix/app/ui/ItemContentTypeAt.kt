/*
 * Turns a content-type function on items into a lookup by list index.
 */
package com.solvolix.app.ui

private class ItemContentTypeAt(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
