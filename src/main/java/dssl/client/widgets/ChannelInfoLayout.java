/*
 * Declares a LinearLayout subclass for channel details, with fields for name, server and OSD text
 * views, an info text array and a text color; each constructor passes its arguments straight to
 * LinearLayout.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import dssl.client.restful.ChannelId;

public class ChannelInfoLayout extends LinearLayout {

	private String[] channel_info_text = null;
	private TextView channel_name_textview = null,
					channel_server_textview = null,
					channel_osd_textview = null;
	private int channel_info_text_color;
	
	public ChannelInfoLayout(Context context) {
		super(context);
	}
	public ChannelInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChannelInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * The four-argument LinearLayout constructor is only available from API level 21.
	 */
	public ChannelInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public void updateChannelInfo(ChannelId channel_id) {
		
	}
	
	public void show() {
		
	}
	
	public void hide() {
		
	}
}
