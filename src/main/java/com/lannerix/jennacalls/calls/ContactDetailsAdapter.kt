/*
 * Shows a contact's detail screen as one RecyclerView list of mixed rows, fed by ListAdapter list
 * submissions. getItemViewType maps each ContactDetailsListItem subtype to an integer view type.
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder casts the holder back and
 * binds the item, so the three methods must agree on every type. Section and day headers share one
 * holder and layout. Clicks on the profile call button and on the default SIM row leave through
 * the Listener given at construction, and DIFF_CALLBACK matches rows by a string key per item
 * kind.
 */
package com.lannerix.jennacalls.calls

import android.provider.CallLog
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.RowCallHistoryBinding
import com.lannerix.jennacalls.databinding.RowContactDefaultSimBinding
import com.lannerix.jennacalls.databinding.RowContactDetailFieldBinding
import com.lannerix.jennacalls.databinding.RowContactDetailsProfileBinding
import com.lannerix.jennacalls.databinding.RowEmptyHistoryBinding
import com.lannerix.jennacalls.databinding.RowRecentHeaderBinding

/** Renders the profile, optional contact details, SIM destination, and call history in one list. */
class ContactDetailsAdapter(
    private val listener: Listener,
) : ListAdapter<ContactDetailsListItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    /**
     * The when has no else branch, so the compiler requires every ContactDetailsListItem subtype
     * to be covered; adding a subtype forces a new view type here.
     */
    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is ContactDetailsListItem.Profile -> VIEW_TYPE_PROFILE
            is ContactDetailsListItem.SectionHeader -> VIEW_TYPE_SECTION_HEADER
            is ContactDetailsListItem.DetailField -> VIEW_TYPE_DETAIL_FIELD
            is ContactDetailsListItem.DefaultSim -> VIEW_TYPE_DEFAULT_SIM
            is ContactDetailsListItem.DayHeader -> VIEW_TYPE_DAY_HEADER
            is ContactDetailsListItem.HistoryCall -> VIEW_TYPE_HISTORY_CALL
            is ContactDetailsListItem.EmptyHistory -> VIEW_TYPE_EMPTY_HISTORY
        }

    /**
     * Inflating with attachToRoot false lets RecyclerView attach the row itself while the parent's
     * layout params still apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_PROFILE ->
                ProfileViewHolder(RowContactDetailsProfileBinding.inflate(inflater, parent, false), listener)
            // Both header kinds use the same holder, so a recycled HeaderViewHolder can serve
            // either one; onBindViewHolder picks bindSection or bindDay.
            VIEW_TYPE_SECTION_HEADER,
            VIEW_TYPE_DAY_HEADER,
            -> HeaderViewHolder(RowRecentHeaderBinding.inflate(inflater, parent, false))
            VIEW_TYPE_DETAIL_FIELD ->
                DetailFieldViewHolder(RowContactDetailFieldBinding.inflate(inflater, parent, false))
            VIEW_TYPE_HISTORY_CALL ->
                HistoryCallViewHolder(RowCallHistoryBinding.inflate(inflater, parent, false))
            VIEW_TYPE_EMPTY_HISTORY ->
                EmptyHistoryViewHolder(RowEmptyHistoryBinding.inflate(inflater, parent, false))
            VIEW_TYPE_DEFAULT_SIM ->
                DefaultSimViewHolder(RowContactDefaultSimBinding.inflate(inflater, parent, false), listener)
            else -> throw IllegalArgumentException("Unknown contact detail item type: $viewType")
        }
    }

    /**
     * Each cast relies on getItemViewType having chosen the matching holder for the same position;
     * any other holder would raise ClassCastException. History rows pass only the wrapped
     * CallLogEntry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ContactDetailsListItem.Profile -> (holder as ProfileViewHolder).bind(item)
            is ContactDetailsListItem.SectionHeader -> (holder as HeaderViewHolder).bindSection(item)
            is ContactDetailsListItem.DetailField -> (holder as DetailFieldViewHolder).bind(item)
            is ContactDetailsListItem.DefaultSim -> (holder as DefaultSimViewHolder).bind(item)
            is ContactDetailsListItem.DayHeader -> (holder as HeaderViewHolder).bindDay(item)
            is ContactDetailsListItem.HistoryCall -> (holder as HistoryCallViewHolder).bind(item.call)
            is ContactDetailsListItem.EmptyHistory -> (holder as EmptyHistoryViewHolder).bind(item)
        }
    }

    /**
     * The adapter places no call and opens no SIM choice itself; both actions are left to the
     * listener.
     */
    interface Listener {
        fun onProfileCallRequested(number: String)

        fun onDefaultSimRequested()
    }

    /**
     * The click listener is set once in init and reads the last bound profile, so after recycling
     * it acts on the current row rather than the first one bound.
     */
    class ProfileViewHolder(
        private val binding: RowContactDetailsProfileBinding,
        private val listener: Listener,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Null until the first bind; clicks before that are ignored.
         */
        private var profile: ContactDetailsListItem.Profile? = null

        init {
            binding.callButton.setOnClickListener {
                val currentProfile = profile ?: return@setOnClickListener
                val number = currentProfile.number ?: return@setOnClickListener
                // Clicks are dropped when the number is null or the profile is not callable, even
                // though bind already hides and disables the button in that case.
                if (currentProfile.isCallable) {
                    listener.onProfileCallRequested(number)
                }
            }
        }

        fun bind(profile: ContactDetailsListItem.Profile) {
            this.profile = profile
            binding.name.text = profile.name
            binding.number.text = profile.number
            // The number line is hidden when it is blank or identical to the name, so a contact
            // whose displayed name is its number does not show the same text twice.
            binding.number.isVisible = !profile.number.isNullOrBlank() && profile.name != profile.number
            binding.callButton.isEnabled = profile.isCallable
            binding.callButton.isVisible = profile.isCallable
            binding.photo.showPhoto(profile.photoUri, profile.avatarSeed)
        }
    }

    class HeaderViewHolder(
        private val binding: RowRecentHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * One formatter per holder, built from the row's context.
         */
        private val formatter = CallDisplayFormatter(binding.root.context)

        fun bindSection(header: ContactDetailsListItem.SectionHeader) {
            // Section titles are fixed string resources that setText resolves.
            binding.dateHeader.setText(header.titleResource)
        }

        fun bindDay(item: ContactDetailsListItem.DayHeader) {
            // Day titles are formatted relative to the reference date carried in the same header
            // item.
            binding.dateHeader.text = formatter.dateHeader(item.header.date, item.header.referenceDate)
        }
    }

    class DetailFieldViewHolder(
        private val binding: RowContactDetailFieldBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactDetailsListItem.DetailField) {
            binding.label.text = item.field.label
            binding.value.text = item.field.value
        }
    }

    /**
     * A history row shows the call type, one metadata line, a direction icon and a type color, all
     * recomputed on every bind.
     */
    class HistoryCallViewHolder(
        private val binding: RowCallHistoryBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        private val formatter = CallDisplayFormatter(binding.root.context)

        fun bind(call: CallLogEntry) {
            binding.type.text = formatter.type(call)
            // The argument order must match the placeholders in call_history_metadata: time, then
            // duration, then phone account.
            binding.metadata.text =
                binding.root.context.getString(
                    R.string.call_history_metadata,
                    formatter.time(call),
                    formatter.duration(call),
                    formatter.phoneAccount(call),
                )
            bindDirection(call)
            bindTypeColor(call)
        }

        private fun bindDirection(call: CallLogEntry) {
            when (formatter.historyDirection(call)) {
                // With no direction, the icon and description are cleared so a recycled row does
                // not keep the previous call's arrow.
                null -> {
                    binding.direction.setImageDrawable(null)
                    binding.direction.contentDescription = null
                }
                CallDirection.INCOMING -> {
                    binding.direction.setImageResource(R.drawable.ic_call_incoming)
                    // The content description reuses the call-type text, so screen readers
                    // announce the type rather than the icon.
                    binding.direction.contentDescription = formatter.type(call)
                }
                CallDirection.OUTGOING -> {
                    binding.direction.setImageResource(R.drawable.ic_call_outgoing)
                    binding.direction.contentDescription = formatter.type(call)
                }
            }
        }

        private fun bindTypeColor(call: CallLogEntry) {
            val colorRes =
                when (call.callType) {
                    CallLog.Calls.MISSED_TYPE,
                    CallLog.Calls.REJECTED_TYPE,
                    CallLog.Calls.BLOCKED_TYPE,
                    -> R.color.danger
                    else -> R.color.on_surface
                }
            binding.type.setTextColor(ContextCompat.getColor(binding.root.context, colorRes))
        }
    }

    class EmptyHistoryViewHolder(
        private val binding: RowEmptyHistoryBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactDetailsListItem.EmptyHistory) {
            // The message text comes from the item, so the builder decides what an empty history
            // says.
            binding.message.setText(item.messageResource)
        }
    }

    class DefaultSimViewHolder(
        private val binding: RowContactDefaultSimBinding,
        private val listener: Listener,
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The whole row is the click target; the listener needs no item state, so it is set
            // once.
            binding.root.setOnClickListener {
                listener.onDefaultSimRequested()
            }
        }

        fun bind(item: ContactDetailsListItem.DefaultSim) {
            binding.summary.text = item.summary
            // The accessibility label wraps the summary in the change_default_sim phrase, not the
            // bare summary.
            binding.root.contentDescription =
                binding.root.context.getString(R.string.change_default_sim, item.summary)
        }
    }

    /**
     * View type values only need to be distinct; they never leave the adapter.
     */
    private companion object {
        const val VIEW_TYPE_PROFILE = 0
        const val VIEW_TYPE_SECTION_HEADER = 1
        const val VIEW_TYPE_DETAIL_FIELD = 2
        const val VIEW_TYPE_DAY_HEADER = 3
        const val VIEW_TYPE_HISTORY_CALL = 4
        const val VIEW_TYPE_EMPTY_HISTORY = 5
        const val VIEW_TYPE_DEFAULT_SIM = 6

        val DIFF_CALLBACK: DiffUtil.ItemCallback<ContactDetailsListItem> =
            object : DiffUtil.ItemCallback<ContactDetailsListItem>() {
                // Rows are matched by itemKey, so DiffUtil can detect moves and in-place changes;
                // equality then decides whether a matched row must rebind.
                override fun areItemsTheSame(
                    oldItem: ContactDetailsListItem,
                    newItem: ContactDetailsListItem,
                ): Boolean = itemKey(oldItem) == itemKey(newItem)

                override fun areContentsTheSame(
                    oldItem: ContactDetailsListItem,
                    newItem: ContactDetailsListItem,
                ): Boolean = oldItem == newItem

                // Profile, default SIM and empty history use fixed keys. Detail fields have no id,
                // so their key is built from section, label and value; changing a value yields a
                // new key and is diffed as a removal plus an insertion rather than a change.
                private fun itemKey(item: ContactDetailsListItem): String =
                    when (item) {
                        is ContactDetailsListItem.Profile -> "profile"
                        is ContactDetailsListItem.SectionHeader -> "section:${item.key}"
                        is ContactDetailsListItem.DetailField ->
                            "field:${item.field.section}:${item.field.label}:${item.field.value}"
                        is ContactDetailsListItem.DefaultSim -> "default_sim"
                        is ContactDetailsListItem.DayHeader -> "day:${item.header.date}"
                        is ContactDetailsListItem.HistoryCall -> "call:${item.call.id}"
                        is ContactDetailsListItem.EmptyHistory -> "empty_history"
                    }
            }
    }
}
