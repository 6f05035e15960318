// Stand-in for the PkRSS library (not served): PkRSS.with(context).load(url).callback(cb).async()
// fetches the feed over HTTP on a background thread, parses its RSS items (title, description,
// link) and hands them to the callback on that thread. A URL given as a path (the app's
// welcome_screen_rss_banner_url, a feed of its API server's stand-in) is taken on the app's API server.
package com.pkmmte.pkrss;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import com.garsavex.api.ApiManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PkRSS {
    private static final int TIMEOUT_MILLIS = 15000;

    private PkRSS() {
    }

    public static PkRSS with(Context context) {
        return new PkRSS();
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static final class Request {
        private final String mUrl;
        private Callback mCallback;

        private Request(String url) {
            mUrl = url;
        }

        public Request callback(Callback callback) {
            mCallback = callback;
            return this;
        }

        /** Starts loading; the callback hears of the start, the articles or the failure. */
        public void async() {
            final Callback callback = mCallback;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.OnPreLoad();
                    }
                    List<Article> articles;
                    try {
                        articles = fetch(mUrl);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.OnLoadFailed();
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.OnLoaded(articles);
                    }
                }
            });
        }
    }

    static List<Article> fetch(String url) throws Exception {
        // URL(URL, String) resolves a relative path against the API server, but a full URL given
        // here replaces that address and is fetched as it stands.
        URL feed = new URL(ApiManager.getInstance().getApiRequestServerUrl(), url);
        HttpURLConnection connection = (HttpURLConnection) feed.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    static List<Article> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<Article> articles = new ArrayList<>();
        String title = null;
        String description = null;
        String link = null;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    inItem = true;
                    title = null;
                    description = null;
                    link = null;
                } else if (inItem && "title".equals(name)) {
                    title = parser.nextText().trim();
                } else if (inItem && "description".equals(name)) {
                    description = parser.nextText().trim();
                } else if (inItem && "link".equals(name)) {
                    link = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                inItem = false;
                articles.add(new Article(title, description,
                        link == null || link.isEmpty() ? null : Uri.parse(link)));
            }
        }
        return articles;
    }
}
