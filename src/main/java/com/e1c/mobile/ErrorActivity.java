/*
 * Shows a fixed apology screen with Exit, Copy and Detail buttons. Detail swaps the text for the
 * stack string from the launching intent and reveals Copy. Copy puts whatever text is shown on the
 * clipboard.
 */
package com.e1c.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorActivity extends android.app.Activity implements android.view.View.OnClickListener {

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.errorButtonExit) {
            finish();
        } else if (v.getId() == R.id.errorButtonCopy) {
            // Copies the text view's current contents, which after Detail is the stack string.
            Clipboard.setContent(this, "text", null, ((TextView) findViewById(R.id.errorTextView)).getText().toString(), null, null, false);
        } else if (v.getId() == R.id.errorButtonDetail) {
            // The Detail button disappears once pressed, so the stack is loaded a single time.
            v.setVisibility(View.GONE);
            ((Button) findViewById(R.id.errorButtonCopy)).setVisibility(View.VISIBLE);
            // With no stack extra this is null, and the text view shows empty text.
            String stack = getIntent().getStringExtra("stack");
            ((TextView) findViewById(R.id.errorTextView)).setText(stack);
        }
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // When shown as a dialog, touches outside the window do not close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.error_activity);
        ((TextView) findViewById(R.id.errorTextView)).setText(R.string.IDS_WE_REALLY_SORRY);
        ((Button) findViewById(R.id.errorButtonExit)).setOnClickListener(this);

        ((Button) findViewById(R.id.errorButtonCopy)).setOnClickListener(this);
        ((Button) findViewById(R.id.errorButtonDetail)).setOnClickListener(this);
    }
}
