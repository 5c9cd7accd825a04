/*
 * Shows contacts as tappable rows, each with an avatar, a name and a spoken description, and
 * reports the tapped contact to a listener. The adapter gives each new holder its own row binding
 * and the shared listener. onBindViewHolder hands the current item to the holder, which stores it
 * so that its one click listener, set in init, always reports the contact the row shows now. List
 * diffing matches rows by phone data id and checks for changes with whole-entry equality.
 */
package com.lannerix.jennacalls.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.databinding.RowHomeContactBinding
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory

class HomeContactAdapter(
    private val listener: Listener,
) : ListAdapter<ContactEntry, HomeContactAdapter.ContactViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val binding = RowHomeContactBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContactViewHolder(binding, listener)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    interface Listener {
        fun onHomeContactSelected(contact: ContactEntry)
    }

    class ContactViewHolder(
        private val binding: RowHomeContactBinding,
        private val listener: Listener,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Null until the first bind, so a tap before any bind is ignored.
         */
        private var contact: ContactEntry? = null

        /**
         * Created once per holder and kept across rebinds; it reads the contact field when the tap
         * happens, so a recycled row reports its new contact, not the one it showed first.
         */
        private val contactClickListener = View.OnClickListener {
            val clickedContact = contact ?: return@OnClickListener
            listener.onHomeContactSelected(clickedContact)
        }

        init {
            binding.root.setOnClickListener(contactClickListener)
        }

        fun bind(contact: ContactEntry) {
            this.contact = contact
            binding.avatar.showPhoto(contact.photoUri, ContactAvatarSeedFactory.forContact(contact))
            binding.name.text = contact.displayName
            // Screen readers announce the formatted string with the display name in place of the
            // row's visible content.
            binding.root.contentDescription = binding.root.context.getString(
                R.string.open_contact_details_for,
                contact.displayName,
            )
        }
    }

    private companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ContactEntry>() {
            // Identity is the phone data id, not the contact id, so two entries for one contact
            // with different numbers are separate rows.
            override fun areItemsTheSame(oldItem: ContactEntry, newItem: ContactEntry): Boolean {
                return oldItem.phoneDataId == newItem.phoneDataId
            }

            // Any change in any field of the entry counts as changed content, and the row is bound
            // again.
            override fun areContentsTheSame(oldItem: ContactEntry, newItem: ContactEntry): Boolean {
                return oldItem == newItem
            }
        }
    }
}
