/*
 * Lists packages loaded from ChannelRepository and lets the user mark each as locked with a
 * checkbox. Locked package ids are kept as strings in the SP_VAR_LOCKED_PACKAGES_SET preference:
 * bind reads the set to tick each box, and every checkbox change copies the set, adds or removes
 * one id and writes it back at once. The list starts empty and fills when the repository callback
 * replaces packages and refreshes the adapter. The OK button only notifies the
 * LockDismissListener, since each change is written as it happens.
 */
package ps.intro.Actiontv.demand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.Actiontv.AppHelper;
import ps.intro.Actiontv.R;
import ps.intro.Actiontv.database.ChannelRepository;
import ps.intro.Actiontv.model.PackageInfo;

public class LockPackagesDialog extends DialogFragment {

    private RecyclerView categoriesView;
    /**
     * Replaced wholesale by the repository result; the adapter reads its size and entries
     * directly.
     */
    private List<PackageInfo> packages;
    private PackageAdapter adapter;
    private LockDismissListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_lock_packages, null);
        categoriesView = view.findViewById(R.id.rv_categories);
        // Starts empty so getItemCount returns 0 until loading finishes.
        packages = new ArrayList<>();
        adapter = new PackageAdapter();
        categoriesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoriesView.setAdapter(adapter);

        // Results arrive through the callback, after this method may already have returned the
        // dialog; on error the list stays as it was.
        ChannelRepository.getInstance().loadCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onError(Exception ex) {

            }

            @Override
            public void onSuccess(List<PackageInfo> channelCategories) {
                packages = channelCategories;
                adapter.notifyDataSetChanged();
            }
        }, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view).setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Requires setOnDismissListener to have been called, since the listener is used
                // without a null check.
                listener.onDismiss();
            }
        });
        builder.setTitle(R.string.txt_lock_packages);
        return builder.create();
    }

    public void setOnDismissListener(LockDismissListener listener) {
        this.listener = listener;
    }

    public interface LockDismissListener {
        void onDismiss();
    }

    class PackageAdapter extends RecyclerView.Adapter<PackageHolder> {
        @Override
        public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.lock_packages_list_item, parent, false);
            return new PackageHolder(view);
        }

        @Override
        public void onBindViewHolder(PackageHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }
    }

    private class PackageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set by bind before setChecked, because setChecked can fire the change listener, which
         * reads this index.
         */
        private int position;
        private LinearLayout holder;
        private TextView nameView;
        private CheckBox checkBox;

        public PackageHolder(View itemView) {
            super(itemView);
            holder = itemView.findViewById(R.id.holder);
            nameView = itemView.findViewById(R.id.txt_package_name);
            checkBox = itemView.findViewById(R.id.cbx_locked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Copy the stored set: the instance returned by getStringSet must not be modified
                    Set<String> lockedPackages = new HashSet<>(AppHelper.getPreferences(getContext())
                            .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>()));

                    if (isChecked) {
                        // Ids are stored as decimal strings, so package id 12 is kept as "12".
                        // Adding an id already present or removing one that is absent leaves the
                        // set unchanged.
                        lockedPackages.add(packages.get(position).id + "");
                    } else {
                        lockedPackages.remove(packages.get(position).id + "");
                    }
                    AppHelper.getPreferences(getContext())
                            .edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", lockedPackages).apply();
                }
            });
            holder.setOnClickListener(this);
        }

        /**
         * Returns true when the id's string form, such as "7" for 7, is in the stored set; an
         * absent preference counts as an empty set.
         */
        private boolean isLocked(int packageId) {
            Set<String> lockedPackages = AppHelper.getPreferences(getContext())
                    .getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<>());
            for (String lockedId : lockedPackages) {
                if (lockedId.equals(packageId+"")) return true;
            }
            return false;
        }

        public void bind(int position) {
            this.position = position;
            // When this changes the box state, the listener fires for this position and writes
            // back the same state that was just read, so the stored set stays the same.
            checkBox.setChecked(isLocked(packages.get(position).id));
            nameView.setText(packages.get(position).name);
        }

        @Override
        public void onClick(View view) {
            if (view == holder) {
                // Toggling the box here goes through its change listener, so a row tap is saved
                // the same way as a direct tick.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
