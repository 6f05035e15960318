/*
 * Mirrors an in-memory BasicCookieStore into SharedPreferences. The constructor loads every stored
 * string, skips entries that fail to decode, and then drops expired cookies. Each added cookie,
 * and each clearing of expired ones, rewrites the whole preference file. The public methods
 * synchronize on the store, so save runs under the same lock as the change it persists.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garsavex.helpers.TwLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookie store that keeps its cookies in SharedPreferences, so the API session survives a restart
 * of the app. Each cookie is stored serialized and Base64 encoded under its name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFERENCES_NAME = "PersistentCookieStore";

	private final BasicCookieStore mCookies = new BasicCookieStore();

	private final SharedPreferences mPreferences;

	public PersistentCookieStore(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		for (Object value : mPreferences.getAll().values()) {
			if (value instanceof String) {
				final Cookie cookie = decode((String) value);
				if (cookie != null) {
					mCookies.addCookie(cookie);
				}
			}
		}

		// Saves only if something expired, so a start with no expired cookies writes nothing.
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		mCookies.addCookie(cookie);
		save();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return mCookies.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		final boolean cleared = mCookies.clearExpired(date);
		if (cleared) {
			save();
		}
		return cleared;
	}

	@Override
	public synchronized void clear() {
		mCookies.clear();
		mPreferences.edit().clear().apply();
	}

	private void save() {
		// Clearing the editor first removes the keys of cookies that were replaced or expired.
		// Each key is built from name, domain and path, the fields that identify a cookie.
		final SharedPreferences.Editor editor = mPreferences.edit().clear();
		for (Cookie cookie : mCookies.getCookies()) {
			final String value = encode(cookie);
			if (value != null) {
				editor.putString(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath(), value);
			}
		}
		// apply returns before the write reaches disk.
		editor.apply();
	}

	private static String encode(Cookie cookie) {
		// A cookie that is not Serializable stays in memory but is never written, so it is gone
		// after a restart.
		if (!(cookie instanceof Serializable)) {
			return null;
		}

		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cookie);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			TwLog.w(PersistentCookieStore.class, "Could not store cookie " + cookie.getName(), e);
			return null;
		}
	}

	private static Cookie decode(String value) {
		try {
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
			try {
				final Object cookie = in.readObject();
				// An object of any type other than Cookie is dropped, just like a decoding
				// failure.
				return cookie instanceof Cookie ? (Cookie) cookie : null;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			TwLog.w(PersistentCookieStore.class, "Could not restore a stored cookie", e);
			return null;
		}
	}
}
