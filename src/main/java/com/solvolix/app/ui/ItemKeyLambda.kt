/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.solvolix.app.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
