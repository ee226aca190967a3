/*
 * Shows a searchable list of channels inside an alert dialog and reports the tapped channel to a
 * PickerListener before dismissing. setItems supplies the data: the list it receives becomes the
 * displayed list, and a separate copy in allItems holds the full set. Each keystroke or submit in
 * the search box clears the displayed list, refills it from allItems and refreshes the adapter, so
 * holders always index into the filtered list. onCreateDialog stores the built dialog in a field
 * so row clicks can close it.
 */
package ps.intro.Actiontv.demand;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ps.intro.Actiontv.R;
import ps.intro.Actiontv.model.Channel;

/**
 * Searchable channel picker. setItems must run before the dialog is shown; without it, as when the
 * framework recreates the fragment, the list is empty.
 */
public class ItemPickerDialog extends DialogFragment {
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * items is what the adapter shows and may be a filtered subset; allItems stays the unfiltered
     * source for every search.
     */
    private List<Channel> items = new ArrayList<>(), allItems = new ArrayList<>();
    private ItemAdapter adapter;
    /**
     * Assigned in onCreateDialog; holder clicks dismiss through it, so it is set before any row
     * can be tapped.
     */
    private AlertDialog dialog;
    /**
     * Must be set through setOnItemSelectedListener before a row is tapped, since onClick calls it
     * without a null check.
     */
    private PickerListener listener;

    private class ItemHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private TextView nameView;
        /**
         * Adapter position recorded by bind; onClick reads the channel at this index in the
         * current filtered list.
         */
        private int position;
        private LinearLayout holder;

        public ItemHolder(View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            nameView = itemView.findViewById(R.id.txt_name);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            nameView.setText(items.get(position).name);
        }

        @Override
        public void onClick(View view) {
            // Guards a click that arrives after a search emptied the list, where items.get would
            // throw.
            if (items.size() == 0) return;
            listener.onItemSelected(position, items.get(position));
            dialog.dismiss();
        }
    }

    class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_item_list_fragment, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.fragment_item_picker, null, false);
        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Blank or whitespace-only text restores the full list. Otherwise matching is a
                // case-insensitive substring test on trimmed text: a query of " News " becomes
                // "news" and keeps a channel named "BBC News" because "bbc news" contains it.
                if (newText.trim().length() == 0) {
                    items.clear();
                    items.addAll(allItems);
                } else {
                    items.clear();
                    for (Channel c : allItems) {
                        if (c.name.trim().toLowerCase().contains(newText.trim().toLowerCase())) {
                            items.add(c);
                        }
                    }
                }

                // Positions change wholesale after filtering, so the whole set is redrawn rather
                // than single items.
                adapter.notifyDataSetChanged();
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (newText.trim().length() == 0) {
                    items.clear();
                    items.addAll(allItems);
                } else {
                    items.clear();
                    for (Channel c : allItems) {
                        if (c.name.trim().toLowerCase().contains(newText.trim().toLowerCase())) {
                            items.add(c);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                return true;
            }
        });

        recyclerView = view.findViewById(R.id.rv_items);
        adapter = new ItemAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // The null parent given to inflate above is enough here because the builder places the
        // view inside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(view);
        builder.setTitle(R.string.txt_channels_list);
        return dialog = builder.create();
    }

    public void setItems(List<Channel> items) {
        // The caller's list object itself becomes the displayed list, so later filtering clears
        // and refills that same list in place.
        this.items = items;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    public void setOnItemSelectedListener(PickerListener listener) {
        this.listener = listener;
    }

    public interface PickerListener {
        void onItemSelected(int position, Object item);
    }
}
