/*
 * Lets the user pick a default icon for a tracked item passed in through the intent, showing the
 * icons in a grid whose cells load their images off the main thread. onCreate injects
 * dependencies, reads the item and wires the grid adapter. A click on a cell not marked GONE calls
 * onIconChosen, which saves the item with the new icon, logs an analytics event, and then either
 * returns to the home screen or just finishes. The adapter and LoadImageTask share one ViewHolder
 * per cell, so a recycled cell cancels its earlier load before starting a new one.
 */
package com.tallelor.itemtracker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.List;

import javax.inject.Inject;

public class IconSelectorActivity extends AppCompatActivity {
    public static final String ACTION_REDIRECT_TO_HOME = "com.tallelor.itemtracker.activity.AddItemActivity.action.redirecttohome";

    private BitmapDrawable greyBg;
    private TrackrItem trackrItem;

    @Inject AnalyticsHelper analyticsHelper;

    @Inject FirstDevicePreference firstDevicePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Injection runs before super.onCreate, so analyticsHelper and firstDevicePref are already
        // set when the rest of onCreate runs.
        DaggerAndroid.inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_selector);

        // Only the redirect action shows the title view; any other action leaves it with its
        // layout visibility.
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals(ACTION_REDIRECT_TO_HOME)) {
                findViewById(R.id.icon_title).setVisibility(View.VISIBLE);
            }
        }

        // finish() only asks for the activity to close, so the grid below is still built when the
        // item extra is missing.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("com.tallelor.trackr.extra.trackritem")) {
            trackrItem = getIntent().getParcelableExtra("com.tallelor.trackr.extra.trackritem");
        } else {
            finish();
        }

        // greyBg is decoded once and shared by every cell as the placeholder shown while that
        // cell's images load.
        Bitmap grey_bg = BitmapFactory.decodeResource(getResources(), R.drawable.grey_bg);
        greyBg = new BitmapDrawable(getResources(), grey_bg);

        GridView grid = (GridView) findViewById(R.id.gridview);
        final IconSelectorAdapter adapter = new IconSelectorAdapter(this);

        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cells marked GONE ignore clicks.
                if (view.getVisibility() != View.GONE) {
                    onIconChosen(adapter.getItem(position));
                }
            }

        });
    }

    /**
     * The name is cleared only when it equals the old icon's default name, so a name the user
     * typed survives an icon change. The event label is read after setIcon, so it names the newly
     * chosen icon.
     */
    public void onIconChosen(DefaultIcon icon) {

        // unset item name if it is the default name of the previously chosen icon
        if (trackrItem.getIcon() != null && trackrItem.getIcon().getDefaultName(getApplicationContext()).equals(trackrItem.getName())) {
            trackrItem.setName(null);
        }

        trackrItem.setIcon(icon);
        trackrItem.save();

        // fire analytics event while we're at it
        analyticsHelper.addEvent("Device Settings",
                "Change Icon",
                trackrItem.getIcon().getDefaultName(getApplicationContext()));

        if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_REDIRECT_TO_HOME)) {
            Intent intent = new Intent(IconSelectorActivity.this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and closes the
            // activities above it, instead of stacking a new home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Decodes one icon's images on a background thread and fills the ViewHolder it was created
     * for. getView cancels the task when that cell is reused for another position.
     */
    private class LoadImageTask extends AsyncTask<DefaultIcon, Void, LoadImageTask.ImageHolder> {
        ViewHolder viewHolder;

        LoadImageTask (ViewHolder viewHolder) {
            super();
            this.viewHolder = viewHolder;
        }

        class ImageHolder {
            BitmapDrawable iconImage;
            BitmapDrawable bgImage;
            protected String name;
        }

        @Override
        protected ImageHolder doInBackground(DefaultIcon... defaultIcons) {
            if (!isCancelled()) {
                DefaultIcon icon = defaultIcons[0];
                int green_image = icon.getResourceIdGreen();
                int bg_image = icon.getResourceIdPhoto();
                ImageHolder imageHolder = new ImageHolder();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each dimension of the background photo, so an 800x600
                // image decodes to 400x300, a quarter of the pixels. The green icon below is
                // decoded at full size because these options are not passed to it.
                options.inSampleSize = 2;

                Bitmap tempImage = BitmapFactory.decodeResource(getResources(), green_image);
                imageHolder.iconImage = new BitmapDrawable(getResources(), tempImage);

                tempImage = BitmapFactory.decodeResource(getResources(), bg_image, options);
                imageHolder.bgImage = new BitmapDrawable(getResources(), tempImage);

                imageHolder.name = icon.getDefaultName(getApplicationContext());
                return imageHolder;
            }

            return null;
        }

        @Override
        public void onPostExecute(ImageHolder imageHolder) {
            // Only a task that was not cancelled fills the cell, so a stale result cannot
            // overwrite a cell that has been reused.
            if (!isCancelled()) {
                viewHolder.text.setText(imageHolder.name);
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.image.setImageDrawable(imageHolder.iconImage);
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.background.setImageDrawable(imageHolder.bgImage);
            }
        }
    }

    private class IconSelectorAdapter extends BaseAdapter {

        private Context context;
        private List<DefaultIcon> itemIcons;

        private IconSelectorAdapter(Context context) {
            this.context = context;
            this.itemIcons = DefaultIcon.getDefaultIconsForDisplay();
        }

        public int getCount() {
            // size minus (size minus index) equals the index of CROSS_PEN, so the grid shows only
            // the icons before it. With 20 icons and CROSS_PEN at index 15, removeDefaultIconNum
            // is 5 and the count is 15, which hides CROSS_PEN and every icon after it.
            int removeDefaultIconNum = itemIcons.size() - itemIcons.indexOf(DefaultIcon.CROSS_PEN);
            return itemIcons.size()-(removeDefaultIconNum);
        }

        public DefaultIcon getItem(int position) {
            return itemIcons.get(position);
        }

        /**
         * Every row reports id 0; the click listener finds the icon by position instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        // create or reuse a cell and load its images in the background
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Only a new cell is inflated and given a holder; a recycled cell already carries its
            // holder as its tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.adapter_icon_list, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.text_selector);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image_selector);
                viewHolder.background = (ImageView) convertView.findViewById(R.id.image_background_selector);
                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();
            // The cell goes back to the grey placeholder with the text and icon hidden, so it
            // doesn't show the previous position's icon while the new one loads.
            viewHolder.background.setImageDrawable(greyBg);
            viewHolder.text.setVisibility(View.GONE);
            viewHolder.image.setVisibility(View.GONE);

            // The earlier load for this cell is cancelled so its result cannot land on the new
            // position.
            if (viewHolder.task != null) {
                viewHolder.task.cancel(true);
            }

            DefaultIcon icon = itemIcons.get(position);
            viewHolder.task = new LoadImageTask(viewHolder).execute(icon);
            return convertView;
        }
    }

    /**
     * Caches a cell's views together with the load task currently filling them.
     */
    private static class ViewHolder {
        protected TextView text;
        protected ImageView image;
        protected ImageView background;
        protected AsyncTask task;
    }
}
