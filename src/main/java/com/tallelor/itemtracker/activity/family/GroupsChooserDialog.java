/*
 * Shows a dialog whose content depends on TaskType: a checkbox list of owned trackers to share
 * with a group, an email field that stages new members, or a read-only member list. onCreateView
 * builds the list adapters and starts GroupFetcher, which loads the Group by groupUuid off the
 * main thread. Its result starts PopulateDevicesTask or PopulateMembersTask, which fill the
 * adapters and switch the root from the loading child to the content child. The positive button
 * then starts ShareDeviceTask or SaveMembersTask; each passes an HTTP status to the caller's
 * positive listener as its which argument and dismisses the dialog. The tasks share state through
 * the outer fields group, trackrItems, pendingMembers and confirmedMembers.
 */
package com.tallelor.itemtracker.activity.family;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.materialize.util.KeyboardUtil;
import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.family.items.SimpleCheckBoxItem;
import com.tallelor.itemtracker.activity.family.items.SimpleItem;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.databinding.FragmentShareDevicesDialogBinding;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.utility.ValidationUtil;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.utility.CollectionsUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * Dialog with three modes picked by TaskType: share owned trackers with a group, invite members by
 * email, or list group members. Settings live in plain fields set by the setters below, not in
 * arguments, so setTaskType and setGroup must be called before the dialog is shown.
 * onSaveInstanceState keeps all but the listeners, so a dialog recreated after rotation keeps its
 * mode and texts, but its buttons do nothing.
 */
public class GroupsChooserDialog extends DialogFragment implements TextView.OnEditorActionListener {

    private static final String LOG_TAG = "ChooseItemsDialog";
    /**
     * Android resource IDs are never 0, so 0 marks an unset image, and setupViews hides the image
     * container on it.
     */
    private static final int NO_RESOURCE_ID = 0;
    /**
     * Child indexes for shareDevicesDialogRoot: the loading view shows while tasks run, and the
     * content view shows the list and buttons.
     */
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_CONTENT = 1;
    /**
     * Inflated in onCreateView; setupViews and every task's onPostExecute reach the views through
     * it, so none of them may run before onCreateView.
     */
    FragmentShareDevicesDialogBinding binding;
    /**
     * Set by setGroup and kept across recreation; GroupFetcher looks the group up by it, and
     * ShareDeviceTask sends it to the server.
     */
    private String groupUuid;
    /**
     * Written on the worker thread in PopulateMembersTask.doInBackground; onPostExecute only
     * checks it for null before splitting the returned collection.
     */
    private List<GroupMember> groupMembersList;
    /**
     * Shareable trackers set by PopulateDevicesTask; getTrackerids indexes into it with checkbox
     * selection positions. While it is null, onResume treats loading as unfinished.
     */
    private List<TrackrItem> trackrItems;
    private int imageResourceId;
    private String title;
    private String message;
    private int messageStyleID;
    private String positiveText;
    private String negativeText;
    private DialogInterface.OnClickListener positiveOnClickListener;
    private DialogInterface.OnClickListener negativeOnClickListener;
    /**
     * The Dialog built in onCreateDialog; tasks and button handlers pass it to the listeners and
     * dismiss it directly.
     */
    private Dialog dialog;
    private FastAdapter<SimpleCheckBoxItem> fastAdapter;
    private ItemAdapter<SimpleCheckBoxItem> itemAdapter;
    /**
     * Handles to the running tasks, kept so that a newer run or onPause can cancel the older one.
     */
    private ShareDeviceTask shareDeviceTask;
    private GroupFetcher groupFetcher;
    private PopulateMembersTask populateMembersTask;
    private PopulateDevicesTask populateDevicesTask;
    /**
     * Must be set before onCreateView: setupDevicesArrayAdapter switches on it, and a switch on a
     * null enum throws NullPointerException.
     */
    private TaskType taskType;
    /**
     * Loaded by GroupFetcher; PopulateDevicesTask reads this field, and SaveMembersTask receives
     * it as an argument.
     */
    private Group group;
    //list of pending and confirmed members to pass back and forth
    private ArrayList<String> pendingMembers;
    /**
     * Emails of non-pending members. Like pendingMembers, it stays null until PopulateMembersTask
     * finishes, and isEditTextValid reads both lists.
     */
    private ArrayList<String> confirmedMembers;
    private SaveMembersTask saveMembersTask;
    /**
     * Backs the list in both member modes: the staged new emails in ADD_MEMBERS_TO_GROUP, and
     * every loaded member in LIST_ALL_GROUP_MEMBERS.
     */
    private ItemAdapter<SimpleItem> memberItemAdapter;
    private TrackrUser currentUser;

