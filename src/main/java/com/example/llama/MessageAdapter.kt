/*
 * Shows a list of Message entries in a RecyclerView and picks a user or assistant row layout from
 * isUser. Both layouts must contain a TextView with the id msg_content. The adapter reads the
 * given list on every call, so it has to be notified whenever that list changes.
 */
package com.example.llama

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.View

class MessageAdapter(private val messages: List<Message>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_ASSISTANT = 2
    }

    /**
     * The returned type is what onCreateViewHolder uses to pick the layout.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return if (message.isUser) {
            VIEW_TYPE_USER
        } else {
            VIEW_TYPE_ASSISTANT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than user gets the assistant layout.
        return if (viewType == VIEW_TYPE_USER) {
            val view = inflater.inflate(R.layout.item_message_user, parent, false)
            UserMessageViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_message_assistant, parent, false)
            AssistantMessageViewHolder(view)
        }
    }

    /**
     * Both branches set the text the same way; the holder class matters only for which layout was
     * inflated. The view lookup runs again on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        when (holder) {
            is UserMessageViewHolder -> {
                val textView: TextView = holder.itemView.findViewById(R.id.msg_content)
                textView.text = message.content
            }
            is AssistantMessageViewHolder -> {
                val textView: TextView = holder.itemView.findViewById(R.id.msg_content)
                textView.text = message.content
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * A holder without fields, used only to tell user rows apart from assistant rows.
     */
    class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class AssistantMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
