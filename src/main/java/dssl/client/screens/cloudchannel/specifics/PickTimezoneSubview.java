/*
 * Lists the timezones supplied by the presenter, with a search box that filters them. Choosing a
 * row passes the zone's name and UTC offset to the presenter and navigates back. passPresenter and
 * the "beginning_idx" argument must both be set before the view is created, because fillTimezones
 * uses both. The adapter shows a list of indices into two parallel lists, names and offsets. The
 * presenter's filter narrows these indices and writes them back through pushResults.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dssl.client.R;
import dssl.client.screens.NestedScreen;

import java.util.ArrayList;
import java.util.List;

public class PickTimezoneSubview extends NestedScreen {
    /**
     * Set only through passPresenter by the calling screen; nothing here creates it.
     */
    private ChannelSpecificsContracts.IPresenter presenter;

    private TimezonesAdapter timezoneAdapter;

    /**
     * Null until onCreateOptionsMenu has run.
     */
    private SearchView searchView = null;

    public PickTimezoneSubview() {
        setSectionId(R.layout.timezones_subview);
    }

    public void passPresenter(@Nullable ChannelSpecificsContracts.IPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the search menu item is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        fillTimezones(view);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.timezone_menu, menu);
        searchView = (SearchView)menu.findItem(R.id.action_channels_search).getActionView();

        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Refilters on every keystroke; returning false keeps the default SearchView
                // handling.
                timezoneAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.timezone_human_friendly);
    }

    /**
     * If the search is open, the first back press clears the query, collapses the field and is
     * consumed; otherwise it goes to the base screen.
     */
    @Override
    public boolean performInnerBackPressed() {
        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            return true;
        }

        return super.performInnerBackPressed();
    }

    private void fillTimezones(@NonNull View view) {
        //just fill a list with timezones

        //we need to translate timezones both adapter and presenter, so get localized timezones from presenter
        timezoneAdapter = new TimezonesAdapter(requireContext(), R.layout.timezone_entry,
                presenter.getTranslatedTimezones(), presenter.getTimezoneUTCs());
        ListView timezonesListView = (ListView)view.findViewById(R.id.timezones_list_view);
        timezonesListView.setAdapter(timezoneAdapter);
        timezonesListView.setOnItemClickListener((adapterView, clickedView, position, id) -> {
            //get timezone by position and give presenter the information
            final String strippedTimezone = timezoneAdapter.getSelectedTimezoneByButton(position);
            final String timezoneUtc = timezoneAdapter.getSelectedTimezoneUTCByButton(position);
            presenter.passTimezoneFromFragment(strippedTimezone, timezoneUtc);
            getNavigation().contentNavigateBack();
        });

        Bundle args = getArguments();
        // The starting index refers to the full list, which matches row positions because no
        // filter is active yet.
        timezonesListView.setSelection((Integer)args.getSerializable("beginning_idx"));
    }

    /**
     * Extends ArrayAdapter<Integer> but keeps its own index lists; getCount and getView read only
     * displayedTimezones.
     */
    public class TimezonesAdapter extends ArrayAdapter<Integer> implements ChannelSpecificsContracts.FilterableTimezones {
        private LayoutInflater inflater = null;

        private ArrayList<Integer> displayedTimezones = null;
        /**
         * The unfiltered indices 0..n-1, handed to the filter through getFullRangeOfItems as the
         * base for every query.
         */
        private ArrayList<Integer> displayedTimezonesFullList = null;

        private List<String> timezoneNames = null;
        private List<String> timezoneDescriptions = null;

        TimezonesAdapter(@NonNull Context ctx, int resource, List<String> timezoneNames, List<String> timezoneDescriptions) {
            super(ctx, resource);

            this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.timezoneNames = timezoneNames;
            this.timezoneDescriptions = timezoneDescriptions;

            //the list is Integer-indexed and populated with all indicies to access the listViewItems
            this.displayedTimezones = new ArrayList<>();
            // With null names both index lists stay empty, and the list shows no rows.
            if (timezoneNames != null) {
                int listLen = timezoneNames.size();
                for (int i = 0; i < listLen; ++i) {
                    displayedTimezones.add(i);
                }
            }

            //make a copy of full list for search queries
            displayedTimezonesFullList = (ArrayList<Integer>) displayedTimezones.clone();
        }

        @Override
        public int getCount() {
            return displayedTimezones.size();
        }

        private String getSelectedTimezoneByButton(int position) {
            Integer thisTimezoneIdx = displayedTimezones.get(position);

            return timezoneNames.get(thisTimezoneIdx);
        }

        private String getSelectedTimezoneUTCByButton(int position) {
            Integer thisTimezoneIdx = displayedTimezones.get(position);

            return timezoneDescriptions.get(thisTimezoneIdx);
        }

        @Override
        public List<String> getTimezoneNames() {
            return timezoneNames;
        }

        @Override
        public List<String> getTimezoneDescriptions() {
            return timezoneDescriptions;
        }

        @Override
        public List<Integer> getFullRangeOfItems() {
            return displayedTimezonesFullList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        @Override
        public void pushResults(ArrayList<Integer> displayedTimezones) {
            this.displayedTimezones = displayedTimezones;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            // A null index entry falls back to the first timezone.
            Integer i = displayedTimezones.get(position);
            int actualTimezoneNumber;
            if (i != null) {
                actualTimezoneNumber = (int) i;
            } else {
                actualTimezoneNumber = 0;
            }

            // Inflates a row only when none is recycled; otherwise it reuses the TextViews cached
            // in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.timezone_entry, null);

                holder = new ViewHolder();

                holder.title = (TextView)convertView.findViewById(R.id.timezone_entry_title);
                holder.description = (TextView)convertView.findViewById(R.id.timezone_entry_description);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.title.setText(timezoneNames.get(actualTimezoneNumber));
            // For example, "+03:00" is shown as "UTC +03:00".
            holder.description.setText("UTC " + timezoneDescriptions.get(actualTimezoneNumber));

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // The filtering logic comes from the presenter, which gets this adapter as
            // FilterableTimezones to read the lists and push results.
            return presenter.getTimezonesFilter(this);
        }

        class ViewHolder {
            TextView title;
            TextView description;
        }
    }
}
