package com.solvolix.app

import com.solvolix.app.data.Artifact
import com.solvolix.app.data.UiEvent
import com.solvolix.app.data.json
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Events streamés d'une exécution, réduits vers l'état de l'écran. */
internal class StreamRunCollector(
    private val cid: Int?,
    private val viewModel: ChatViewModel,
    private val text: String,
) : FlowCollector<JsonObject> {
    private var think = ""
    private var md = ""
    var runError: String? = null

    override suspend fun emit(value: JsonObject) {
        // Types not listed below are ignored.
        val tp = value["type"]?.jsonPrimitive?.content
        when (tp) {
            "progress" -> {
                viewModel._state.value = viewModel._state.value.copy(
                    activity = value["text"]?.jsonPrimitive?.content
                        ?: value["tool"]?.jsonPrimitive?.content)
                viewModel.updatePending { it.copy(activity = viewModel._state.value.activity) }
            }
            // Outil en cours.
            "tool_start" -> {
                viewModel._state.value = viewModel._state.value.copy(
                    activity = value["tool"]?.jsonPrimitive?.content)
                viewModel.updatePending { it.copy(activity = viewModel._state.value.activity) }
            }
            // Fin d'outil : on efface l'outil en cours et on ajoute l'artifact éventuel.
            "tool_done" -> {
                viewModel._state.value = viewModel._state.value.copy(activity = null)
                viewModel.updatePending { it.copy(activity = null) }
                (value["artifact"] as? JsonObject)?.let {
                    // A malformed artifact throws out of emit here, since no try surrounds it.
                    json.decodeFromString(Artifact.serializer(), it.toString())
                }?.let { art ->
                    viewModel.updatePending { m -> m.copy(artifacts = (m.artifacts ?: emptyList()) + art) }
                }
            }
            // Permission demandée : refetch.
            "permission" -> viewModel.fetchPermissionsNow()
            "delta" -> {
                // A delta without text appends nothing, but the pending message is still redrawn.
                md += value["text"]?.jsonPrimitive?.content.orEmpty()
                // Progressif : la réponse se construit à l'écran.
                viewModel.updatePending { m -> m.copy(content = md) }
            }
            "done" -> {
                val cidNew = value["conversation_id"]?.jsonPrimitive?.content?.toIntOrNull()
                // Falls back to "credits", then 0.0. The same figure comes off the balance:
                // balance 10.0 and charged 1.5 leave 8.5.
                val charged = value["charged"]?.jsonPrimitive?.content?.toDoubleOrNull()
                    ?: value["credits"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
                val arts = value["artifacts"]?.let {
                    json.decodeFromString(ChatViewModel.ListSerializerArtifact, it.toString())
                }
                val log = value["tool_log"]?.let {
                    json.decodeFromString(ChatViewModel.ListSerializerTool, it.toString())
                }
                val finalText = ChatViewModel.finalStreamContent(md,
                    value["content"]?.jsonPrimitive?.content)
                // Sidecar structuré : événements UI, ignorés s'ils sont illisibles.
                val uiEv = try {
                    value["ui_events"]?.let {
                        json.decodeFromString(ChatViewModel.ListSerializerUiEvent, it.toString())
                    }
                } catch (e: Exception) {
                    null
                }
                viewModel.updatePending {
                    // Composant UI en cours au moment du `done` : son étape est finie.
                    val finishedId = it.uiRunningStep
                    // An absent artifacts or ui_events keeps what the message already had. tool_log
                    // is replaced even when null.
                    it.copy(content = finalText,
                        artifacts = arts ?: it.artifacts,
                        tool_log = log,
                        credits_charged = charged,
                        ui_events = uiEv ?: it.ui_events,
                        streaming = false,
                        activity = null,
                        uiRunningStep = null,
                        uiDoneSteps = if (finishedId != null) it.uiDoneSteps + finishedId else it.uiDoneSteps)
                }
                viewModel._state.value = viewModel._state.value.copy(
                    convId = cidNew ?: viewModel._state.value.convId,
                    streaming = false,
                    balance = viewModel._state.value.balance - charged,
                    activity = null, remoteDevice = null)
                viewModel.refreshConversations()
                viewModel.refreshDevices()
                viewModel.startPollIfNeeded()
                // Hook vocal : la réponse finale lui est transmise.
                viewModel.voiceHook?.invoke(finalText, null)
                // Une valeur mise en file pendant l'exécution : on l'envoie maintenant.
                viewModel.queuedUiValue?.let {
                    // Cleared before send so that a value queued again during that send is kept
                    // and not wiped.
                    viewModel.queuedUiValue = null
                    viewModel.send(it)
                }
            }
            // Plan / choix : ajoutés comme événement UI au message en cours.
            "plan", "choices" -> {
                // A plan or choice that fails to decode is dropped, and the stream goes on.
                try {
                    val d = json.decodeFromString(UiEvent.serializer(), value.toString())
                    viewModel.updatePending { it.copy(ui_events = (it.ui_events ?: emptyList()) + d) }
                } catch (e: Exception) {
                }
            }
            // L'exécuteur PC prend le relais.
            "task" -> {
                // Without a conversation id, nothing is marked.
                cid?.let { viewModel.markConv(it, true) }
                viewModel._state.value = viewModel._state.value.copy(
                    remoteDevice = value["device"]?.jsonPrimitive?.content ?: "PC")
                viewModel.startPermPoll()
            }
            "thinking" -> {
                // Thinking text builds up across events and is shown whole each time.
                think += value["text"]?.jsonPrimitive?.content.orEmpty()
                viewModel._state.value = viewModel._state.value.copy(thinking = think)
                viewModel.updatePending { it.copy(thinking = think) }
            }
            "error" -> {
                val code = value["error"]?.jsonPrimitive?.content ?: "error"
                runError = code
                if (code == "pc_offline") {
                    // PC hors ligne : message + indication, le texte envoyé est
                    // conservé pour une reprise en mode cloud.
                    val serverMsg = value["message"]?.jsonPrimitive?.content
                        ?: if (viewModel.store.lang == "en") "Your PC is offline."
                        else "Votre PC est hors ligne."
                    val hint = if (viewModel.store.lang == "en")
                        "Turn it on and open SOLVOLIX, or continue in cloud mode below."
                    else "Allumez-le et ouvrez SOLVOLIX, ou continuez en mode cloud ci-dessous."
                    viewModel.updatePending { it.copy(streaming = false, activity = null, error = "$serverMsg\n$hint") }
                    // The sent text is kept in offlineRetry so the cloud retry can resend it.
                    viewModel._state.value = viewModel._state.value.copy(
                        streaming = false, activity = null, remoteDevice = null, offlineRetry = text)
                } else if (code != "not a PC conversation") {
                    viewModel.updatePending { it.copy(streaming = false, activity = null, error = code) }
                    viewModel._state.value = viewModel._state.value.copy(
                        streaming = false, activity = null, error = code, remoteDevice = null)
                }
                // L'erreur est aussi transmise au hook vocal.
                if (code != "not a PC conversation") {
                    viewModel.voiceHook?.invoke(null, code)
                }
            }
            // Permission tranchée → on efface la carte si c'est celle affichée.
            "permission_decided" -> {
                val pid = value["permission_id"]?.jsonPrimitive?.content?.toIntOrNull()
                // Clears the card only when it shows this permission. A missing or non-numeric id
                // changes nothing.
                if (pid != null && viewModel._state.value.pendingPermission?.id == pid)
                    viewModel._state.value = viewModel._state.value.copy(pendingPermission = null)
            }
        }
    }
}
