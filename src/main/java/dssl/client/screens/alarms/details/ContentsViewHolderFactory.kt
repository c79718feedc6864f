/*
 * Builds the view holders for the alarm details list. create inflates the layout for the requested
 * row type and picks the matching holder. The image and channel holders forward taps to the click
 * callback, while the text holder takes none. Each holder's bindTo fills its views, and thumbnails
 * load through Glide with placeholder and error drawables.
 */
package dssl.client.screens.alarms.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dssl.client.R
import dssl.client.common.interfaces.ListItem
import dssl.client.util.glide.GlideRequests

object ContentsViewHolderFactory {
    /**
     * The cast is unchecked. It holds only while each holder is bound to items of its own type,
     * which the adapter ensures by taking the view type from the item itself.
     */
    @Suppress("UNCHECKED_CAST")
    fun create(
        parent: ViewGroup,
        viewType: Int,
        glide: GlideRequests,
        clickCallback: (ContentViewHolder<*>) -> Unit
    ): ContentViewHolder<ListItem> {
        val inflater = LayoutInflater.from(parent.context)
        val holder: ContentViewHolder<*> = when (viewType) {
            RowType.TEXT_ROW_TYPE -> {
                val view = inflater.inflate(R.layout.layout_content_text, parent, false)
                TextViewHolder(view)
            }
            RowType.IMAGE_ROW_TYPE -> {
                val view = inflater.inflate(R.layout.layout_content_image, parent, false)
                ImageViewHolder(view, glide, clickCallback)
            }
            RowType.CHANNEL_ROW_TYPE -> {
                val view = inflater.inflate(R.layout.layout_content_camera, parent, false)
                ChannelViewHolder(view, glide, clickCallback)
            }
            else -> throw IllegalArgumentException("No such holders")
        }
        return holder as ContentViewHolder<ListItem>
    }

    class TextViewHolder(
        containerView: View
    ) : ContentViewHolder<DescriptionItem>(containerView) {
        override fun bindTo(item: DescriptionItem) {
            containerView.findViewById<TextView>(R.id.text_view).text = item.description
        }
    }

    /**
     * The callback passed to create accepts any ContentViewHolder, and function types are
     * contravariant in their parameter, so it fits this narrower type.
     */
    class ImageViewHolder(
        containerView: View,
        private val glide: GlideRequests,
        private val clickCallback: (ImageViewHolder) -> Unit
    ) : ContentViewHolder<ImageItem>(containerView) {

        init {
            // The listener is set once when the holder is made, so a tap passes the holder itself
            // and its position is read then, not captured at bind time.
            itemView.setOnClickListener { clickCallback(this) }
        }

        override fun bindTo(item: ImageItem) {
            glide
                .load(item.content.thumbnailUrl)
                .centerCrop()
                .placeholder(R.drawable.alarm_image_placeholder)
                .error(R.drawable.alarm_image_error)
                .into(containerView.findViewById(R.id.thumbnail_view))
        }
    }

    class ChannelViewHolder(
        containerView: View,
        private val glide: GlideRequests,
        private val clickCallback: (ChannelViewHolder) -> Unit
    ) : ContentViewHolder<ChannelItem>(containerView) {

        init {
            itemView.setOnClickListener { clickCallback(this) }
        }

        override fun bindTo(item: ChannelItem) {
            // The play icon is set on every bind, and the thumbnail loads into image_view rather
            // than the image row's thumbnail_view.
            containerView.findViewById<ImageView>(R.id.content_type).setImageResource(R.drawable.play_channel)
            glide
                .load(item.content.thumbnailUrl)
                .centerCrop()
                .placeholder(R.drawable.alarm_image_placeholder)
                .error(R.drawable.alarm_image_error)
                .into(containerView.findViewById(R.id.image_view))
        }
    }
}
