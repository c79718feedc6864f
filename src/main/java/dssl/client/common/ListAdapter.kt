/*
 * Backs a BaseAdapter with a replaceable list and leaves row binding to subclasses. getView and
 * getDropDownView share createView, which reuses convertView or inflates the given layout, then
 * calls the matching binder. submitData swaps the list and notifies observers so the view redraws.
 */
package dssl.client.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.annotation.LayoutRes

abstract class ListAdapter<T>(context: Context, data: List<T>, @LayoutRes private val itemLayout: Int) : BaseAdapter() {
	/**
	 * Binds the view inflated from [itemLayout].
	 *
	 * Work with items via [getItem] method.
	 */
	protected abstract fun bindView(view: View, position: Int)

	protected var data = data
	private val inflater = LayoutInflater.from(context)

	constructor(context: Context, @LayoutRes itemLayout: Int) : this(context, emptyList(), itemLayout)
	/**
	 * Defaults to itemLayout, so drop-down rows use the normal row layout unless this is changed.
	 */
	var dropDownItemLayout = this.itemLayout

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?) =
		createView(itemLayout, position, convertView, parent, this::bindView)

	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?) =
		createView(dropDownItemLayout, position, convertView, parent, this::bindDropDownView)

	override fun getItem(position: Int): T = data[position]

	/**
	 * Ids are positions, so they no longer match the same item once the list is replaced.
	 */
	override fun getItemId(position: Int): Long = position.toLong()

	override fun getCount(): Int = data.count()

	protected open fun bindDropDownView(view: View, position: Int) = bindView(view, position)

	open fun submitData(newData : List<T>) {
		this.data = newData
		notifyDataSetChanged()
	}

	private inline fun createView(
		@LayoutRes layoutRes: Int,
		position: Int,
		convertView: View?,
		parent: ViewGroup?,
		bind: (View, Int) -> Unit
	): View {
		// A recycled view is reused without checking which layout it was inflated from.
		val view = convertView ?: inflater.inflate(layoutRes, parent, false)
		bind(view, position)
		return view
	}
}
