package com.tallelor.itemtracker.activity.family;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.tallelor.trackr.data.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a group's members by email address. In the activity's edit mode each row shows a check
 * box, and a tap checks the member for removal. Members added on the phone stay unpersisted until
 * markAllPersisted.
 */
class MembersArrayAdapter extends ArrayAdapter<MembersArrayAdapter.MemberWithCheckBox> {

    private final ManageGroupMembersActivity activity;

    MembersArrayAdapter(ManageGroupMembersActivity activity) {
        super(activity, android.R.layout.simple_list_item_multiple_choice);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        final MemberWithCheckBox member = getItem(position);
        if (activity.isInEditMode()) {
            row.setCheckMarkDrawable(member.isChecked()
                    ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            row.setOnClickListener(v -> {
                member.checked = !member.checked;
                notifyDataSetChanged();
            });
        } else {
            row.setCheckMarkDrawable(null);
            row.setOnClickListener(null);
        }
        return row;
    }

    /**
     * Removes the members that came from the group, keeping those added here and not yet saved.
     */
    void clearAllPersisted() {
        for (int i = getCount() - 1; i >= 0; i--) {
            if (getItem(i).isPersisted) {
                remove(getItem(i));
            }
        }
    }

    void markAllPersisted() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).isPersisted = true;
        }
    }

    /**
     * Adds an invitation for the address, pending until the member accepts.
     */
    void addPotentialMember(String emailAddress) {
        MemberWithCheckBox member = new MemberWithCheckBox(new GroupMember(emailAddress, true));
        member.isPersisted = false;
        add(member);
    }

    List<MemberWithCheckBox> getPendingMembers() {
        return getMembers(true);
    }

    List<MemberWithCheckBox> getConfirmedMembers() {
        return getMembers(false);
    }

    private List<MemberWithCheckBox> getMembers(boolean pending) {
        List<MemberWithCheckBox> members = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getGroupMember().isPending() == pending) {
                members.add(getItem(i));
            }
        }
        return members;
    }

    static class MemberWithCheckBox {
        private final GroupMember groupMember;
        private boolean checked;
        private boolean isPersisted = true;

        MemberWithCheckBox(GroupMember groupMember) {
            this.groupMember = groupMember;
        }

        GroupMember getGroupMember() {
            return groupMember;
        }

        boolean isChecked() {
            return checked;
        }

        /**
         * The row's text.
         */
        @Override
        public String toString() {
            return groupMember.getEmailAddress();
        }
    }
}
