// Stand-in for Google App Indexing's Action (the indexing service is not rebuilt): the viewed
// page's type, name and links.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    private final String text;

    private Action(String text) {
        this.text = text;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type + " " + name + " " + webUrl + " " + appUri);
    }

    @Override
    public String toString() {
        return text;
    }
}
