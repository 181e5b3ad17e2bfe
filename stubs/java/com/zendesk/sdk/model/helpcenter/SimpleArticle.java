// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.model.helpcenter.SimpleArticle): a help-center
// article's id and title, as shown in article lists.
package com.zendesk.sdk.model.helpcenter;

import java.io.Serializable;

public class SimpleArticle implements Serializable {
    private final Long id;
    private final String title;

    public SimpleArticle(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
