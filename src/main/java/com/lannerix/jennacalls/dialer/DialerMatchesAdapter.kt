/*
 * Displays dialer matches in a RecyclerView list and forwards row taps and call-button taps to a
 * Listener. Items are diffed by digit key for identity and by full equality for content. A
 * resubmitted list with the same numbers therefore updates the existing rows instead of removing
 * and inserting them.
 */
package com.lannerix.jennacalls.dialer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.RowDialerMatchBinding

/** Shows the dialer search matches. */
class DialerMatchesAdapter(
    private val listener: Listener
) : ListAdapter<DialerMatch, DialerMatchesAdapter.MatchViewHolder>(DIFF_CALLBACK) {

    interface Listener {
        fun onDialerMatchSelected(match: DialerMatch)
        fun onDialerMatchCallRequested(match: DialerMatch)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder =
        MatchViewHolder(
            RowDialerMatchBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            listener
        )

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * The click handlers are set once per holder and read the match from the latest bind, so a
     * recycled row reports its current item. Taps before any bind are ignored.
     */
    class MatchViewHolder(
        private val binding: RowDialerMatchBinding,
        private val listener: Listener
    ) : RecyclerView.ViewHolder(binding.root) {

        private var match: DialerMatch? = null

        init {
            binding.root.setOnClickListener {
                val currentMatch = match ?: return@setOnClickListener
                this.listener.onDialerMatchSelected(currentMatch)
            }
            binding.callButton.setOnClickListener {
                val currentMatch = match ?: return@setOnClickListener
                this.listener.onDialerMatchCallRequested(currentMatch)
            }
        }

        fun bind(match: DialerMatch) {
            this.match = match
            binding.avatar.showPhoto(match.photoUri, match.avatarSeed)
            binding.name.text = match.displayName
            binding.number.text = matchSubtitle(match)
            // The call button's accessibility label names both the display name and the number.
            binding.callButton.contentDescription = binding.root.context.getString(
                R.string.call_named_number,
                match.displayName,
                match.number
            )
        }

        /**
         * A contact shows its number. A recent call whose display name fell back to the number
         * shows the plain recent label, so the number is not repeated; any other recent call shows
         * the recent label with the number.
         */
        private fun matchSubtitle(match: DialerMatch): String {
            if (match.origin is DialerMatch.Origin.Contact) return match.number
            val context = binding.root.context
            return if (match.displayName == match.number) {
                context.getString(R.string.recent)
            } else {
                context.getString(R.string.recent_number, match.number)
            }
        }
    }

    private companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DialerMatch>() {
            // Identity is the digit key, which the finder keeps unique within one result list.
            override fun areItemsTheSame(oldItem: DialerMatch, newItem: DialerMatch): Boolean =
                oldItem.numberKey == newItem.numberKey
            override fun areContentsTheSame(oldItem: DialerMatch, newItem: DialerMatch): Boolean =
                oldItem == newItem
        }
    }
}
