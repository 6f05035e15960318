// Stand-in for the vector map SDK (not served): holds the view an annotation is shown with.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
    private View mView;

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setReuseIdentifierWithId(String reuseIdentifier) {
    }
}
