/*
 * Holds the text view of a sign-in prompt card so an adapter can bind text without repeating the
 * lookup.
 */
package com.garsavex.activities.tripplanner;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

public class SignInPromptCardViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    public final TextView mText;

    public SignInPromptCardViewHolder(@NonNull View view) {
        super(view);
        // Looked up once per view; the cast requires that view to be a TextView.
        mText = (TextView) view.findViewById(R.id.sign_in_prompt_card_text);
    }
}
