/*
 * Shows ContactEntry rows in a RecyclerView and passes row taps and call-button taps to a
 * Listener. ListAdapter diffs each submitted list with DIFF_CALLBACK. Each view holder gets the
 * listener once, at creation, and is then rebound to different entries. It keeps the bound entry
 * in a field, so the click handlers set up in init always act on the entry bound most recently.
 */
package com.lannerix.jennacalls.contacts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.databinding.RowContactBinding
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory

class ContactsAdapter(
    private val listener: Listener,
) : ListAdapter<ContactEntry, ContactsAdapter.ContactViewHolder>(DIFF_CALLBACK) {
    interface Listener {
        fun onContactSelected(contact: ContactEntry)

        fun onContactCallRequested(contact: ContactEntry)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val binding = RowContactBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContactViewHolder(binding, listener)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ContactViewHolder(
        private val binding: RowContactBinding,
        private val listener: Listener,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Stays null until the first bind, so a click before then does nothing.
         */
        private var contact: ContactEntry? = null

        init {
            binding.root.setOnClickListener {
                contact?.let(listener::onContactSelected)
            }
            binding.callButton.setOnClickListener {
                val selected = contact ?: return@setOnClickListener
                // The button is also disabled in bind for non-callable entries. The check is
                // repeated here so that a click on such an entry never reaches the listener.
                if (selected.isCallable) {
                    listener.onContactCallRequested(selected)
                }
            }
        }

        fun bind(contact: ContactEntry) {
            this.contact = contact
            binding.avatar.showPhoto(contact.photoUri, ContactAvatarSeedFactory.forContact(contact))
            binding.name.text = contact.displayName
            binding.number.text = contact.number
            binding.callButton.isEnabled = contact.isCallable
        }
    }

    private companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ContactEntry>() {
            // Rows are matched by phoneDataId, so the same contact with two phone rows gives two
            // separate items. ContactEntry's equals decides whether a matched row must be rebound.
            override fun areItemsTheSame(oldItem: ContactEntry, newItem: ContactEntry): Boolean =
                oldItem.phoneDataId == newItem.phoneDataId

            override fun areContentsTheSame(oldItem: ContactEntry, newItem: ContactEntry): Boolean =
                oldItem == newItem
        }
    }
}
