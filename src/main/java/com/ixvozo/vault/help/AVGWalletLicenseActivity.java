/*
 * Shows the full text of one bundled license, chosen by intent extras. license_id picks the raw
 * resource. license_name, a string resource id, labels the back row. Back calls closeActivity then
 * openLicenseList. The raw text is read line by line and rendered as HTML into the summary view.
 */
package com.ixvozo.vault.help;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AVGWalletLicenseActivity extends AVGWalletActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.license_layout, null));
        // Falls back to license_back when the extra is missing, so the header always has a label.
        final int nameId = getIntent().getIntExtra("license_name", R.string.license_back);

        View backView = findViewById(R.id.nav_back);

        backView.setVisibility(View.VISIBLE);
        ((TextView) (backView.findViewById(R.id.value))).setTextColor(getResources().getColor(R.color.nav_col_enabled));
        ((TextView) (backView.findViewById(R.id.value))).setText(nameId);
        ((ImageView) (backView.findViewById(R.id.image))).setImageResource(R.drawable.navigation_previous_item);

        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
                openLicenseList();
            }
        });

        TextView textTV = ((TextView) findViewById(R.id.summary));
        InputStream instream = null;
        try {
            // Only 2 selects library_2. A value of 1, a missing extra (which defaults to 1) or any
            // other number such as 7 all show library_1.
            switch (getIntent().getIntExtra("license_id", 1)) {
                case 2:
                    instream = getResources().openRawResource(R.raw.library_2);
                    break;
                case 1:
                default:
                    instream = getResources().openRawResource(R.raw.library_1);
                    break;
            }
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(instream));
                StringBuffer total = new StringBuffer();
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine strips the line break, so it is appended again, though
                    // Html.fromHtml treats it only as whitespace.
                    total.append(line + "\n");
                }
                textTV.setText(Html.fromHtml(total.toString()));
            } finally {
                // Closing in finally releases the raw resource stream even if reading or HTML
                // parsing throws.
                instream.close();
            }
        } catch (IOException e) {
        }
    }
}
