package com.solvolix.app.ui

// Default content type for lazy list items: every item gets null.
/**
 * Every item maps to null; the argument is never read.
 */
object NullContentType : (Any?) -> Any? {
    /**
     * A null content type for every item puts all rows in one shared reuse pool.
     * Returns null for every item, whatever its type or value.
     */
    override operator fun invoke(item: Any?): Any? = null
}
