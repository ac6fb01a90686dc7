package com.solvolix.app.ui

// Default content type for lazy list items: every item gets null.
object NullItemKey : (Any?) -> Any? {
    /**
     * A null content type for every item puts all rows in one shared reuse pool.
     */
    override operator fun invoke(item: Any?): Any? = null
}
