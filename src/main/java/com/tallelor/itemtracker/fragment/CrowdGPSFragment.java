/*
 * Runs an onboarding drag demo: the user drags a face image along a dashed guide line onto a drop
 * area, and then a pin image animates to an end location. onCreateView builds the views and the
 * dashed line. reset puts the face back in its first parent, hides the pin, re-attaches the line
 * and installs the touch and drag listeners again. A drop moves the face into the drop area,
 * starts the pin animation and removes both listeners. After that no further drop counts until
 * reset runs again from onResume or a visibility change.
 */
package com.tallelor.itemtracker.fragment;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.helper.DrawView;

public class CrowdGPSFragment extends Fragment {

    RelativeLayout dropAreaLayout;
    ImageView faceImage;
    RelativeLayout faceParentView;
    View currentView;
    View line;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible resets only once the view exists. Becoming hidden resets and then
        // removes the line that reset re-attached, so a hidden page has no guide line.
        if (isVisibleToUser && currentView != null) {
            reset();
        } else if (!isVisibleToUser && dropAreaLayout != null) {
            reset();
            dropAreaLayout.removeView(line);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_crowd_gps, container, false);
        faceImage = (ImageView) currentView.findViewById(R.id.face_image);
        faceParentView = (RelativeLayout) faceImage.getParent();
        dropAreaLayout = (RelativeLayout) currentView.findViewById(R.id.map_layout);
        final View endLocation = currentView.findViewById(R.id.drop_area);
        line = getLine(faceImage, endLocation);
        dropAreaLayout.addView(line);
        reset();
        // Screen positions are only known after layout, so the line is rebuilt once it has run.
        currentView.post(new Runnable() {
            @Override
            public void run() {
                // The rebuilt line keeps the old line's attachment and visibility, so a drag or
                // hide that happened before this runnable keeps its effect.
                boolean attached = line.getParent() != null;
                int visibility = line.getVisibility();
                dropAreaLayout.removeView(line);
                line = getLine(faceImage, endLocation);
                line.setVisibility(visibility);
                if (attached) {
                    dropAreaLayout.addView(line);
                }
            }
        });
        return currentView;
    }

    private void reset() {
        //Reset every thing.
        resetImageLocations();
        // Guarded because addView rejects a view that already has a parent.
        if (line.getParent() == null) {
            dropAreaLayout.addView(line);
        }
        faceImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The face view itself becomes the drag's local state, which onDrag reads back
                    // with getLocalState.
                    v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
                    v.setVisibility(View.INVISIBLE);
                    line.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });
        final RelativeLayout dropArea = (RelativeLayout) currentView.findViewById(R.id.drop_area);
        dropArea.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                final ImageView view = (ImageView) event.getLocalState();
                int dragEvent = event.getAction();
                switch (dragEvent) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    // Posted so the face and line reappear once the drag finishes. After a drop
                    // the line is already detached, so only the moved face shows.
                    case DragEvent.ACTION_DRAG_ENDED:
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
                        line.post(new Runnable() {
                            @Override
                            public void run() {
                                line.setVisibility(View.VISIBLE);
                            }
                        });

                        break;
                    case DragEvent.ACTION_DROP:
                        dropAreaLayout.removeView(line);
                        RelativeLayout container = (RelativeLayout) v;
                        moveImage(container, view);
                        movePin();

                        // Clearing both listeners ends the demo until reset installs them again.
                        dropArea.setOnDragListener(null);
                        faceImage.setOnTouchListener(null);
                        break;
                }
                // Returning true for every event keeps this view receiving the rest of the drag,
                // including the drop.
                return true;
            }


        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reset();
    }

    private void resetImageLocations() {
        moveImage(faceParentView, faceImage);

        ImageView pin = (ImageView) currentView.findViewById(R.id.pin_connected_small);
        pin.clearAnimation();
        pin.setVisibility(View.INVISIBLE);

    }

    private void moveImage(RelativeLayout parent, View child) {
        // The child's current parent must be a RelativeLayout, or this cast fails.
        RelativeLayout owner = (RelativeLayout) child.getParent();
        owner.removeView(child);
        parent.addView(child);
        child.setVisibility(View.VISIBLE);
    }

    private void movePin() {
        ImageView img = (ImageView) currentView.findViewById(R.id.pin_connected_small);
        img.setVisibility(View.VISIBLE);
        // Example: a pin at x 100 with width 20 and an end location at x 300 with width 40 give an
        // x offset of 340 - 120 = 220 between right edges. The y offset is the difference between
        // their tops.
        int[] dimens = locateView(img, currentView.findViewById(R.id.end_location));
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, dimens[0],
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, dimens[1]);
        anim.setDuration(1000);
        // Fill-after keeps the pin drawn at the end location after the one-second move.
        // resetImageLocations clears the animation.
        anim.setFillAfter(true);
        img.startAnimation(anim);
    }

    private int[] locateView(View view1, View v) {
        int[] locations = new int[2];
        v.getLocationOnScreen(locations);
        locations[0] += v.getWidth();

        int[] locations1 = new int[2];
        view1.getLocationOnScreen(locations1);
        locations1[0] += view1.getWidth();

        return new int[]{locations[0] - locations1[0], locations[1] - locations1[1]};
    }

    private View getLine(View view1, View v) {
        int[] locations = new int[2];
        view1.getLocationOnScreen(locations);

        int[] locations1 = new int[2];
        v.getLocationOnScreen(locations1);

        // Example: a 60x60 face at (100, 500) and a 100x80 drop area at (300, 200) give endX 130,
        // endY 470 and a drop-area centre of (350, 240). startX then becomes 220, and height is
        // |240 - 470| = 230.
        int endX = Math.abs(((locations[0] + (locations[0] + view1.getWidth())) / 2));
        int endY = (locations[1]) - (view1.getHeight() / 2);
        int startX = Math.abs(((locations1[0] + (locations1[0] + v.getWidth())) / 2));
        int start = Math.abs((locations1[1] + (locations1[1] + v.getHeight())) / 2);
        startX = startX - endX;
        int height = Math.abs(start - endY);

        double dashLength = 18;
        double dashLessLength = 18;

        // In that example the diagonal is about 318.3, angle is about 0.957, and one 18px-high
        // dash is about 24.9 long. dashes is therefore (6 + 2) * 4 = 32 floats, which is eight
        // segments of x1, y1, x2, y2.
        double topDifference = getZLength(Math.abs(startX), height);
        double angle = Math.abs(startX) / (double) height;
        double bottomDifference = getZLength(angle * dashLength, dashLessLength);
        int dashes = ((int) (topDifference / (2 * bottomDifference)) + 2) * 4;
        float[] dashesArray = new float[dashes];

        // Each dash covers 18px of height and is followed by a gap of the same height
        for (int i = 0; i < dashesArray.length; i += 4) {
            // Segment k spans heights 36k to 36k + 18 above endY, and x shifts by angle for each
            // unit of height. With the example numbers, segment 1 runs from (95.6, 434) to (78.4,
            // 416).
            int dashStart = 18 * (i / 2);
            dashesArray[i] = endX - (float) (dashStart * angle);
            dashesArray[i + 1] = endY - dashStart;
            int dashEnd = (i / 2 + 1) * 18;
            dashesArray[i + 2] = endX - (float) (dashEnd * angle);
            dashesArray[i + 3] = endY - dashEnd;
        }

        return new DrawView(getActivity(), dashesArray, Color.rgb(0x77, 0xBF, 0x9A));
    }

    /**
     * Returns the hypotenuse length for the two given sides.
     */
    private double getZLength(double one, double two) {
        return Math.sqrt((one * one) + (two * two));
    }
}
