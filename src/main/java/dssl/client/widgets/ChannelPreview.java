/*
 * A RelativeLayout whose content is the video_channel_preview layout, inflated into this view as
 * its root when the view is constructed.
 */
package dssl.client.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import dssl.client.R;
import dssl.client.restful.ChannelId;

public class ChannelPreview extends RelativeLayout {

	public ChannelPreview(Context context, ChannelId channel_id) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_channel_preview, this);
	}
	
}
