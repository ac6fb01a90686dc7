/*
 * Turns a per-conversation key function into a lookup by index over the given list.
 */
package com.solvolix.app.ui

import com.solvolix.app.data.Conversation

class ChatRootItemKey(private val key: (Conversation) -> Any, private val items: List<Conversation>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
