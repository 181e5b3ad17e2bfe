/*
 * Runs a three-page wizard in a ViewPager (name the group, pick devices, add members), with a row
 * of selector views marking the current page. The Next button advances the pager, and on the last
 * page it reads the name, tracker ids and emails back out of the cached page fragments and starts
 * a background task. That task creates the group on the server, then shares the chosen trackers
 * with it, and on success triggers a sync and closes the activity. The position field is shared
 * state: swipes set it through onPageSelected, and Next taps increment it.
 */
package com.tallelor.itemtracker.activity.family;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.CreateGroupResponse;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.utility.ViewFadeDrawable;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.SparseArrayMap;

import java.util.ArrayList;

public class CreateGroupActivity extends AppCompatActivity {
  private static final String LOG_TAG = "CreateGroupActivity";
  private static final int INDEX_NAME_GROUP_FRAGMENT = 0;
  private static final int INDEX_ADD_DEVICES_FRAGMENT = 1;
  private static final int INDEX_ADD_MEMBERS_FRAGMENT = 2;
  private View formContents;
  private ViewPager fragmentViewPager;
  private Button nextButton;
  private ProgressBar progressBar;
  /**
   * Order matches the page index constants, since goToIndex looks up a selector by page index; the
   * list's size of three is also the page count onTapNext compares against.
   */
  private static ArrayList<Integer> selectors = new ArrayList<Integer>();
  static {
    selectors.add(R.id.first_selector);
    selectors.add(R.id.second_selector);
    selectors.add(R.id.third_selector);
  }

