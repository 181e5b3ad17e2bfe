/*
 * Shows a single text field for entering a group name and hands back the typed text on request,
 * with an empty field read as no name.
 */
package com.tallelor.itemtracker.activity.family;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.tallelor.itemtracker.R;

public class NameGroupFragment extends Fragment {
    private EditText nameGroupEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_name_group, container, false);
        nameGroupEditText = (EditText) view.findViewById(R.id.name_group_edit_text);

        return view;
    }

    /**
     * Valid only after onCreateView has run; returns null for empty text, but whitespace-only text
     * comes back unchanged.
     */
    public String getGroupName() {
        String name = nameGroupEditText.getText().toString();

        if (! "".equals(name)) {
            return name;
        }

        return null;
    }

}
