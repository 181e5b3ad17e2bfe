package com.tallelor.itemtracker.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;

import java.util.List;

/**
 * Lists the tracked items in the home screen's drawer. Picking one hands it to the hosting
 * activity, which must implement ItemSelectionListener. The list reloads whenever the items finish
 * loading or a reload is requested.
 */
public class ItemListFragment extends Fragment {
    private static final String LOG_TAG = "ItemListFragment";

    public interface ItemSelectionListener {
        void onItemSelectedInList(TrackrItem trackrItem);
    }

    private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    private ArrayAdapter<TrackrItem> adapter;
    private ItemLoader itemLoader;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadItems();
        }
    };

    public ItemListFragment() {
        super(R.layout.fragment_item_list);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<TrackrItem>(view.getContext(), android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                TrackrItem item = getItem(position);
                row.setText(item.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon().getResourceIdGreenSmall(), 0, 0, 0);
                return row;
            }
        };
        ListView list = view.findViewById(R.id.item_list);
        list.setEmptyView(view.findViewById(R.id.item_list_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (getActivity() instanceof ItemSelectionListener) {
                ((ItemSelectionListener) getActivity()).onItemSelectedInList(adapter.getItem(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader reads the items through this client, so it is bound first.
        trackrServiceClient.bind(getActivity());
        IntentFilter filter = new IntentFilter("com.tallelor.itemtrackr.done_loading_items");
        filter.addAction("com.tallelor.itemtrackr.reload_items");
        TrackrApp.registerLocalReceiver(reloadReceiver, filter);
        loadItems();
    }

    @Override
    public void onPause() {
        TrackrApp.unregisterLocalReceiver(reloadReceiver);
        if (itemLoader != null) {
            itemLoader.cancel(true);
            itemLoader = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Bound until the fragment goes, not unbound on each pause: the host reports the dropped
        // binding after onResume has bound again, and a load in between got no items.
        trackrServiceClient.unbind(getActivity());
        super.onDestroy();
    }

    /**
     * Only the newest load fills the list: an earlier one still running is cancelled.
     */
    private void loadItems() {
        if (itemLoader != null) {
            itemLoader.cancel(true);
        }
        itemLoader = new ItemLoader();
        itemLoader.execute();
    }

    public class ItemLoader extends com.tallelor.itemtracker.utility.ItemLoader {

        ItemLoader() {
            super(ItemListFragment.this.trackrServiceClient, ItemListFragment.LOG_TAG);
        }

        @Override
        protected void onPostExecute(List<TrackrItem> items) {
            // A failed load (null) keeps the list as it was.
            if (items != null) {
                adapter.clear();
                adapter.addAll(items);
            }
        }
    }
}
