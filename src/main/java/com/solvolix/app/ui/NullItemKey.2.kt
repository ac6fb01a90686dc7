package com.solvolix.app.ui

private object NullItemKey : ((Any?) -> Any?) {
    /**
     * Returns null for every item, whatever its type or value.
     */
    override fun invoke(item: Any?) = null
}
