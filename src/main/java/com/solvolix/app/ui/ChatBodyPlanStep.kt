/*
 * Adapts a four-argument callback to ChatViewModel.clickPlanStep, passing the three integers and
 * the step text straight through.
 */
package com.solvolix.app.ui

import com.solvolix.app.ChatViewModel

internal class ChatBodyPlanStep(private val vm: ChatViewModel) : (Int, Int, Int, String) -> Unit {
                override fun invoke(a: Int, b: Int, c: Int, step: String) { vm.clickPlanStep(a, b, c, step) }
            }
