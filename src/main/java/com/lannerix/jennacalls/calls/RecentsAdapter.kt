/*
 * Shows the recents list, which mixes day headers and call rows, in a RecyclerView through
 * ListAdapter. getItemViewType maps each RecentListItem subtype to a view type. onCreateViewHolder
 * inflates the matching binding, and onBindViewHolder casts the holder to fill it. Row taps and
 * call-button taps go to the Listener. DIFF_CALLBACK matches headers by date and calls by id.
 */
package com.lannerix.jennacalls.calls

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.RowRecentBinding
import com.lannerix.jennacalls.databinding.RowRecentHeaderBinding
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory

class RecentsAdapter(
    private val listener: Listener,
) : ListAdapter<RecentListItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    /**
     * Implemented by the host screen. Both callbacks receive the entry most recently bound to the
     * tapped row.
     */
    interface Listener {
        fun onRecentCallRequested(call: CallLogEntry)
        fun onCallDetailsRequested(call: CallLogEntry)
    }

    /**
     * The values returned here must match the cases in onCreateViewHolder, because
     * onBindViewHolder casts holders based on the item type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is RecentListItem.DayHeader -> VIEW_TYPE_DAY_HEADER
            is RecentListItem.CallRow -> VIEW_TYPE_CALL
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any value other than the two constants throws. Only values returned by getItemViewType
        // should reach this point.
        return when (viewType) {
            VIEW_TYPE_DAY_HEADER -> {
                val binding = RowRecentHeaderBinding.inflate(inflater, parent, false)
                DayHeaderViewHolder(binding)
            }

            VIEW_TYPE_CALL -> {
                val binding = RowRecentBinding.inflate(inflater, parent, false)
                CallViewHolder(binding, listener)
            }

            else -> throw IllegalArgumentException("Unknown recent item view type: $viewType")
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // The casts rely on the holder having been created for this position's item type. A
        // mismatch would throw ClassCastException.
        when (val item = getItem(position)) {
            is RecentListItem.DayHeader -> (holder as DayHeaderViewHolder).bind(item)
            is RecentListItem.CallRow -> (holder as CallViewHolder).bind(item.call)
        }
    }

    class CallViewHolder(
        private val binding: RowRecentBinding,
        private val listener: Listener,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Created once per holder and reused each time a recycled row is rebound.
         */
        private val formatter = CallDisplayFormatter(binding.root.context)
        /**
         * Stays null until the first bind, and both click handlers ignore taps until then.
         */
        private var call: CallLogEntry? = null

        /**
         * The listeners are attached once and read `call` when the click happens, so a recycled
         * holder reports the entry it currently shows.
         */
        init {
            binding.root.setOnClickListener {
                val currentCall = call ?: return@setOnClickListener
                listener.onCallDetailsRequested(currentCall)
            }
            binding.callButton.setOnClickListener {
                val currentCall = call ?: return@setOnClickListener
                // The call request is checked again here, in addition to the disabled button, so
                // an uncallable entry never reaches onRecentCallRequested.
                if (currentCall.isCallable) {
                    listener.onRecentCallRequested(currentCall)
                }
            }
        }

        fun bind(call: CallLogEntry) {
            this.call = call
            binding.avatar.showPhoto(
                call.contactPhotoUri,
                ContactAvatarSeedFactory.forCall(call),
            )
            binding.title.text = formatter.title(call)
            binding.subtitle.text = formatter.recentSubtitle(call)
            bindDirection(call)
            binding.callButton.isEnabled = call.isCallable
            binding.root.isClickable = true
        }

        /**
         * The icon and the content description are set together on every bind. The null branch
         * clears both, so a recycled row does not keep the previous call's arrow.
         */
        private fun bindDirection(call: CallLogEntry) {
            when (formatter.direction(call)) {
                CallDirection.INCOMING -> {
                    binding.subtitle.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_call_incoming, 0, 0, 0)
                    // The spoken description joins the direction label and the formatted time
                    // through call_direction_and_time.
                    binding.subtitle.contentDescription =
                        binding.root.context.getString(
                            R.string.call_direction_and_time,
                            binding.root.context.getString(R.string.incoming_call),
                            formatter.time(call),
                        )
                }

                CallDirection.OUTGOING -> {
                    binding.subtitle.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_call_outgoing, 0, 0, 0)
                    binding.subtitle.contentDescription =
                        binding.root.context.getString(
                            R.string.call_direction_and_time,
                            binding.root.context.getString(R.string.outgoing_call),
                            formatter.time(call),
                        )
                }

                null -> {
                    binding.subtitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    binding.subtitle.contentDescription = null
                }
            }
        }
    }

    class DayHeaderViewHolder(
        private val binding: RowRecentHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Builds the header text from both date and referenceDate.
         */
        private val formatter = CallDisplayFormatter(binding.root.context)

        fun bind(header: RecentListItem.DayHeader) {
            // Two headers with the same date are the same item in the diff. A changed
            // referenceDate is still picked up, because areContentsTheSame compares whole items.
            binding.dateHeader.text = formatter.dateHeader(header.date, header.referenceDate)
        }
    }

    private companion object {
        /**
         * These are used only inside this adapter. The only requirement is that the two values
         * differ.
         */
        const val VIEW_TYPE_DAY_HEADER = 0
        const val VIEW_TYPE_CALL = 1

        val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<RecentListItem>() {
                override fun areItemsTheSame(
                    oldItem: RecentListItem,
                    newItem: RecentListItem,
                ): Boolean {
                    // A header and a call row are never treated as the same item, so a position
                    // that changes kind is replaced rather than rebound.
                    return if (oldItem is RecentListItem.DayHeader && newItem is RecentListItem.DayHeader) {
                        oldItem.date == newItem.date
                    } else if (oldItem is RecentListItem.CallRow && newItem is RecentListItem.CallRow) {
                        oldItem.call.id == newItem.call.id
                    } else {
                        false
                    }
                }

                // Compares items with equals, so any changed field of the call or the header
                // causes a rebind.
                override fun areContentsTheSame(
                    oldItem: RecentListItem,
                    newItem: RecentListItem,
                ): Boolean = oldItem == newItem
            }
    }
}
