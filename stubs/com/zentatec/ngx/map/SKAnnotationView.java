// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.map;

import android.view.View;

public class SKAnnotationView {

    public void setView(View view) {
    }

    public void setReuseIdentifierWithId(String reuseIdentifier) {
    }
}
