/*
 * A FastAdapter row item with an icon, a title, an optional description and a checkbox that
 * mirrors the item's selection flag. The with-methods fill the holders, bindView applies them to
 * the ViewHolder, and unbindView clears them before reuse. CheckBoxClickEvent routes checkbox taps
 * to the adapter's toggleSelection, so the selection flag rather than the checkbox decides the
 * checked state shown after each bind.
 */
package com.tallelor.itemtracker.activity.family.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.materialize.holder.ImageHolder;
import com.mikepenz.materialize.holder.StringHolder;
import com.tallelor.itemtracker.R;

import java.util.List;

public class SimpleCheckBoxItem extends AbstractItem<SimpleCheckBoxItem, SimpleCheckBoxItem.ViewHolder> {
    public ImageHolder icon;
    public StringHolder name;
    public StringHolder description;

    //reset the view here
    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        // The checkbox is not reset here because bindView always sets it from isSelected.
        holder.icon.setImageDrawable(null);
        holder.title.setText(null);
        holder.description.setText(null);
    }

    public SimpleCheckBoxItem withIcon(int iconRes) {
        this.icon = new ImageHolder(iconRes);
        return this;
    }

    public SimpleCheckBoxItem withName(String name) {
        this.name = new StringHolder(name);
        return this;
    }

    public SimpleCheckBoxItem withName(int nameRes) {
        this.name = new StringHolder(nameRes);
        return this;
    }

    public SimpleCheckBoxItem withDescription(String description) {
        this.description = new StringHolder(description);
        return this;
    }

    public SimpleCheckBoxItem withDescription(int descriptionRes) {
        this.description = new StringHolder(descriptionRes);
        return this;
    }

    /**
     * Uses the layout id as the view type, the same value that getLayoutRes returns.
     */
    @Override
    public int getType() {
        return R.layout.adapter_choose_items;
    }

    //The layout to be used for this type of item
    @Override
    public int getLayoutRes() {
        return R.layout.adapter_choose_items;
    }

    //The logic to bind your data to the view
    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        //call super so the selection is already handled for you
        super.bindView(viewHolder, payloads);

        // Reading the checkbox from isSelected makes each rebind show the state that
        // toggleSelection last set.
        viewHolder.checkBox.setChecked(isSelected());

        //bind our data
        //set the icon
        ImageHolder.applyToOrSetGone(icon, viewHolder.icon);

        //set the text for the name
        StringHolder.applyTo(name, viewHolder.title);
        //set the text for the description or hide
        StringHolder.applyToOrHide(description, viewHolder.description);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public static class CheckBoxClickEvent extends ClickEventHook<SimpleCheckBoxItem> {
        @Override
        public View onBind(RecyclerView.ViewHolder viewHolder) {
            // Attaches the hook only to this item's checkbox; returning null for any other holder
            // type leaves those rows without the hook.
            if (viewHolder instanceof ViewHolder) {
                return ((ViewHolder) viewHolder).checkBox;
            }
            return null;
        }

        @Override
        public void onClick(View v, int position, FastAdapter<SimpleCheckBoxItem> fastAdapter, SimpleCheckBoxItem item) {
            // Flips the selection flag at this position; bindView copies that flag back into the
            // checkbox.
            fastAdapter.toggleSelection(position);
        }
    }

    //The viewHolder used for this item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View cell;
        final ImageView icon;
        final TextView title;
        final TextView description;
        final AppCompatCheckBox checkBox;

        /**
         * Looks up the same view ids in adapter_choose_items that ShareDevicesFragment's
         * ItemViewHolder uses.
         */
        public ViewHolder(View view) {
            super(view);
            cell = view;
            icon = itemView.findViewById(R.id.main_icon);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            checkBox = itemView.findViewById(R.id.check_box);
        }
    }
}
