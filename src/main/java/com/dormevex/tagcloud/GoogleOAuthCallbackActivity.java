/*
 * Receives the OAuth redirect and passes its data URI, or null when there is no intent, to
 * GoogleOAuthManager.handleCallbackUri. It does this on first creation and on every later
 * delivery, then returns to MainActivity and finishes.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class GoogleOAuthCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deliverIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        deliverIntent(intent);
    }

    private void deliverIntent(Intent intent) {
        GoogleOAuthManager.handleCallbackUri(intent == null ? null : intent.getData());
        Intent main = new Intent(this, MainActivity.class);
        // The flags clear any activities above an existing MainActivity and deliver the intent to
        // it rather than creating a new one.
        main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        finish();
    }
}
