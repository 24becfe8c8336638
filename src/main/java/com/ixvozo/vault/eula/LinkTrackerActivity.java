/*
 * Strips one of three custom scheme prefixes from the incoming URI and opens the remainder with a
 * browsable view intent, then always finishes. A missing URI, an unknown prefix or any exception
 * ends the activity without launching anything.
 */
package com.ixvozo.vault.eula;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class LinkTrackerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Uri data = getIntent().getData();
            if (null == data) {
                finish();
                return;
            }

            String uri = data.toString();
            int offset;

            if (uri.startsWith("com.ixvozo.vault.activation://"))
                offset = "com.ixvozo.vault.activation://".length();
            else if (uri.startsWith("com.ixvozo.vault.help://"))
                offset = "com.ixvozo.vault.help://".length();
            else if (uri.startsWith("com.ixvozo.vault.about://"))
                offset = "com.ixvozo.vault.about://".length();
            else {
                finish();
                return;
            }

            // Whatever follows the matched prefix, such as an http address, becomes the target
            // URI.
            String realUri = uri.substring(offset, uri.length());
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(realUri));
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves the target to be resolved from action,
            // category and data alone.
            view.setComponent(null);
            view.setSelector(null);
            startActivity(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }
}
