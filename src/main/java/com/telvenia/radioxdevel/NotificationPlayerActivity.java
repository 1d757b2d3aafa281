/*
 * Trampoline activity that raises MainActivity and closes itself at once.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The notification's content intent: brings the running MainActivity to the front */
public class NotificationPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT moves an existing MainActivity forward instead of stacking a new one,
        // and finish() keeps this activity out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
