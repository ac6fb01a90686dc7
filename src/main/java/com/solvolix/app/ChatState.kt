/*
 * Holds, as one immutable value, everything the chat screen shows: conversations and the selected
 * one, messages, models and the chosen model, balance, streaming progress, a pending attachment,
 * send-retry and error flags, and the state of remote control of a computer.
 */
package com.solvolix.app

import com.solvolix.app.data.Conversation
import com.solvolix.app.data.DeviceInfo
import com.solvolix.app.data.DevicePermission
import com.solvolix.app.data.Message
import com.solvolix.app.data.ModelInfo
import com.solvolix.app.data.PendingAttachment

/**
 * The defaults describe an idle, empty screen: no conversation selected, nothing streaming or
 * uploading, zero balance and no remote device. Being a data class, it is changed through
 * copy(...) with named fields, and equality compares every field.
 */
data class ChatState(
    val conversations: List<Conversation> = emptyList(),
    val convId: Int? = null,
    val messages: List<Message> = emptyList(),
    val models: List<ModelInfo> = emptyList(),
    val modelId: String = "minimax-m3.1-flash",
    val balance: Double = 0.0,
    val streaming: Boolean = false,
    val thinking: String = "",
    val activity: String? = null,
    val elapsed: Int = 0,
    val attachment: PendingAttachment? = null,
    val uploading: Boolean = false,
    val sendQueued: Boolean = false,  // 发送已排队，等待重发
    val inputRestore: String? = null, // 待回填输入框的文字
    val error: String? = null,
    val loading: Boolean = false,
    val devices: List<DeviceInfo> = emptyList(),  // 我的设备
    val pcConvIds: Set<Int> = emptySet(),         // 来自电脑的会话 id
    val remoteDevice: String? = null,             // 正在远程控制的电脑 id
    val pendingPermission: DevicePermission? = null, // 待手机端裁决的远程操作
    val offlineRetry: String? = null,             // 待重发的用户消息
    /** 全局远程授权 */
    val remoteGlobal: Boolean = false,
    /** 电脑端正在执行远程指令 */
    val remoteBusy: Boolean = false,
    /** 远程操作进度/提示 */
    val remoteNotice: String? = null,
)
