/*
 * Supplies the Mapbox map with views for tracker markers and redraws them from each item's state.
 * getView inflates or reuses a view whose ViewHolder is kept in its tag, looks up the state by
 * tracker id through the fragment, and passes the connected and ringing flags to one shared
 * MarkerUpdater. The updater picks one of two lazily drawn, cached pin bitmaps and shows or hides
 * a pulsing background whose AnimatorSet is kept in that background view's tag. recycle frees both
 * bitmaps, and the next update draws them again.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;

class ItemMarkerViewAdapter extends MapboxMap.MarkerViewAdapter<ItemMarkerView> {
    private final LayoutInflater inflater;
    private final MarkerUpdater markerUpdater;
    private final MapFragment mapFragment;

    ItemMarkerViewAdapter(MapFragment mapFragment) {
        super(mapFragment.getContext());
        this.inflater = LayoutInflater.from(mapFragment.getActivity());
        this.markerUpdater = new MarkerUpdater();
        this.mapFragment = mapFragment;
    }

    MarkerUpdater getMarkerUpdater() {
        return this.markerUpdater;
    }

    @Override
    public View getView(ItemMarkerView marker, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new view has its two image views looked up once and stored in its tag, which lets the
        // updater cast getTag back to a ViewHolder later.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.view_item_marker, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.pinView = (ImageView) convertView.findViewById(R.id.marker_pin);
            viewHolder.backgroundView = (ImageView) convertView.findViewById(R.id.marker_background);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final MarkerState state = mapFragment.getState(marker.getTrackrId());

        Log.d("MapFragment", "ItemMarkerViewAdapter.getView draw state: " + ((state != null) ? state.getClass().getSimpleName() : "null") + ", " + marker.getTrackrId());

        // When no state is found, the view is returned without being redrawn.
        if (state != null) {
            markerUpdater.updateMarker(getContext(), viewHolder, state.isItemConnected(), state.isItemRinging());
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView pinView;
        ImageView backgroundView;
    }

    static class MarkerUpdater {
        private Bitmap inactiveMapPoint;
        private Bitmap activeMapPoint;

        void updateMarker(final Context context, final MapboxMap mapboxMap, final ItemMarkerView marker, final boolean isConnected, final boolean isRinging) {
            // Asks Mapbox for the view now shown for this marker; if there is none, nothing is
            // drawn and a warning is logged.
            final View view = mapboxMap.getMarkerViewManager().getView(marker);
            if (view != null) {
                updateMarker(context, (ViewHolder) view.getTag(), isConnected, isRinging);
            } else {
                Log.w("MapFragment", "No view found to draw updateMarkerIcon");
            }
        }

        void updateMarker(final Context context, final ViewHolder holder, final boolean isConnected, final boolean isRinging) {
            // getDimension gives pixels, truncated here to int. The size only matters when a
            // bitmap is first created, so later calls with another size still get the cached
            // bitmap.
            final int markerSize = (int) context.getResources().getDimension(R.dimen.marker_size);

            final Bitmap pinBitmap;
            if (isConnected) {
                pinBitmap = getActiveMapPoint(markerSize);
            } else {
                pinBitmap = getInactiveMapPoint(markerSize);
            }
            holder.pinView.setImageBitmap(pinBitmap);

            // Ringing shows the background and starts its pulse. Otherwise any stored AnimatorSet
            // is cancelled before hiding, so the endless animation stops.
            if (isRinging) {
                holder.backgroundView.setVisibility(View.VISIBLE);
                startRingingAnimation(holder.backgroundView);
            } else {
                final Object ringingAnimation = holder.backgroundView.getTag();
                if (ringingAnimation instanceof AnimatorSet) {
                    ((AnimatorSet) ringingAnimation).cancel();
                }
                holder.backgroundView.setVisibility(View.GONE);
            }
        }

        void startRingingAnimation(ImageView backgroundMarker) {
            // A running set from an earlier call is left alone, so repeated updates while ringing
            // don't restart the pulse; a stopped one is cancelled and replaced.
            final Object previous = backgroundMarker.getTag();
            if (previous instanceof AnimatorSet) {
                if (((AnimatorSet) previous).isRunning()) {
                    return;
                }
                ((AnimatorSet) previous).cancel();
            }
            ValueAnimator animatorSetScaleX = ObjectAnimator.ofFloat(backgroundMarker, "scaleX", 0.1f, 1f);
            ValueAnimator animatorSetScaleY = ObjectAnimator.ofFloat(backgroundMarker, "scaleY", 0.1f, 1f);
            ObjectAnimator animatorSetAlpha = ObjectAnimator.ofFloat(backgroundMarker, "alpha", 1f, 0.0f);

            // With infinite repeats the pulse runs until the set is cancelled.
            animatorSetScaleX.setRepeatCount(ValueAnimator.INFINITE);
            animatorSetScaleY.setRepeatCount(ValueAnimator.INFINITE);
            animatorSetAlpha.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet animatorSet = new AnimatorSet();
            // Grows from 10% to full size while fading from opaque to clear, over 3600 ms per
            // cycle; the tag lets later calls find and cancel it.
            animatorSet.play(animatorSetScaleX).with(animatorSetScaleY).with(animatorSetAlpha);
            animatorSet.setDuration(3600);
            backgroundMarker.setTag(animatorSet);
            animatorSet.start();
        }

        /**
         * Draws the connected pin into a square ARGB_8888 bitmap on first use and caches it;
         * synchronized so concurrent first calls create one bitmap.
         */
        synchronized Bitmap getActiveMapPoint(final int markerSize) {
            if (activeMapPoint == null) {
                activeMapPoint = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
                TKRTrackRStyleKit.drawActiveMapPoint(new Canvas(activeMapPoint),
                        new RectF(0f, 0, markerSize, markerSize),
                        TKRTrackRStyleKit.ResizingBehavior.AspectFit);
            }

            return activeMapPoint;
        }

        synchronized Bitmap getInactiveMapPoint(final int markerSize) {
            if (inactiveMapPoint == null) {
                inactiveMapPoint = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
                TKRTrackRStyleKit.drawInactiveMapPoint(new Canvas(inactiveMapPoint),
                        new RectF(0f, 0, markerSize, markerSize),
                        TKRTrackRStyleKit.ResizingBehavior.AspectFit);
            }

            return inactiveMapPoint;
        }

        /**
         * Nulling the fields after recycling makes the getters draw new bitmaps instead of
         * returning recycled ones.
         */
        synchronized void recycle() {
            if (inactiveMapPoint != null) {
                inactiveMapPoint.recycle();
                inactiveMapPoint = null;
            }
            if (activeMapPoint != null) {
                activeMapPoint.recycle();
                activeMapPoint = null;
            }
        }
    }

    /**
     * Releases the pin bitmaps shared by all of this adapter's markers.
     */
    void recycle() {
        markerUpdater.recycle();
    }
}