  /**
   * Index of the page currently shown; goToIndex sets it and onTapNext pre-increments it.
   */
  private int position = 0;
  /**
   * Page fragments keyed by page index, filled by both getItem and instantiateItem so onTapNext
   * can cast and read them.
   */
  private SparseArrayMap<Fragment> fragments = new SparseArrayMap<Fragment>();
  private CreateGroupTask createGroupTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_group);

    formContents = findViewById(R.id.form_contents);
    fragmentViewPager = (ViewPager) findViewById(R.id.create_group_pager);
    nextButton = (Button) findViewById(R.id.next_button);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);

    final FragmentPageAdapter fpa = new FragmentPageAdapter(getSupportFragmentManager());
    // With three pages, a limit of two keeps every page attached, so no page is destroyed while
    // the user moves between them.
    fragmentViewPager.setOffscreenPageLimit(2);
    fragmentViewPager.setAdapter(fpa);
    fragmentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(final int position, final float positionOffset,
          final int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(final int position) {
        // Keeps position and the selectors in step when the user swipes, not only when Next is
        // tapped.
        goToIndex(position);
        switch(position) {
          case INDEX_NAME_GROUP_FRAGMENT:
            nextButton.setText(R.string.next);
            break;
          case INDEX_ADD_DEVICES_FRAGMENT:
            nextButton.setText(R.string.next);
            break;
          case INDEX_ADD_MEMBERS_FRAGMENT:
            nextButton.setText(R.string.create_group);
            break;
        }
      }

      @Override
      public void onPageScrollStateChanged(final int state) {
      }
    });
    this.nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onTapNext();
      }
    });

    final View firstSelector = this.findViewById(R.id.first_selector);
    if (firstSelector != null) {
      firstSelector.setSelected(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A task cancelled in onPause never hides the spinner itself, so it is hidden on return.
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onPause() {
    // onPreExecute disables the button and fades the form. A task cancelled here never reaches
    // onPostExecute's restore, so both are restored here.
    nextButton.setClickable(true);
    formContents.getOverlay().clear();
    if (this.createGroupTask != null) {
      this.createGroupTask.cancel(true);
      this.createGroupTask = null;
    }
    super.onPause();
  }

  public void goToIndex(int index) {
    position = index;
    // Clears every selector first so only the one for index stays selected; selectors.get below
    // throws for an index outside 0 to 2.
    for (int selectorId : selectors) {
      View selector = findViewById(selectorId);
      if (selector != null) {
        selector.setSelected(false);
      }
    }
    View selector = findViewById(selectors.get(index));
    if (selector != null) {
      selector.setSelected(true);
    }
  }

  void onTapNext() {
    Log.d(LOG_TAG, "nextButton clicked");

    InputMethodManager systemService =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard before the page changes or the form is submitted.
    systemService.hideSoftInputFromWindow(fragmentViewPager.getWindowToken(), 0);

    // Example: on page 1, position becomes 2, which is below 3, so the pager moves to page 2; on
    // page 2, position becomes 3 and the group is submitted instead.
    if ((++position) < selectors.size()) {
      fragmentViewPager.setCurrentItem(position);
    } else {
      String groupName = ((NameGroupFragment)fragments.get(INDEX_NAME_GROUP_FRAGMENT)).getGroupName();

      if (groupName == null) {
        Toast.makeText(CreateGroupActivity.this, R.string.please_choose_name, Toast.LENGTH_LONG).show();
        // position is now 3, one past the last page, so it is reset here directly.
        goToIndex(INDEX_NAME_GROUP_FRAGMENT);
        fragmentViewPager.setCurrentItem(INDEX_NAME_GROUP_FRAGMENT);
      } else {
        ArrayList<String> groupDevices = ((ShareDevicesFragment) fragments.get(INDEX_ADD_DEVICES_FRAGMENT)).getTrackerids();
        ArrayList<String> groupMembers = ((AddMembersFragment)
            fragments.get(INDEX_ADD_MEMBERS_FRAGMENT)).getEmails();

        createGroupTask = new CreateGroupTask(groupName, groupDevices, groupMembers);
        createGroupTask.execute();
      }
    }
  }

  private class FragmentPageAdapter extends FragmentPagerAdapter {
    public FragmentPageAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Reuses a cached fragment, so each page index maps to one instance.
      Fragment fragment = fragments.get(position);
      if (fragment == null) {
        switch(position) {
          case INDEX_NAME_GROUP_FRAGMENT:
            fragment = new NameGroupFragment();
            break;
          case INDEX_ADD_DEVICES_FRAGMENT:
            fragment = new ShareDevicesFragment();
            break;
          case INDEX_ADD_MEMBERS_FRAGMENT:
            fragment = new AddMembersFragment();
            break;
        }
        fragments.put(position, fragment);
      }
      return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // After re-creation the FragmentManager can hand back a restored fragment without calling
      // getItem; storing what is returned keeps the map pointing at the fragment actually shown.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments.put(position, fragment);
      return fragment;
    }

    @Override
    public int getCount() {
      // Must equal the number of selectors and index constants above.
      return 3;
    }
  }

  private class CreateGroupTask extends AsyncTask<Object, Void, CreateGroupResponse> {

    private ArrayList<String> groupMembers;
    private ArrayList<String> groupTrackerIds;
    private String groupName;

    public CreateGroupTask(String groupName, ArrayList<String> trackerIds, ArrayList<String> members) {
      super();
      this.groupName = groupName;
      this.groupTrackerIds = trackerIds;
      this.groupMembers = members;
    }

    @Override
    protected void onPreExecute() {
      // Locks the form only if the task was not cancelled before it started.
      if (!isCancelled()) {
        nextButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        formContents.getOverlay().add(
            new ViewFadeDrawable(ContextCompat.getColor(CreateGroupActivity.this, R.color.creamer)));
      }
    }

    @Override
    protected CreateGroupResponse doInBackground(Object... params) {
      if (!this.isCancelled()) {
        TrackrUser currentUser = TrackrUser.getCurrentUser(getApplicationContext());
        // With no current user the task returns null, and onPostExecute then only restores the
        // form, showing no toast.
        if (currentUser != null) {
          String authToken = currentUser.getAuthToken(CreateGroupActivity.this);
          Log.d(LOG_TAG, "Got authToken");

          // Only members go to the create call; the tracker ids are used in the share step below.
          CreateGroupResponse createResponse =
              CrowdClient.createGroup(authToken, groupName, groupMembers);

          Log.d(LOG_TAG, "Created group");
          // Sharing needs the group id from the create response, so it must run after createGroup
          // and only when the group was created.
          if (createResponse.getResponseCode() == 200) {
            CrowdClient.shareItemsWithGroup(authToken, createResponse.getGroupId(),
                groupTrackerIds);
            Log.d(LOG_TAG, "Shared itemCheckboxList");
          }
          // The value returned is the creation response, so onPostExecute reports on group
          // creation alone.
          return createResponse;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(CreateGroupResponse createResponse) {
      if (!isCancelled()) {
        nextButton.setClickable(true);
        progressBar.setVisibility(View.GONE);
        formContents.getOverlay().clear();

        if (createResponse != null) {
          // A 200 shows success, starts a sync and closes the activity; a 401 reports an
          // unregistered user; any other code reports failure and leaves the wizard open for
          // another try.
          switch (createResponse.getResponseCode()) {
            case 200:
              Toast.makeText(CreateGroupActivity.this, R.string.group_creation_successful, Toast.LENGTH_LONG).show();
              PhSyncService.syncImmediatelyForUi(CreateGroupActivity.this);
              CreateGroupActivity.this.finish();
              break;
            case 401:
              Toast.makeText(CreateGroupActivity.this, R.string.not_registered_user, Toast.LENGTH_LONG).show();
              break;
            default:
              Toast.makeText(CreateGroupActivity.this, R.string.group_creation_unsuccessful, Toast.LENGTH_LONG).show();
              break;
          }
        }
      }
    }
  }
}
