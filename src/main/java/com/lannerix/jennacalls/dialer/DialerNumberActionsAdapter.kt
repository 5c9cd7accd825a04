/*
 * Shows zero or one row of actions for the number typed in the dialer and reports call,
 * add-to-contacts and message taps to a Listener. The only state is the nullable actions value.
 * showActions sets or replaces it and clearActions drops it. Each sends the matching notify call
 * for position 0, so the item count stays in step with what RecyclerView was told.
 */
package com.lannerix.jennacalls.dialer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.databinding.RowDialerNumberActionsBinding

/** Shows direct actions for a dialed number as a single optional row. */
class DialerNumberActionsAdapter(
    private val listener: Listener
) : RecyclerView.Adapter<DialerNumberActionsAdapter.NumberActionsViewHolder>() {

    interface Listener {
        fun onCallNumberRequested(number: String)
        fun onAddNumberToContactsRequested(number: String)
        fun onMessageNumberRequested(number: String)
    }

    private data class NumberActions(
        val number: String,
        val canUseContactActions: Boolean
    )

    /**
     * Null means no row; getItemCount and every notify call follow this field.
     */
    private var actions: NumberActions? = null

    fun showActions(number: String, canUseContactActions: Boolean) {
        val nextActions = NumberActions(number, canUseContactActions)
        // Data class equality skips redundant updates, so showing the same number and flag again
        // does not rebind the row.
        if (actions == nextActions) return
        // Going from null to a value inserts the row; replacing an existing value changes it in
        // place.
        val shouldInsert = actions == null
        actions = nextActions
        if (shouldInsert) notifyItemInserted(0) else notifyItemChanged(0)
    }

    fun clearActions() {
        // Clearing twice does nothing, so no removal is reported for a row that is not there.
        if (actions == null) return
        actions = null
        notifyItemRemoved(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberActionsViewHolder =
        NumberActionsViewHolder(
            RowDialerNumberActionsBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            listener
        )

    override fun onBindViewHolder(holder: NumberActionsViewHolder, position: Int) {
        // Binding happens only while the count is one, so actions is set at this point.
        val currentActions = requireNotNull(actions)
        holder.bind(currentActions.number, currentActions.canUseContactActions)
    }

    override fun getItemCount(): Int = if (actions == null) 0 else 1

    class NumberActionsViewHolder(
        private val binding: RowDialerNumberActionsBinding,
        private val listener: Listener
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Set on each bind. The handlers, created once in init, always use the latest number, and
         * clicks before any bind are ignored.
         */
        private var number: String? = null

        init {
            binding.callNumberButton.setOnClickListener {
                val currentNumber = number ?: return@setOnClickListener
                this.listener.onCallNumberRequested(currentNumber)
            }
            binding.addContactButton.setOnClickListener {
                val currentNumber = number ?: return@setOnClickListener
                this.listener.onAddNumberToContactsRequested(currentNumber)
            }
            binding.messageNumberButton.setOnClickListener {
                val currentNumber = number ?: return@setOnClickListener
                this.listener.onMessageNumberRequested(currentNumber)
            }
        }

        fun bind(number: String, canUseContactActions: Boolean) {
            this.number = number
            val context = binding.root.context
            // The flag shows or hides both the add-contact and message buttons; the call button is
            // always visible.
            val contactActionVisibility = if (canUseContactActions) View.VISIBLE else View.GONE
            binding.addContactButton.visibility = contactActionVisibility
            binding.callNumberButton.text = context.getString(R.string.call_number, number)
            binding.messageNumberButton.text = context.getString(R.string.message_number, number)
            binding.messageNumberButton.visibility = contactActionVisibility
        }
    }
}
