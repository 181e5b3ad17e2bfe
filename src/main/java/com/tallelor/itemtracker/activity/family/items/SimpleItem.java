/*
 * A FastAdapter row item with an icon, a title, an optional description and an optional action
 * button, which can also be drawn as a compact header and marked draggable. The with-methods set
 * the holders and flags, and bindView applies them, shrinking the text size, minimum height and
 * padding when asHeader is set. unbindView restores the regular size, height and padding. This
 * matters because every SimpleItem reports the same view type, so a holder used for a header can
 * be reused for a normal row.
 */
package com.tallelor.itemtracker.activity.family.items;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.utils.FastAdapterUIUtils;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter_extensions.drag.IDraggable;
import com.mikepenz.materialize.holder.DimenHolder;
import com.mikepenz.materialize.holder.ImageHolder;
import com.mikepenz.materialize.holder.StringHolder;
import com.mikepenz.materialize.util.UIUtils;
import com.tallelor.itemtracker.R;

import java.util.List;

public class SimpleItem extends AbstractItem<SimpleItem, SimpleItem.ViewHolder>
    implements IDraggable<SimpleItem, IItem> {
    public ImageHolder icon;
    public StringHolder name;
    public StringHolder description;
    public ImageHolder actionButton;
    /**
     * Read only in bindView, where it switches the row to header sizing.
     */
    public boolean asHeader;
    public String tag;

    /**
     * False until withIsDraggable sets it; isDraggable reports this value.
     */
    private boolean isDraggable = false;

    public SimpleItem asHeader(boolean asHeader) {
        this.asHeader = asHeader;
        return this;
    }

    public SimpleItem withIcon(int iconRes) {
        this.icon = new ImageHolder(iconRes);
        return this;
    }

    public SimpleItem withName(String name) {
        this.name = new StringHolder(name);
        return this;
    }

    public StringHolder getName() {
        return this.name;
    }

    public SimpleItem withName(int nameRes) {
        this.name = new StringHolder(nameRes);
        return this;
    }

    public SimpleItem withDescription(String description) {
        this.description = new StringHolder(description);
        return this;
    }

    public SimpleItem withDescription(int descriptionRes) {
        this.description = new StringHolder(descriptionRes);
        return this;
    }

    public StringHolder getDescription() {
        return this.description;
    }

    public SimpleItem withActionButton(int iconRes) {
        this.actionButton = new ImageHolder(iconRes);
        return this;
    }

    public SimpleItem withTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Returns the string set by withTag, or null if it was never set.
     */
    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    public SimpleItem withSelectable(boolean selectable) {
        return super.withSelectable(selectable);
    }

    @Override
    public boolean isDraggable() {
        return isDraggable;
    }

    @Override
    public SimpleItem withIsDraggable(boolean isDraggable) {
        this.isDraggable = isDraggable;
        return this;
    }

    /**
     * Returns the root view id rather than the layout id; every SimpleItem shares this single
     * type, so header and regular rows share one pool of recycled holders.
     */
    @Override
    public int getType() {
        return R.id.adapter_simple_item_root;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.adapter_simple_item;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);

        Context ctx = viewHolder.itemView.getContext();

        ImageHolder.applyToOrSetGone(icon, viewHolder.icon);

        // The background is set again on each bind, so the light-gray selectable background
        // applies whatever the holder showed before.
        UIUtils.setBackground(viewHolder.cell, FastAdapterUIUtils.getSelectableBackground(ctx, Color.LTGRAY, false));

        StringHolder.applyTo(name, viewHolder.title);

        StringHolder.applyToOrHide(description, viewHolder.description);

        ImageHolder.applyToOrSetGone(actionButton, viewHolder.button);

        // A header gets an 18 sp title, no minimum height and 8 dp vertical padding. The
        // non-header case sets none of these and relies on unbindView to restore them.
        if (asHeader) {
            viewHolder.title.setTextSize(18);
            viewHolder.root.setMinimumHeight(0);
            viewHolder.textContainer.setPadding(0, DimenHolder.fromDp(8).asPixel(ctx), 0, DimenHolder.fromDp(8).asPixel(ctx));
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.icon.setImageDrawable(null);
        holder.title.setText(null);
        holder.description.setText(null);
        holder.button.setImageDrawable(null);
        holder.title.setTextSize(14);
        // Restores the regular 56 dp minimum height, converted to pixels for this view's context,
        // which undoes the header's zero height on a reused holder.
        holder.root.setMinimumHeight(DimenHolder.fromDp(56).asPixel(holder.itemView.getContext()));
        holder.textContainer.setPadding(0, DimenHolder.fromDp(8).asPixel(holder.itemView.getContext()), 0, DimenHolder.fromDp(8).asPixel(holder.itemView.getContext()));
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Binds the fields to view ids in the adapter_simple_item layout, including the root that
     * getType also uses.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        final View cell;
        final RelativeLayout root;
        final LinearLayout textContainer;
        final ImageView icon;
        final TextView title;
        final TextView description;
        final ImageView button;

        public ViewHolder(View view) {
            super(view);
            cell = view;
            root = itemView.findViewById(R.id.adapter_simple_item_root);
            textContainer = itemView.findViewById(R.id.text_container);
            icon = itemView.findViewById(R.id.main_icon);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            button = itemView.findViewById(R.id.button_icon);
        }
    }
}
