/*
 * Builds the help menu screen with a back row and three entries: online help, About and contact.
 * Online help starts LinkTrackerActivity with help_link as the intent data URI. About calls the
 * base-class openAbout. Contact opens an email app chooser. The four views are stored in fields
 * but are used only inside onCreate to attach their listeners.
 */
package com.ixvozo.vault.help;

import android.content.Intent;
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

public class AVGWalletHelpActivity extends AVGWalletActivity {

    private View aboutView;
    private View onlineView;
    private View contactView;
    private View navBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.avg_wallet_help_layout,null);
        setContentView(layout);
        
        // The nav_back row is shown and restyled as a back button labelled with help_title.
        navBackView = findViewById(R.id.nav_back); 
        navBackView.setVisibility(View.VISIBLE);
        ((TextView)(navBackView.findViewById(R.id.value))).setText(R.string.help_title);
        ((TextView) (navBackView.findViewById(R.id.value))).setTextColor(getResources().getColor(R.color.nav_col_enabled));
        ((ImageView)(navBackView.findViewById(R.id.image))).setImageResource(R.drawable.navigation_previous_item);
        navBackView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Unlike the About and license screens, back here uses the standard onBackPressed
                // instead of closeActivity plus an explicit open call.
                onBackPressed();                
            }
        });
        
        onlineView = findViewById(R.id.online);
        onlineView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AVGWalletHelpActivity.this, LinkTrackerActivity.class);
                intent.setData(Uri.parse(getString(R.string.help_link)));
                startActivity(intent);
            }
        });
        
        aboutView = findViewById(R.id.about);
        aboutView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });
        
        contactView = findViewById(R.id.contact);
        contactView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI built by Uri.fromParts restricts matches to apps
                // that handle mailto links. The address comes from help_contact_email, and no
                // fragment is added.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.help_contact_email), null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.help_contact_subject));
                // createChooser always shows an app picker titled help_contact_choose, even when a
                // default mail app is set.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.help_contact_choose)));
                
            }
        });
        
    }    

}
