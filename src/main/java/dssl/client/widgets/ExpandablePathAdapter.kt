/*
 * Adapter for an animated expandable list of icons. Each GroupModel supplies a group icon and a
 * string-resource label, and its items list supplies the child icons. Row views are built on
 * demand, or a recycled view is reused along with the holder stored in its tag. setGroups replaces
 * the whole list and refreshes the list on the main thread.
 */
package dssl.client.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dssl.client.R
import dssl.client.models.ExpandableVendorModel
import dssl.client.models.GroupModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExpandablePathAdapter(
    private var groups: ArrayList<GroupModel>,
    private val context: Context
) :
    AnimatedExpandableListView.AnimatedExpandableListAdapter() {

    /**
     * Holds the group row's views in the row's tag, so recycled rows skip findViewById.
     */
    class GroupViewHolder {
        var image: ImageView? = null
        var text: TextView? = null
    }

    class ChildViewHolder {
        var image: ImageView? = null
    }


    override fun getGroup(groupPosition: Int): GroupModel {
        return groups[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): ExpandableVendorModel {
        // items is asserted non-null here, unlike in getRealChildrenCount, so call this only for
        // groups that report children.
        return groups[groupPosition].items!![childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // The group id is the label's string-resource id. With stable ids on, groups need distinct
        // labels to get distinct ids.
        return groups[groupPosition].label.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return groups[groupPosition].items!![childPosition].id.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val holder: GroupViewHolder
        val view: View

        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.expandable_list_group, null)

            holder = GroupViewHolder()
            holder.image = view.findViewById(R.id.group_image)
            holder.text = view.findViewById(R.id.group_label)

            view.tag = holder
        } else {
            view = convertView
            // A recycled row must come from this method, because its tag is cast to
            // GroupViewHolder.
            holder = view.tag as GroupViewHolder
        }

        val group = getGroup(groupPosition)
        holder.image!!.setImageResource(group.image)
        // label is a string-resource id, resolved through the context's resources.
        holder.text!!.text = context.resources.getString(group.label)

        return view
    }

    override fun getRealChildrenCount(groupPosition: Int): Int {
        val items = groups[groupPosition].items
        // A group whose items list is null counts as having no children.
        return items?.size ?: 0
    }

    override fun getRealChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val holder: ChildViewHolder
        val view: View

        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.expandable_list_child, null)

            holder = ChildViewHolder()
            holder.image = view.findViewById(R.id.child_image)

            view.tag = holder
        } else {
            view = convertView
            // A recycled child row must have been built by this method, because its tag is cast to
            // ChildViewHolder.
            holder = view.tag as ChildViewHolder
        }

        val group = getGroup(groupPosition)
        val model = group.items!![childPosition]

        holder.image!!.setImageResource(model.image)

        return view
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    fun setGroups(newGroups: ArrayList<GroupModel>) {
        // The assignment and the refresh run together on the main thread, so this call returns
        // before the new list is shown.
        GlobalScope.launch(Dispatchers.Main) {
            groups = newGroups
            notifyDataSetChanged()
        }
    }
}
