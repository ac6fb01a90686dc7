package com.solvolix.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solvolix.app.data.Store

/** Builds the ViewModel with the shared Store and the application Context,
 *  which a nullary ViewModel can't take by itself. */
class ChatViewModelFactory(private val store: Store, private val context: Context) : ViewModelProvider.Factory {
    /**
     * Returns a ChatViewModel whatever class is asked for; applicationContext avoids keeping an
     * Activity alive.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(store, context.applicationContext) as T
}
