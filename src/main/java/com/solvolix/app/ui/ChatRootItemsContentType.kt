/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.solvolix.app.ui

object ChatRootItemsContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
