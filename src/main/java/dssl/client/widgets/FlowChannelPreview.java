/*
 * Preview tile for one channel that shows its thumbnail, name, optional tariff and an icon for the
 * kind of source, and opens the wall video screen when tapped. The ChannelId constructor picks the
 * channel's server, inflates the layout and binds the views; the two constructors that take
 * attributes do neither. setChannel swaps the id and refreshes the thumbnail and, when needed, the
 * name. Channel data is looked up in MainActivity.settings each time it is needed rather than
 * kept.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Server;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.ui.ThumbnailView2;

public class FlowChannelPreview extends RelativeLayout implements View.OnClickListener {

	private ThumbnailView2 thumbnail_view = null;
	public ChannelId channel_id = null;

    private TextView channel_info_textview = null;
    private TextView channel_info_tariff = null;

    public FlowChannelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowChannelPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public FlowChannelPreview(Context context, ChannelId id){
        super(context);
              
        channel_id = id;

        Server s;
        // Cloud camera channels use the Cloud singleton; others use the server the settings return
        // for the id, which may be null.
        if (channel_id != null && channel_id.fromCloudCamera) {
            s = Cloud.getInstance();
        } else {
            s = MainActivity.settings.getStrongServer(channel_id);
        }

        if (s != null && channel_id != null) {
            // Marks on the shared ChannelId whether its server is a CloudTrassir, and the icon
            // choice below reads that mark.
            channel_id.fromCloudTrassir = (s instanceof CloudTrassir);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_channel_preview, this);

        thumbnail_view = (ThumbnailView2) findViewById(dssl.client.beeline.R.id.channel_thumbnail);
        thumbnail_view.setChannelId(channel_id);

        channel_info_textview = (TextView)findViewById(dssl.client.beeline.R.id.text_channel_name);
        channel_info_tariff = (TextView)findViewById(dssl.client.beeline.R.id.text_server_name);
        updateChannelName();
              
        ImageView icon_view = (ImageView) findViewById(dssl.client.beeline.R.id.image_channel_icon);

        // Icon order: cloud cameras get the merged or cloud icon; otherwise remote channels get
        // the remote icon, channels without a server the plain camera, and the rest the cloud or
        // plain registrator icon.
        if (icon_view != null && channel_id != null) {
            if (channel_id.fromCloudCamera) {
                if (channel_id.isMerged)
                    icon_view.setImageResource(R.drawable.ic_merged);
                else
                    icon_view.setImageResource(R.drawable.ic_cloud_channel);
            } else {
                if (channel_id.isRemote())
                    icon_view.setImageResource(R.drawable.ic_remote);
                else if (s == null)
                    icon_view.setImageResource(R.drawable.video_channel_camera);
                else {
                    if (channel_id.fromCloudTrassir)
                        icon_view.setImageResource(R.drawable.ic_cloud_registrator);
                    else
                        icon_view.setImageResource(R.drawable.ic_registrator);
                }
            }
        }

        this.setBackgroundResource(R.drawable.video_preview_background);

        setOnClickListener(this);
    }

    /**
     * If the settings have no channel for the id, both text views keep their previous text.
     */
    private void updateChannelName(){

        Channel ch = getChannel();

        if (ch != null){
            channel_info_textview.setText(ch.name);
            // The tariff line is shown only for a non-empty tariff, put into the
            // cloud_camera_tariff format string; otherwise it is removed from the layout.
            if (ch.tariff != null && ch.tariff.length() > 0) {
                channel_info_tariff.setVisibility(VISIBLE);
                channel_info_tariff.setText(String.format(MainActivity.context.getString(R.string.cloud_camera_tariff), ch.tariff));
            }
            else
                channel_info_tariff.setVisibility(View.GONE);

        }

    }

    public Channel getChannel(){
    	return MainActivity.settings.getChannel(channel_id); 
    }
    
    public void setChannel(ChannelId id){

        // newchannel covers any change of id, including a change to null; nullchannel covers going
        // from no id to an id.
        boolean newchannel = id != null && !id.equals(channel_id) || id == null && channel_id != null;
        boolean nullchannel = id != null && channel_id == null;

        // This refresh runs while channel_id still holds the old null id; the refresh after the
        // assignment is the one that uses the new id.
        if (nullchannel)
            updateName();

        channel_id = id;

        if (newchannel)
            updateName();

        thumbnail_view.setChannelId(id);
    }
    
    /**
     * Does nothing while the show_channel_name setting is off. Text views are only touched on the
     * main thread, so calls from other threads are posted there and then read whatever channel_id
     * holds when they run.
     */
    public void updateName(){
        if(!MainActivity.settings.app.show_channel_name){
            return;
        }
        if (MainActivity.isMainThread()) {
            updateChannelName();
        } else {
            MainActivity.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateChannelName();
                }
            });
        }
    }
    
    @Override
	public void onClick(View v) {
    	
    	// Stores a pager state for this channel, removes entry 0 from archiveStates and shows the
    	// wall screen, which needs MainActivity.context to be a MainActivity.
    	MainActivity.screen_history.wallVideoPagerState = new ScreenVideoPager.State(channel_id);
		MainActivity.screen_history.archiveStates.delete(0);
    	((MainActivity) MainActivity.context).showWallScreen(true);
	}
}
