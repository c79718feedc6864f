/*
 * Fills one service row of a RecyclerView. The constructor wires the annotated fields to child
 * views. fillWithEntity copies a ServiceEntity's name, tariff, archive depth, price, channel and
 * health into them. The click listener reads the channel id back from the thumbnail at tap time,
 * so it follows whichever entity was filled in last, not the one present when the listener was
 * bound.
 */
package dssl.client.myservices.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.R;
import dssl.client.myservices.MyServicesContracts;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;
import dssl.client.ui.ThumbnailView2;

import java.text.DecimalFormat;

public class MyServicesItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.health_indicator)
    View healthIndicatorView;

    @BindView(dssl.client.beeline.R.id.channel_thumbnail)
    ThumbnailView2 thumbnailView;

    @BindView(R.id.name)
    TextView nameView;

    @BindView(R.id.tariff)
    TextView tariffView;

    @BindView(R.id.archive_depth)
    TextView archiveDepthView;

    @BindView(R.id.price)
    TextView priceView;


    /**
     * Item view's context, kept for the drawable, plural and string lookups below.
     */
    private Context localContext;

    public MyServicesItemViewHolder(View itemView) {
        super(itemView);

        ButterKnife.bind(this,itemView);
        localContext = itemView.getContext();
    }


    public void fillWithEntity(ServiceEntity chanService) {
        ChannelId channelId = chanService.getChannelId();

        nameView.setText(chanService.getName());
        tariffView.setText(chanService.getTariff());

        String archiveDepth = constructArchiveDepthCaption(chanService);
        archiveDepthView.setText(archiveDepth);

        String priceCaption = constructPriceCaption(chanService.getTotalPrice(),chanService.getCurrencySymbol());
        priceView.setText(priceCaption);

        // The thumbnail also stores the channel id that bindClickListener later reads back.
        thumbnailView.setChannelId(channelId);

        // Live services get the green circle and all others the red one, applied as the
        // indicator's background.
        int healthDrawId = chanService.isAlive()
                ? R.drawable.health_green_circle
                : R.drawable.health_red_circle;
        Drawable healthDrawable = localContext.getResources().getDrawable(healthDrawId);
        healthIndicatorView.setBackground(healthDrawable);
    }

    public void bindClickListener(final MyServicesContracts.ServiceItemClickListener clickListener) {
        itemView.setOnClickListener(view -> clickListener.onChannelServiceSelected(thumbnailView.getChannelId()));
    }

    /**
     * The depth cast to int chooses the plural form, while the uncast value fills the format
     * argument.
     */
    private String constructArchiveDepthCaption(ServiceEntity entity) {
       return localContext.
               getResources().
               getQuantityString(R.plurals.archive_days_plurals, (int)entity.getArchiveDepth(),
                                 entity.getArchiveDepth());
    }

    /**
     * Always two decimals, e.g. 5.5 becomes "5.50", then inserted with the currency symbol into
     * the per-month price string.
     */
    private String constructPriceCaption(double price, String currencySymbol) {
        DecimalFormat df2 = new DecimalFormat("0.00");
        return localContext.getString(R.string.price_per_month, df2.format(price), currencySymbol);
    }
}
