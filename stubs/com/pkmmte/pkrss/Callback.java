// Stand-in for the PkRSS library (not served).
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {
    void OnPreLoad();

    void OnLoaded(List<Article> articles);

    void OnLoadFailed();
}
