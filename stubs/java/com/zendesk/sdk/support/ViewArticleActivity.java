// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.support.ViewArticleActivity): shows one
// help-center article, its title above the article page of the help desk set in ZendeskConfig.
// The activity must be declared in the app's manifest to be started on a device.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class ViewArticleActivity extends Activity {
    private static final String EXTRA_SIMPLE_ARTICLE = "extra_simple_article";

    public static void startActivity(Context context, SimpleArticle article) {
        Intent intent = new Intent(context, ViewArticleActivity.class);
        intent.putExtra(EXTRA_SIMPLE_ARTICLE, article);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleArticle article = (SimpleArticle) getIntent().getSerializableExtra(EXTRA_SIMPLE_ARTICLE);
        String helpDesk = ZendeskConfig.INSTANCE.getZendeskUrl();
        if (article == null || article.getId() == null || helpDesk == null) {
            finish();
            return;
        }
        setTitle(article.getTitle());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(article.getTitle());
        layout.addView(title);
        WebView page = new WebView(this);
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        page.loadUrl(helpDesk.replaceAll("/+$", "") + "/hc/articles/" + article.getId());
    }
}
