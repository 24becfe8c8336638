/*
 * Builds the About screen, which has a back row, a version label and three tappable entries. Back
 * calls closeActivity then openHelp. The license entry calls closeActivity then openLicenseList.
 * The terms and privacy entries each start LinkTrackerActivity with a URL from string resources as
 * the intent data. All listeners are attached once in onCreate, and the version is read from the
 * package manager at that moment.
 */
package com.ixvozo.vault.help;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.eula.LinkTrackerActivity;

public class AVGWalletAboutActivity extends AVGWalletActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.avg_wallet_about_layout, null);
        setContentView(layout);
        // The nav_back row is made visible and its value and image children are restyled as a back
        // button labelled with about_back.
        View backView = findViewById(R.id.nav_back);

        backView.setVisibility(View.VISIBLE);
        ((TextView) (backView.findViewById(R.id.value))).setTextColor(getResources().getColor(R.color.nav_col_enabled));
        ((TextView) (backView.findViewById(R.id.value))).setText(R.string.about_back);
        ((ImageView) (backView.findViewById(R.id.image))).setImageResource(R.drawable.navigation_previous_item);

        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back goes through the base-class closeActivity and openHelp calls in that order,
                // not through onBackPressed.
                closeActivity();
                openHelp();

            }
        });

        // '?' stays as the version if the package lookup throws, so the label still shows the
        // about_version_txt string, a space, then '?'.
        String versionName = "?";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_view_version)).setText(getString(R.string.about_version_txt) + " " + versionName);
        findViewById(R.id.about_view_license).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
                openLicenseList();
            }
        });
        findViewById(R.id.about_terms).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AVGWalletAboutActivity.this, LinkTrackerActivity.class);
                // The terms URL comes from a string resource and is handed over as the intent's
                // data URI rather than opened directly.
                intent.setData(Uri.parse(getString(R.string.about_terms_link)));
                startActivity(intent);
            }
        });
        findViewById(R.id.about_privacy).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AVGWalletAboutActivity.this, LinkTrackerActivity.class);
                intent.setData(Uri.parse(getString(R.string.about_privacy_link)));
                startActivity(intent);
            }
        });

    }
}