    public GroupsChooserDialog() {
    }

    /**
     * Returns an unconfigured dialog; callers set it up with the setters, since nothing is put in
     * the fragment arguments.
     */
    public static GroupsChooserDialog newInstance() {
        GroupsChooserDialog groupsChooserDialog = new GroupsChooserDialog();
        return groupsChooserDialog;
    }

    /**
     * Filled by DaggerAndroid.inject in onCreate; GroupFetcher and the populate tasks read it on
     * worker threads.
     */
    @Inject
    Persistor persistor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection runs before any view exists, so persistor is set by the time onCreateView
        // starts GroupFetcher.
        DaggerAndroid.inject(this);
        // The keys here must match those written in onSaveInstanceState. Loaded data is not
        // restored; GroupFetcher loads it again when the view is recreated.
        if (savedInstanceState != null) {
            taskType = (TaskType) savedInstanceState.getSerializable("taskType");
            groupUuid = savedInstanceState.getString("groupUuid");
            imageResourceId = savedInstanceState.getInt("imageResourceId");
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            messageStyleID = savedInstanceState.getInt("messageStyleID");
            positiveText = savedInstanceState.getString("positiveText");
            negativeText = savedInstanceState.getString("negativeText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("taskType", taskType);
        outState.putString("groupUuid", groupUuid);
        outState.putInt("imageResourceId", imageResourceId);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putInt("messageStyleID", messageStyleID);
        outState.putString("positiveText", positiveText);
        outState.putString("negativeText", negativeText);
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This inflation only gives the Dialog a first content view. onCreateView inflates the
        // same layout again through data binding, and DialogFragment puts the view onCreateView
        // returns into the Dialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_share_devices_dialog, null);

        dialog = new Dialog(getActivity(), R.style.TrackR_Dialog);
        dialog.setContentView(dialogView);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog starts on the loading child; the content child appears only when a populate
        // task or setupViews switches to it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_share_devices_dialog, container, false);
        binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_LOADING);

        currentUser = TrackrUser.getCurrentUser(getActivity());

        // The adapters must exist before GroupFetcher starts, because its follow-up tasks add rows
        // to them.
        setupDevicesArrayAdapter();
        // Cancels a fetch left over from an earlier view, so only one result updates the bindings.
        if (groupFetcher != null) groupFetcher.cancel(true);
        groupFetcher = new GroupFetcher();
        groupFetcher.execute();

        return binding.getRoot();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again what onPause cancelled: the group fetch while the list has not loaded (its
        // result starts the list task again), and a share already under way.
        if (groupFetcher == null && trackrItems == null && confirmedMembers == null) {
            groupFetcher = new GroupFetcher();
            groupFetcher.execute();
        }
        // isCancelled stays true after cancel, so a share stopped by onPause runs again with the
        // same groupUuid and the current checkbox selections. A share that finished normally is
        // not cancelled and is not repeated.
        if (shareDeviceTask != null && shareDeviceTask.isCancelled()) {
            shareDeviceTask = new ShareDeviceTask();
            shareDeviceTask.execute(groupUuid);
        }
    }

    @Override
    public void onPause() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so these tasks
        // no longer touch the views after pause. The loading tasks' fields are cleared so onResume
        // or a new view starts fresh tasks; the share's stays, so onResume can tell it was
        // cancelled.
        if (groupFetcher != null) {
            groupFetcher.cancel(true);
            groupFetcher = null;
        }

        if (populateDevicesTask != null) {
            populateDevicesTask.cancel(true);
            populateDevicesTask = null;
        }

        if (shareDeviceTask != null) {
            shareDeviceTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Sets up the shared RecyclerView and then builds the adapter for the current TaskType. Only
     * ADD_ITEMS_TO_GROUP uses the fastAdapter and itemAdapter fields. The member modes build local
     * FastAdapters over memberItemAdapter and run setupViews at once, leaving the loading child in
     * front.
     */
    private void setupDevicesArrayAdapter() {

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(binding.rvDeviceList.getContext(),
                linearLayoutManager.getOrientation());
        binding.rvDeviceList.addItemDecoration(mDividerItemDecoration);
        binding.rvDeviceList.setLayoutManager(linearLayoutManager);
        binding.rvDeviceList.setItemAnimator(new SlideInUpAnimator());
        // Sets the add duration on the animator installed on the line above, so each inserted row
        // slides in over 300 ms.
        binding.rvDeviceList.getItemAnimator().setAddDuration(300);

        switch (taskType) {
            case ADD_ITEMS_TO_GROUP:
                fastAdapter = new FastAdapter<>();
                itemAdapter = new ItemAdapter<>();

                // The stable IDs come from withIdentifier in setDevicesArrayAdapter, which gives
                // the row for index i the ID i + 100.
                fastAdapter.setHasStableIds(true);
                fastAdapter.withSelectable(true);

                fastAdapter.withOnClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleCheckBoxItem>() {
                    @Override
                    public boolean onClick(View view, IAdapter<SimpleCheckBoxItem> adapter, SimpleCheckBoxItem item, int position) {

                        Toast.makeText(view.getContext(), item.name.getText(view.getContext()), Toast.LENGTH_LONG).show();
                        return false;
                    }
                });

                // Returning true consumes the click at the pre-click stage, before FastAdapter's
                // own select-on-click handling. Selection changes instead arrive through the
                // CheckBoxClickEvent registered next.
                fastAdapter.withOnPreClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleCheckBoxItem>() {
                    @Override
                    public boolean onClick(View view, IAdapter<SimpleCheckBoxItem> adapter, SimpleCheckBoxItem item, int position) {
                        return true;
                    }
                });

                fastAdapter.withItemEvent(new SimpleCheckBoxItem.CheckBoxClickEvent());
                // addAdapter(0, ...) puts itemAdapter first among the FastAdapter's sub-adapters,
                // and the returned FastAdapter is the one the RecyclerView renders.
                binding.rvDeviceList.setAdapter(fastAdapter.addAdapter(0, itemAdapter));
                break;
            case ADD_MEMBERS_TO_GROUP:
                final FastAdapter<SimpleItem> memberFastAdapter = new FastAdapter<>();
                memberItemAdapter = new ItemAdapter<>();

                memberFastAdapter.setHasStableIds(true);

                memberFastAdapter.withOnClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleItem>() {
                    @Override
                    public boolean onClick(View view, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                        return false;
                    }
                });

                binding.rvDeviceList.setAdapter(memberFastAdapter.addAdapter(0, memberItemAdapter));

                // The content view waits for PopulateMembersTask, since validation and saving read
                // the member lists it loads.
                setupViews();
                binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_LOADING);
                // Lets the keyboard's Done action add the typed email through onEditorAction.
                binding.etEmail.setOnEditorActionListener(this);
                binding.etEmail.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The add button's icon follows isEditTextValid after every edit; for
                        // example, typing an email that is already listed makes it inactive.
                        if (isEditTextValid()) {
                            binding.addNewMemberButton.setImageResource(R.drawable.ic_add_box_active_24dp);
                        } else {
                            binding.addNewMemberButton.setImageResource(R.drawable.ic_add_box_inactive_24dp);
                        }
                    }
                });
                binding.addNewMemberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addPotentialMember();
                    }
                });
                break;
            case LIST_ALL_GROUP_MEMBERS:
                final FastAdapter<SimpleItem> allmembersFastAdapter = new FastAdapter<>();
                memberItemAdapter = new ItemAdapter<>();

                allmembersFastAdapter.setHasStableIds(true);

                allmembersFastAdapter.withOnClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<SimpleItem>() {
                    @Override
                    public boolean onClick(View view, IAdapter<SimpleItem> adapter, SimpleItem item, int position) {
                        return false;
                    }
                });

                binding.rvDeviceList.setAdapter(allmembersFastAdapter.addAdapter(0, memberItemAdapter));

                // As in ADD_MEMBERS_TO_GROUP, PopulateMembersTask fills the list and shows it.
                setupViews();
                binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_LOADING);
                break;

        }
    }

    private boolean isEditTextValid() {
        String etString = binding.etEmail.getText().toString();
        boolean isDuplicate = false;
        // None of the three loops stops at the first match; isDuplicate can only change from false
        // to true.
        for (int i = 0; i < memberItemAdapter.getAdapterItemCount(); i++) {
            if (memberItemAdapter.getAdapterItem(i).getName().toString().toLowerCase().equals(etString.toLowerCase())) {
                isDuplicate = true;
            }
        }
        for (int i = 0; i < confirmedMembers.size(); i++) {
            if (confirmedMembers.get(i).toLowerCase().equals(etString.toLowerCase())) {
                isDuplicate = true;
            }
        }
        for (int i = 0; i < pendingMembers.size(); i++) {
            if (pendingMembers.get(i).toLowerCase().equals(etString.toLowerCase())) {
                isDuplicate = true;
            }
        }

        // The typed text is compared with the current user's name, so entering one's own name
        // fails validation.
        boolean isMainUser = currentUser.getName().toLowerCase().equals(etString.toLowerCase());

        return ValidationUtil.isValidEmail(etString) && !isMainUser && !isDuplicate;
    }

    /**
     * Expects trackrItems to be set. A non-empty list becomes checkbox rows. An empty list instead
     * turns the dialog into a message with only an OK button. setupViews runs last in both cases,
     * so the texts set here reach the views.
     */
    private void setDevicesArrayAdapter() {
        if (itemAdapter != null && trackrItems.size() > 0) {
            itemAdapter.clear();

            List<SimpleCheckBoxItem> items = new ArrayList<>();
            TrackrUser currentUser = TrackrUser.getCurrentUser(getActivity());
            for (int i = 0; i < trackrItems.size(); i++) {
                // Null entries get no row, but the identifier is still taken from index i in
                // trackrItems.
                if (trackrItems.get(i) != null) {
                    SimpleCheckBoxItem item = new SimpleCheckBoxItem();
                    item
                            .withIcon(trackrItems.get(i).getIcon().getResourceIdGreenSmall())
                            .withName(trackrItems.get(i).getName())
                            .withIdentifier(i + 100);

                    // Rows for trackers the user doesn't own are shown but can't be selected, so
                    // their IDs never reach getTrackerids.
                    if (!trackrItems.get(i).isOwner(currentUser)) {
                        item.withSelectable(false);
                    }

                    items.add(item);
                }
            }
            itemAdapter.add(items);
        } else {
            setTitle(getString(R.string.oops));
            setMessage(getString(R.string.error_you_have_already_shared));
            // The OK button keeps the positive listener. In ADD_ITEMS_TO_GROUP with an empty
            // trackrItems, a click only dismisses the dialog, and the null negativeText hides the
            // other button.
            positiveText = getString(android.R.string.ok);
            negativeText = null;
        }
        setupViews();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action adds an email; returning false leaves the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            addPotentialMember();
        }
        return false;
    }

    /**
     * Stages the typed email in memberItemAdapter without saving it; emails reach the server only
     * when the positive button starts SaveMembersTask. Invalid or duplicate input does nothing.
     */
    public void addPotentialMember() {
        if (isEditTextValid()) {
            String etString = binding.etEmail.getText().toString();
            TrackrUser currentuser = TrackrUser.getCurrentUser(getActivity());
            if (currentuser != null) {
                if (!(currentuser.getName().equals(etString))) {
                    memberItemAdapter.add(
                            new SimpleItem()
                                    .withIcon(R.drawable.ic_person_add_silver_tree_36px)
                                    .withName(etString));
                    // Clearing the text fires the TextWatcher, which resets the add button's icon
                    // for the empty field.
                    binding.etEmail.setText("");
                    binding.etEmail.clearFocus();
                    KeyboardUtil.hideKeyboard(getActivity());
                }
            }
        }
    }

    /**
     * Copies the title, image, message and button texts into the views, hides each part that was
     * not set, wires the buttons, and then shows the content child. It can run more than once, for
     * example again from setDevicesArrayAdapter after the texts change, and each run replaces the
     * buttons' click listeners.
     */
    private void setupViews() {
        if (title != null) {
            binding.title.setText(title);
        } else {
            binding.title.setVisibility(View.GONE);
        }

        if (imageResourceId != NO_RESOURCE_ID) {
            // An AnimationDrawable only plays when it is set as the background and started; any
            // other drawable is set as the image.
            if (ContextCompat.getDrawable(getActivity(), imageResourceId) instanceof AnimationDrawable) {
                binding.icon.setBackgroundResource(imageResourceId);
                ((AnimationDrawable) binding.icon.getBackground()).start();
            } else {
                binding.icon.setImageResource(imageResourceId);
            }
        } else {
            binding.imageContainer.setVisibility(View.GONE);
        }

        if (message != null) {
            binding.message.setText(message);
            if (messageStyleID != 0) {
                // setTextAppearance(int) exists from API 23; older versions need the overload that
                // takes a Context.
                if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.M)) {
                    binding.message.setTextAppearance(messageStyleID);
                } else {
                    binding.message.setTextAppearance(getActivity(), messageStyleID);
                }
            }
        } else {
            binding.message.setVisibility(View.GONE);
        }

        // With neither a message nor an image, the whole scroll container is hidden.
        if (message == null && imageResourceId == NO_RESOURCE_ID) {
            binding.scrollContainer.setVisibility(View.GONE);
        }

        if (positiveText != null) {
            binding.positiveButton.setText(positiveText);
            binding.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens unless a positive listener was set.
                    if (positiveOnClickListener != null) {
                        // ADD_ITEMS_TO_GROUP shares the checked trackers, and ADD_MEMBERS_TO_GROUP
                        // saves the staged emails; in both, the task calls the listener later with
                        // a status code. LIST_ALL_GROUP_MEMBERS falls to default, which only
                        // closes the dialog.
                        switch (taskType) {
                            case ADD_ITEMS_TO_GROUP:
                                // A share still running from an earlier tap is cancelled, so only
                                // the newest one reports to the listener.
                                if (shareDeviceTask != null) {
                                    shareDeviceTask.cancel(true);
                                }
                                if (trackrItems.size() > 0) {
                                    shareDeviceTask = new ShareDeviceTask();
                                    shareDeviceTask.execute(groupUuid);
                                } else {
                                    dialog.dismiss();
                                }
                                break;
                            case ADD_MEMBERS_TO_GROUP:
                                // Staged emails are appended to pendingMembers, so the pending
                                // list sent is the old pending emails plus the new ones; for
                                // example, pending [a] and staged [b, c] gives [a, b, c].
                                // Confirmed members are sent as loaded.
                                if (memberItemAdapter.getAdapterItems().size() > 0) {
                                    binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_LOADING);
                                    for (int i = 0; i < memberItemAdapter.getAdapterItems().size(); i++) {
                                        if (memberItemAdapter.getAdapterItem(i) != null) {
                                            pendingMembers.add(memberItemAdapter.getAdapterItem(i).getName().toString());
                                        }
                                    }
                                    if (saveMembersTask != null) {
                                        saveMembersTask.cancel(true);
                                    }
                                    // Any save from an earlier tap is cancelled before a new task
                                    // gets the group and the outer member lists.
                                    saveMembersTask = new SaveMembersTask(group, pendingMembers, confirmedMembers);
                                    saveMembersTask.execute();
                                } else {
                                    Toast.makeText(getActivity(), R.string.please_add_a_valid_entry, Toast
                                            .LENGTH_SHORT)
                                            .show();
                                }
                                break;

                            default:
                                dialog.dismiss();


                        }
                    }
                }
            });
        } else {
            binding.positiveButton.setVisibility(View.GONE);
        }

        if (negativeText != null) {
            binding.negativeButton.setText(negativeText);
            binding.negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeOnClickListener != null) {
                        // The negative listener gets BUTTON_NEGATIVE as which, while the positive
                        // path gets an HTTP status code.
                        negativeOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            binding.negativeButton.setVisibility(View.GONE);
        }

        // Only ADD_MEMBERS_TO_GROUP shows the email entry; the other modes leave etContainer as
        // the layout sets it.
        if (taskType.equals(TaskType.ADD_MEMBERS_TO_GROUP)) {
            binding.etContainer.setVisibility(View.VISIBLE);
        }

        binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_CONTENT);
    }

    /**
     * Maps each selected position to the tracker ID at that index in trackrItems, so positions
     * must match trackrItems indexes. It is called from ShareDeviceTask on a worker thread.
     */
    public ArrayList<String> getTrackerids(Set<Integer> boxes) {
        ArrayList<String> trackerids = new ArrayList<>();
        for (Integer i : boxes) {
            trackerids.add(trackrItems.get(i).getTrackrId());
        }
        return trackerids;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setGroup(String groupUuid) {
        this.groupUuid = groupUuid;
    }

    public void setImage(int resourceId) {
        imageResourceId = resourceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Style 0 keeps the layout's text appearance; setupViews applies only nonzero styles.
     */
    public void setMessage(String message) {
        setMessage(message, 0);
    }

    public void setMessage(String message, int styleId) {
        this.message = message;
        messageStyleID = styleId;
    }

    /**
     * The listener is not called at click time. It runs after the share or save task ends, with an
     * HTTP status as which. In LIST_ALL_GROUP_MEMBERS it is never called; it only has to be
     * non-null for the button to close the dialog.
     */
    public void setPositiveButton(String positiveText, DialogInterface.OnClickListener onClickListener) {
        this.positiveText = positiveText;
        positiveOnClickListener = onClickListener;
    }

    public void setNegativeButton(String negativeText, DialogInterface.OnClickListener onClickListener) {
        this.negativeText = negativeText;
        negativeOnClickListener = onClickListener;
    }

    /**
     * Each mode starts a follow-up task once the group has loaded: PopulateDevicesTask for
     * ADD_ITEMS_TO_GROUP, PopulateMembersTask for the two member modes.
     */
    public enum TaskType {
        ADD_ITEMS_TO_GROUP, ADD_MEMBERS_TO_GROUP, LIST_ALL_GROUP_MEMBERS
    }

    /**
     * Sends the checked trackers for groupUuid to the server. The result starts as
     * HTTP_BAD_REQUEST (400) and stays 400 when there is no user or no auth token, so those cases
     * are reported as a failed share.
     */
    private class ShareDeviceTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground; if the task was already
            // cancelled, the loading view is not shown.
            if (!isCancelled()) {
                binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_LOADING);
            }
        }

        @Override
        protected Integer doInBackground(String... uuid) {
            int shareResult = HttpURLConnection.HTTP_BAD_REQUEST;
            String groupUUID = uuid[0];
            TrackrUser currentUser = TrackrUser.getCurrentUser(getActivity());
            if (currentUser != null) {
                String authToken = currentUser.getAuthToken(getActivity());
                if (authToken != null) {
                    // fastAdapter.getSelections() gives the selected positions, which
                    // getTrackerids turns into tracker IDs.
                    shareResult = CrowdClient.shareItemsWithGroup(authToken, groupUUID, getTrackerids(fastAdapter
                            .getSelections()));
                }
            }
            return shareResult;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (!isCancelled()) {
                // Only 200 counts as success; any other code, including the default 400, shows the
                // retry toast.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    //successfully updated
                    PhSyncService.syncImmediatelyForUi(getActivity());
                } else {
                    //update failed.
                    Toast.makeText(getActivity(), getString(R.string.problem_try_again), Toast.LENGTH_SHORT)
                            .show();
                }

                if (positiveOnClickListener != null) {
                    // Passing statusCode as which lets the caller tell 200 from any failure.
                    positiveOnClickListener.onClick(dialog, statusCode);
                    dialog.dismiss();
                }
            }

        }
    }

    /**
     * Loads the group's members through persistor in the background; onPostExecute then builds the
     * confirmed and pending email lists.
     */
    private class PopulateMembersTask extends AsyncTask<Object, Void, Collection<GroupMember>> {
        final Group group;

        PopulateMembersTask(Group group) {
            this.group = group;
        }

        @Override
        protected Collection<GroupMember> doInBackground(Object... params) {
            Collection<GroupMember> members = null;

            if (!isCancelled()) {
                try {
                    members = group.getGroupMembers(persistor);
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group members.", e);
                }
            }

            if (members != null) {
                Log.d(LOG_TAG, "Retrieved: " + members.size() + " group members");
                // Assigned on the worker thread; onPostExecute runs after doInBackground returns,
                // so it sees this value.
                groupMembersList = new ArrayList<>(members);
            }

            return members;
        }

        @Override
        protected void onPostExecute(Collection<GroupMember> members) {
            // Splits members by isPending into the email lists that validation and saving use, and
            // in LIST_ALL_GROUP_MEMBERS lists them. If loading failed, both lists stay null.
            if (!isCancelled()) {
                if (groupMembersList != null) {
                    confirmedMembers = new ArrayList<>();
                    pendingMembers = new ArrayList<>();

                    for (GroupMember member : members) {
                        if (!member.isPending()) {
                            confirmedMembers.add(member.getEmailAddress());
                        } else {
                            pendingMembers.add(member.getEmailAddress());
                        }
                        // Only the list-all mode shows the loaded members, with a different icon
                        // for pending and confirmed members.
                        if (taskType == TaskType.LIST_ALL_GROUP_MEMBERS) {
                            memberItemAdapter.add(new SimpleItem()
                                    .withIcon(member.isPending() ? R.drawable.ic_person_in_active_24dp : R.drawable.ic_person_active_24dp)
                                    .withName(member.getEmailAddress()));
                        }
                    }
                    binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_CONTENT);
                }
            }
        }
    }

    /**
     * Sends the group's name, UUID and both email lists to CrowdClient.updateGroup, then reports
     * success or failure to the positive listener.
     */
    private class SaveMembersTask extends AsyncTask<Void, Void, Boolean> {

        private final Group group;
        private final ArrayList<String> pendingMembers;
        private final ArrayList<String> confirmedMembers;
        /**
         * Taken when the save starts. The save runs on after the user leaves the dialog, when
         * getActivity is null.
         */
        private final Context context;

        private SaveMembersTask(Group group, ArrayList<String> pendingMembers, ArrayList<String> confirmedMembers) {
            this.group = group;
            this.pendingMembers = pendingMembers;
            this.confirmedMembers = confirmedMembers;
            // getActivity must be non-null here, so the task can only be created while the
            // fragment is attached, as it is during a button click.
            context = getActivity().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... membersLists) {
            Log.d(LOG_TAG, "Updating group members.");
            boolean result = false;

            if (!isCancelled()) {
                TrackrUser currentUser = TrackrUser.getCurrentUser(context);

                String authToken = null;
                if (currentUser != null) {
                    // Waits at most 10 seconds for a token; a null token skips the server call,
                    // and the result stays false.
                    authToken = currentUser.getAuthToken(context, 10, TimeUnit.SECONDS);
                }

                int status = 400;
                if (authToken != null) {
                    Log.d(LOG_TAG, "Got auth token");
                    status = CrowdClient.updateGroup(authToken, group.getName(), confirmedMembers, pendingMembers, group.getUuid());

                    // Only 200 sets result to true and requests an immediate sync; any other
                    // status is just logged.
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.d(LOG_TAG, "Failed to update group members, " + status);
                    } else {
                        Log.d(LOG_TAG, "Successfully updated group members.");
                        PhSyncService.syncImmediatelyForUi(context);
                        result = true;
                    }
                } else {
                    Log.w(LOG_TAG, "Failed to get auth token - won't update.");
                }
            } else {
                Log.d(LOG_TAG, "Updating group members canceled.");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!isCancelled()) {
                // As in ShareDeviceTask, the status code goes in the "which" slot.
                positiveOnClickListener.onClick(dialog, success ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST);
                PhSyncService.syncImmediatelyForUi(getActivity());
                dialog.dismiss();
            }
        }
    }

    /**
     * Collects the trackers that can still be shared: IDs from getTrackedPeripherals whose item
     * exists, is owned by the current user, and is not already among the group's tracker IDs. For
     * example, tracked [t1, t2, t3], group [t2] and owned {t1, t2} give [t1].
     */
    private class PopulateDevicesTask extends AsyncTask<Object, Object, List<TrackrItem>> {
        @Override
        protected List<TrackrItem> doInBackground(Object... params) {
            List<TrackrItem> trackrItems = null;

            if (!isCancelled()) {
                TrackrUser currentUser = TrackrUser.getCurrentUser(getActivity());
                List<String> trackedIds = TrackrItem.getTrackedPeripherals();
                Collection<String> groupIds = null;
                try {
                    groupIds = group.getTrackrIds(persistor);
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group tracker IDs.", e);
                }
                // When there is no user or the group IDs failed to load, the loop adds nothing and
                // an empty list is returned, not null. onPostExecute then shows the already-shared
                // message.
                trackrItems = new ArrayList<>(trackedIds.size());

                if (currentUser != null && !isCancelled()) {
                    for (String deviceTrackrId : CollectionsUtil.emptyIfNull(trackedIds)) {
                        TrackrItem item = TrackrItem.getTrackrItem(deviceTrackrId);
                        if (item != null && item.isOwner(currentUser) && groupIds != null &&
                                !groupIds.contains(item.getTrackrId())) {
                            trackrItems.add(item);
                        }
                    }
                }
            }

            // Null is returned only if the task was cancelled before starting; AsyncTask then
            // skips onPostExecute.
            return trackrItems;
        }

        @Override
        protected void onPostExecute(List<TrackrItem> trackrItems) {
            if (!isCancelled()) {
                if (trackrItems != null) {
                    GroupsChooserDialog.this.trackrItems = trackrItems;
                    setDevicesArrayAdapter();
                    binding.shareDevicesDialogRoot.setDisplayedChild(VIEW_CONTENT);
                }
            }
        }
    }

    /**
     * Loads the Group for groupUuid using the current user's name and, on success, starts the list
     * task for the current mode. A null group or a load error leaves the dialog on the loading
     * child.
     */
    private class GroupFetcher extends AsyncTask<Void, Void, Group> {
        @Override
        protected Group doInBackground(Void... params) {
            Group result = null;

            if (!isCancelled()) {
                try {
                    // A PersistenceException is logged and leaves the result null.
                    result = Group.get(groupUuid, persistor, TrackrUser.getCurrentUser(getContext()).getName());
                } catch (PersistenceException e) {
                    Log.w(LOG_TAG, "Error getting group", e);
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(Group group) {
            if (!isCancelled()) {
                if (group != null) {
                    // Stored before the follow-up task starts, because PopulateDevicesTask reads
                    // this field, while PopulateMembersTask receives it as an argument.
                    GroupsChooserDialog.this.group = group;

                    switch (taskType) {
                        case ADD_ITEMS_TO_GROUP:
                            // Any earlier list task is cancelled so that only the newest fills the
                            // adapter.
                            if (populateDevicesTask != null) {
                                populateDevicesTask.cancel(true);
                            }
                            populateDevicesTask = new PopulateDevicesTask();
                            populateDevicesTask.execute();
                            break;
                        case ADD_MEMBERS_TO_GROUP:
                        case LIST_ALL_GROUP_MEMBERS:
                            if (populateMembersTask != null) {
                                populateMembersTask.cancel(true);
                            }
                            populateMembersTask = new PopulateMembersTask(GroupsChooserDialog.this.group);
                            populateMembersTask.execute();
                            break;
                    }
                }
            }
        }
    }
}
