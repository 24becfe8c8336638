package com.ixvozo.vault.help;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

public class AVGWalletLicenseListActivity extends AVGWalletActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.license_list, null));
        View backView = findViewById(R.id.nav_back);
        backView.setVisibility(View.VISIBLE);
        ((TextView) (backView.findViewById(R.id.value))).setTextColor(getResources().getColor(R.color.nav_col_enabled));
        ((TextView) (backView.findViewById(R.id.value))).setText(R.string.license_back);
        ((ImageView) (backView.findViewById(R.id.image))).setImageResource(R.drawable.navigation_previous_item);
        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
                openAbout();
            }
        });

        // Row content is static text only. Adding a license takes another row id here, another raw
        // resource and another case in the license screen's switch.
        View first = findViewById(R.id.first);
        ((TextView) first.findViewById(R.id.name)).setText(R.string.license_first_name);
        ((TextView) first.findViewById(R.id.summary)).setText(R.string.license_first_summary);
        ((TextView) first.findViewById(R.id.copyright)).setText(R.string.license_first_copyright);
        ((TextView) first.findViewById(R.id.license)).setText(R.string.license_first_license);
        first.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 corresponds to library_1 in the license screen's switch, where any value
                // other than 2 also lands.
                openLicense(1, R.string.license_first_name);
            }
        });

        View second = findViewById(R.id.second);
        ((TextView) second.findViewById(R.id.name)).setText(R.string.license_second_name);
        ((TextView) second.findViewById(R.id.summary)).setText(R.string.license_second_summary);
        ((TextView) second.findViewById(R.id.copyright)).setText(R.string.license_second_copyright);
        ((TextView) second.findViewById(R.id.license)).setText(R.string.license_second_license);
        second.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 is the only value that selects library_2 in the license screen's switch.
                openLicense(2, R.string.license_second_name);
            }
        });
    }
}
