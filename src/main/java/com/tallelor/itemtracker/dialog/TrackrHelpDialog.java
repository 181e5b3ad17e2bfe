/*
 * Builds a help dialog with an optional title and an optional list of help articles, and appends a
 * final Close row to that list. The caller sets the title and the articles before the dialog's
 * view is created, and a null value hides the matching view. Tapping an article row opens it in
 * the help center article viewer, and tapping the Close row dismisses the dialog. callSupport is a
 * separate static entry point that opens the phone dialer with the support number.
 */
package com.tallelor.itemtracker.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tallelor.itemtracker.R;
import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.support.ViewArticleActivity;

import java.util.Collection;
import java.util.List;

public class TrackrHelpDialog extends DialogFragment {
    private String title;
    private List<SimpleArticle> articles;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_trackr_help, null);
        Dialog dlg = new Dialog(getActivity(), R.style.TrackR_Dialog);
        dlg.setContentView(view);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_trackr_help, container, false);
        if (title != null) {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        } else {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }

        // With three articles the adapter holds four rows: the articles at positions 0 to 2 and
        // the Close row at position 3.
        if (articles != null) {
            ListView listView = ((ListView) view.findViewById(R.id.article_list));
            HelpArrayAdapter helpArrayAdapter = new HelpArrayAdapter(getActivity(), R.layout.adapter_help_articles);
            helpArrayAdapter.addAll(articles);
            listView.setAdapter(helpArrayAdapter);
        } else {
            view.findViewById(R.id.article_list).setVisibility(View.GONE);
        }
        return view;
    }

    public static void callSupport(Activity activity) {
        // ACTION_DIAL only fills in the dialer. The user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", activity.getString(R.string.customer_support_phone_number), null));
        activity.startActivity(intent);
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setArticles(List<SimpleArticle> articles) {
        this.articles = articles;
    }

    private class HelpArrayAdapter extends ArrayAdapter<SimpleArticle> {
        private HelpArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SimpleArticle item = getItem(position);
            // Copied into a final local so the click lambda keeps the position this row was bound
            // for.
            final int itemPosition = position;
            ViewHolder holder;
            // Row views are recycled. A new view is inflated and gets a ViewHolder only when no
            // view is passed in; otherwise the cached holder supplies the title view.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.adapter_help_articles, null);
                holder = new ViewHolder();
                holder.title = ((TextView) convertView.findViewById(R.id.article_name));
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_title));
                holder.title.getRootView().setClickable(true);
                holder.title.getRootView().setEnabled(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (item != null) {
                holder.title.setText(item.getTitle());
                convertView.setOnClickListener(v -> {
                    // With four rows, positions 0 to 2 open their article and position 3, the
                    // Close row, dismisses the dialog.
                    if (itemPosition < getCount() - 1) {
                        ViewArticleActivity.startActivity(TrackrHelpDialog.this.getActivity(), item);
                    } else if (itemPosition == getCount() - 1) {
                        TrackrHelpDialog.this.dismiss();
                    }
                });
            }
            return convertView;
        }

        @Override
        public void addAll(Collection<? extends SimpleArticle> collection) {
            super.addAll(collection);
            // Only addAll appends the Close row, which is built with id 0; rows added any other
            // way get no Close entry.
            add(new SimpleArticle(0L, getString(R.string.close_unopen)));
        }
    }


    private static class ViewHolder {
        protected TextView title;
    }

}
