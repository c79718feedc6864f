/*
 * Supplies the account-type choices for cloud registration to a list widget. The entries are read
 * in order from a resource array of name strings. Each name is mapped to an AccountType, and names
 * with no mapping are skipped. Building the list fails with IllegalStateException unless every
 * known type got a name. Rows show the localized name, and filtering is delegated to
 * NotFilterable.
 */
package dssl.client.screens.cloud

import android.content.Context
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import dssl.client.R
import dssl.client.common.ListAdapter
import dssl.client.widgets.NotFilterable

class AccountTypeAdapter(context: Context, layoutRes: Int) :
	ListAdapter<AccountTypeAdapter.Data>(context, createDataList(context), layoutRes),
	Filterable by NotFilterable {

	data class Data(val nameResId: Int, val accountType: AccountType)

	override fun bindView(view: View, position: Int) {
		displayItem(view as TextView, getItem(position))
	}

	fun displayItem(view: TextView, accountType: AccountType) {
		displayItem(view, getItem(accountType))
	}

	/**
	 * first throws if the type is absent; the check in createDataList makes sure every known type
	 * has an entry.
	 */
	private fun getItem(accountType: AccountType) = data.first { it.accountType == accountType }

	private fun displayItem(view: TextView, item: Data) {
		view.setText(item.nameResId)
	}

	companion object {
		fun createDataList(context: Context) : List<Data> {
			val data = mutableListOf<Data>()

			val accountTypes = mutableSetOf<AccountType>()
			context.resources.obtainTypedArray(R.array.cloud_registration_account_types).run {
				for (i in 0 until length()) {
					val nameResId = getResourceId(i, 0)
					val accountType = NAME_RES_IDS_TO_ACCOUNT_TYPES[nameResId]
					if (accountType != null) {
						accountTypes += accountType
						data += Data(nameResId, accountType)
					}
				}
				// The TypedArray must be recycled only after all indexes have been read.
				recycle()
			}

			// This compares sets, so a name listed twice passes the check but produces two rows.
			check(accountTypes == ACCOUNT_TYPES) {
				"cloud_registration_account_types does not contain names for all known account types."
			}

			return data.toList()
		}

		private val ACCOUNT_TYPES = setOf(
			AccountType.Individual,
			AccountType.LegalEntity
		)

		private val NAME_RES_IDS_TO_ACCOUNT_TYPES: Map<Int, AccountType> = mapOf(
			R.string.individual to AccountType.Individual,
			R.string.legal_entity to AccountType.LegalEntity
		)
	}
}
