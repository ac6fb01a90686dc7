/*
 * Adapts a four-argument callback to ChatViewModel.clickChoice, forwarding every argument
 * unchanged and in the same order.
 */
package com.solvolix.app.ui

import com.solvolix.app.ChatViewModel

internal class ChatBodyChoice(private val vm: ChatViewModel) : (Int, Int, Int, String) -> Unit {
                override fun invoke(a: Int, b: Int, c: Int, v: String) { vm.clickChoice(a, b, c, v) }
            }
