/*
 * Base RecyclerView holder that exposes its row view as the LayoutContainer containerView for
 * synthetic view lookups.
 */
package dssl.client.common.interfaces

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

abstract class ContainerViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
