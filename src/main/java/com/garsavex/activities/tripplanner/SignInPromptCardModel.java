/*
 * Builds the styled text of a sign-in prompt card once, at construction, and implements both card
 * model interfaces so it can appear among place list cards and among list item cards.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.garsavex.R;
import com.garsavex.models.Language;

public final class SignInPromptCardModel implements PlaceListGridCardModel, PlaceListItemGridCardModel {

    @NonNull
    private final Spanned mText;

    public SignInPromptCardModel(@NonNull String initialText, @ColorRes int callToActionColor,
                                 @NonNull Context context, @NonNull Language language) {
        StringBuilder sb = new StringBuilder();
        sb.append(initialText);
        // The html_color format string is filled with the resolved color int and the sign-in
        // label, which is upper-cased in the language's locale and has a leading space.
        sb.append(context.getString(R.string.html_color, ContextCompat.getColor(context, callToActionColor),
                " " + context.getString(R.string.common_account_sign_in_now).toUpperCase(language.getLocale())));
        // The whole string, initialText included, is parsed as HTML into a Spanned.
        mText = Html.fromHtml(sb.toString());
    }

    @NonNull
    public Spanned getText() {
        return mText;
    }
}
