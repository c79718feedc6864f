/*
 * Shows a sorted list of header rows and service rows in a RecyclerView, inflating one of two
 * layouts depending on each item's type code. Items live in a SortedList whose callback forwards
 * every change to this adapter, so display order comes from the items' compareTo and identity from
 * their equals, not from the order items are added. Each mutating method wraps its change in
 * beginBatchedUpdates/endBatchedUpdates so changes reach the adapter in batches. Service rows send
 * clicks to the listener given to the constructor.
 */
package dssl.client.myservices;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.HeaderItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.myservices.view.MyServicesItemViewHolder;
import dssl.client.myservices.view.MyServicesTitleViewHolder;

import java.util.List;

import static dssl.client.myservices.MyServicesContracts.CLOUD_CHANNEL_SERVICE_TYPE;
import static dssl.client.myservices.MyServicesContracts.CLOUD_TRASSIR_SERVICE_TYPE;
import static dssl.client.myservices.MyServicesContracts.HEADER_SERVICE_TYPE;
import static dssl.client.myservices.MyServicesContracts.MERGE_CHANNEL_SERVICE_TYPE;

public class MyServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept sorted by AbstractListingItem.compareTo, so the order of a list passed to addAll does
     * not decide the on-screen order.
     */
    private SortedList<AbstractListingItem> dataset;

    /**
     * Handed to every service row holder on bind, so one listener serves all rows.
     */
    private MyServicesContracts.ServiceItemClickListener clickListener;

    public MyServicesAdapter(MyServicesContracts.ServiceItemClickListener listener) {
        clickListener = listener;
        // The BatchedCallback holds back change events and dispatches them when endBatchedUpdates
        // is called, merging adjacent changes of the same kind before the wrapped
        // SortedListAdapterCallback notifies this adapter.
        dataset = new SortedList<>(AbstractListingItem.class, new SortedList.BatchedCallback<>(
                new SortedListAdapterCallback<AbstractListingItem>(this) {
                    @Override
                    public int compare(AbstractListingItem a1, AbstractListingItem a2) {
                        return a1.compareTo(a2);
                    }

                    @Override
                    public boolean areContentsTheSame(AbstractListingItem oldItem, AbstractListingItem newItem) {
                        // Decides whether an item already in the list, when added again, produces
                        // a change notification that rebinds its row.
                        return oldItem.areContentsTheSame(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(AbstractListingItem item1, AbstractListingItem item2) {
                        // SortedList treats items equal by equals as the same entry, so adding an
                        // equal item replaces the existing one instead of adding a duplicate row.
                        return item1.equals(item2);
                    }
                })
        );
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType. The three service codes share one layout, and any
        // other code throws, so every item added must carry one of the four codes.
        switch (viewType) {
            case HEADER_SERVICE_TYPE:
                return new MyServicesTitleViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_header, parent,false));
            case CLOUD_CHANNEL_SERVICE_TYPE:
            case CLOUD_TRASSIR_SERVICE_TYPE:
            case MERGE_CHANNEL_SERVICE_TYPE:
                return new MyServicesItemViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.myservices_item, parent,false));
            default: throw new RuntimeException("Illegal item type to show in services");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AbstractListingItem item = dataset.get(position);
        // The casts rely on each item's type matching the holder built for it: a header-typed item
        // must be a HeaderItem and a service-typed item a ServiceEntity, or a ClassCastException
        // follows.
        switch (item.getItemType()) {
            case HEADER_SERVICE_TYPE:
                ((MyServicesTitleViewHolder) holder).setTitle(((HeaderItem)item).getHeaderTitle());
                break;
            case CLOUD_CHANNEL_SERVICE_TYPE:
            case CLOUD_TRASSIR_SERVICE_TYPE:
            case MERGE_CHANNEL_SERVICE_TYPE:
                MyServicesItemViewHolder itemHolder = (MyServicesItemViewHolder) holder;
                itemHolder.fillWithEntity((ServiceEntity) item);
                itemHolder.bindClickListener(clickListener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Guards the count with zero while the dataset is unset.
        return dataset == null ? 0 : dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataset.get(position).getItemType();
    }

    public void add(AbstractListingItem item) {
        dataset.beginBatchedUpdates();
        dataset.add(item);
        dataset.endBatchedUpdates();
    }

    public void addAll(List<AbstractListingItem> items) {
        dataset.beginBatchedUpdates();
        dataset.addAll(items);
        dataset.endBatchedUpdates();
    }

    public void remove(AbstractListingItem item) {
        dataset.beginBatchedUpdates();
        dataset.remove(item);
        dataset.endBatchedUpdates();
    }

    /**
     * Each remove() call opens and closes its own batch inside the outer one, so the removals are
     * flushed to the adapter one item at a time.
     */
    public void removeAll(List<AbstractListingItem> items) {
        dataset.beginBatchedUpdates();
        for (AbstractListingItem item : items) {
            remove(item);
        }
        dataset.endBatchedUpdates();
    }

    /**
     * SortedList throws for a position outside 0..size-1.
     */
    public void removeAt(int position) {
        dataset.beginBatchedUpdates();
        dataset.removeItemAt(position);
        dataset.endBatchedUpdates();
    }

    /**
     * Clearing and refilling inside one batch replaces the whole contents in a single update pass.
     */
    public void replaceAll(List<AbstractListingItem> newDataset) {
        dataset.beginBatchedUpdates();
        dataset.clear();
        dataset.addAll(newDataset);
        dataset.endBatchedUpdates();
    }
}
