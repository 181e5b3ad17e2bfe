/*
 * Gathers the email addresses of members to add, either typed into a text field or picked from the
 * device contacts. On every edit the typed text is checked by isEditTextValid, which switches the
 * add button's icon, and addPotentialMember checks it again before adding it to the list. A
 * contact pick first requests READ_CONTACTS, then opens ACTION_PICK on email data, and a
 * background ContactEmailLoader query appends the chosen address. Tapping a row toggles a deleted
 * mark instead of removing it, and getEmails returns only the unmarked addresses to the caller.
 */
package com.tallelor.itemtracker.activity.family;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mikepenz.materialize.util.KeyboardUtil;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.utility.ValidationUtil;
import com.tallelor.trackr.TrackrUser;

import java.util.ArrayList;

public class AddMembersFragment extends Fragment implements TextView.OnEditorActionListener {

    /**
     * Request codes that route the permission result and the picker result back to
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 2689;
    private static final int REQUEST_CONTACT_EMAIL = 2690;
    private TrackrUser currentUser;
    private EmailsArrayAdapter emailsArrayAdapter;
    private ImageView button;
    private EditText addEmailsEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_members, container, false);

        emailsArrayAdapter = new EmailsArrayAdapter(getActivity(), R.layout.adapter_members);
        button = view.findViewById(R.id.add_new_member);
        addEmailsEditText = view.findViewById(R.id.add_members_edit_text);
        addEmailsEditText.setOnEditorActionListener(this);
        currentUser = TrackrUser.getCurrentUser(getActivity());
        ListView lv = view.findViewById(R.id.add_members_listview);
        lv.addFooterView(new View(getActivity()), null, true);
        lv.addHeaderView(new View(getActivity()), null, true);
        lv.setAdapter(emailsArrayAdapter);
        View contact = view.findViewById(R.id.contact);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPotentialMember();
                }
            });
        }
        if (addEmailsEditText != null) {
            addEmailsEditText.setOnEditorActionListener(this);
            addEmailsEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (button != null) {
                        if (isEditTextValid()) {
                            button.setImageResource(R.drawable.ic_add_box_active_24dp);
                        } else {
                            button.setImageResource(R.drawable.ic_add_box_inactive_24dp);
                        }
                    }
                }
            });
        }
        if (contact != null) {
            // The contacts button is shown only from API 23 (M) upward; on older versions it is
            // hidden and the contact flow cannot start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contact.setVisibility(View.VISIBLE);
                contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickAddFromContacts();
                    }
                });
            } else {
                contact.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private boolean isEditTextValid() {
        boolean valid = false;
        boolean duplicates = false;
        String newEmail = addEmailsEditText.getText().toString();
        for (int i = 0; i < emailsArrayAdapter.getCount(); i++) {
            if (emailsArrayAdapter.getItem(i).getEmail().toLowerCase().equals(newEmail.toLowerCase())) {
                duplicates = true;
            }
        }
        if (currentUser.getName().toLowerCase().equals(newEmail.toLowerCase())
                || duplicates) {
            // own address or already in the list
        } else if (ValidationUtil.isValidEmail(newEmail)) {
            valid = true;
        }
        return valid;
    }

    /**
     * Without permission this only asks for it; onRequestPermissionsResult calls this method again
     * once the permission is granted, and that second pass opens the picker.
     */
    void onClickAddFromContacts() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT_PERMISSION);
        } else {
            // The picked item's URI comes back in onActivityResult with REQUEST_CONTACT_EMAIL and
            // is then queried for the address.
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            startActivityForResult(contactIntent, REQUEST_CONTACT_EMAIL);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int ski_marshmallow, KeyEvent keyEvent) {
        if (ski_marshmallow == EditorInfo.IME_ACTION_DONE) {
            addPotentialMember();
        }
        // Returning false leaves the default handling of the IME action in place after the member
        // is added.
        return false;
    }

    /**
     * Only valid text is added. Clearing the field re-runs the text watcher's icon check, and the
     * keyboard is then hidden.
     */
    public void addPotentialMember() {
        if (isEditTextValid()) {
            String newUserName = addEmailsEditText.getText().toString();
            emailsArrayAdapter.add(new EmailWithTrashCan(newUserName));
            addEmailsEditText.setText("");
            addEmailsEditText.clearFocus();
            KeyboardUtil.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT_EMAIL) {
            // The URI is handed to an AsyncTask so that the content resolver query runs off the
            // main thread.
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                new ContactEmailLoader().execute(data.getData());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CONTACT_PERMISSION) {
            // Only a granted first result restarts the contact flow; a denial ends it silently.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                onClickAddFromContacts();
            }
        }
    }

    /**
     * Marked entries stay in the adapter but are left out here, so unmarking a row puts its
     * address back into the result.
     */
    public ArrayList<String> getEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (int i = 0; i < emailsArrayAdapter.getCount(); i++) {
            EmailWithTrashCan item = emailsArrayAdapter.getItem(i);
            if (!item.isMarkedDeleted()) {
                emails.add(item.getEmail());
            }
        }
        return emails;
    }

    private static class ViewHolder {
        TextView email;
        ImageView checkBox;
    }

    private class EmailsArrayAdapter extends ArrayAdapter<EmailWithTrashCan> {
        public EmailsArrayAdapter(Context context, int res) {
            super(context, res);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_members, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.email = convertView.findViewById(R.id.member_name);
                viewHolder.checkBox = convertView.findViewById(R.id.add_members_check_box);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A new click listener is set on every bind because recycled views still hold the
            // previous item's listener; this one captures the item and holder for this position.
            final EmailWithTrashCan item = getItem(position);
            final ViewHolder holder = viewHolder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setIsMarkedDeleted(!item.isMarkedDeleted());
                    updateMarkedDeleted(item, holder);
                }
            });
            viewHolder.email.setText(item.getEmail());
            updateMarkedDeleted(item, viewHolder);
            return convertView;
        }

        void updateMarkedDeleted(EmailWithTrashCan item, ViewHolder ViewHolder) {
            if (item.isMarkedDeleted()) {
                // Paint flags are OR-ed in or masked out, so only the strike-through bit changes
                // and any other flags on the text view are kept.
                ViewHolder.email.setPaintFlags(ViewHolder.email.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                ViewHolder.checkBox.setImageResource(R.drawable.ic_delete_inactive_24dp);
            } else {
                ViewHolder.email.setPaintFlags(ViewHolder.email.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                ViewHolder.checkBox.setImageResource(R.drawable.ic_delete_active_24dp);
            }
        }
    }

    /**
     * An address paired with a soft-delete mark; marking keeps the row on screen so the choice can
     * be reversed.
     */
    private class EmailWithTrashCan {
        private String email;
        private boolean isMarkedDeleted;

        public EmailWithTrashCan(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public void setIsMarkedDeleted(boolean isMarkedDeleted) {
            this.isMarkedDeleted = isMarkedDeleted;
        }

        public boolean isMarkedDeleted() {
            return isMarkedDeleted;
        }
    }

    /**
     * Reads the first email value for the picked URI on a background thread and appends it in
     * onPostExecute on the main thread. It returns null when the task is cancelled, when the
     * fragment has no activity, or when the query returns no row; try-with-resources closes the
     * cursor either way.
     */
    private class ContactEmailLoader extends AsyncTask<Uri, Void, String> {
        @Override
        protected String doInBackground(Uri... uris) {
            Uri contactUri = uris[0];
            if (isCancelled()) {
                return null;
            }
            // getActivity returns null once the fragment is detached, so the query is skipped
            // rather than run without a content resolver.
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // query to get the email from ContactsContract
            try (Cursor cursor = activity.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null)) {
                // check if result or first row exists
                if (cursor != null && cursor.moveToFirst()) {
                    // retrieve the first email
                    return cursor.getString(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String email) {
            if (!isCancelled() && email != null) {
                emailsArrayAdapter.add(new EmailWithTrashCan(email));
            }
        }
    }
}
