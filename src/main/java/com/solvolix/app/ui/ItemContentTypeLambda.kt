/*
 * Adapts a per-item content-type function to index-based lookup by applying it to items[index].
 */
package com.solvolix.app.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
