/*
 * Builds the icon choice screen: a back bar, buttons for using the current picture, taking a photo
 * or choosing one from the gallery, and a grid with one built-in icon per item type. Each choice
 * is reported by setting a result code on the hosting activity and finishing it. The caller reads
 * codes 1 to 3 as picture actions and any other positive code as a drawable resource id. Leaving
 * through the back bar sets no result, so the caller sees the default cancelled code 0.
 */
package com.ixvozo.vault.item.edit;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.DrawableIds;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.ItemType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IconPickerView extends FrameLayout {
	private final View navBar;
	final IconGridAdapter adapter;
	private ViewGroup imageSelector;
	private final GridView iconGrid;
	
	public IconPickerView(final AVGWalletActivity activity) {
		super(activity);
		
		activity.getLayoutInflater().inflate(R.layout.item_edit_icon_picker_layout, this);
		
		navBar = findViewById(R.id.nav_back);
		((TextView) navBar.findViewById(R.id.value)).setText(R.string.select_icon);
		((TextView) navBar.findViewById(R.id.value)).setTextColor(getResources().getColor(R.color.nav_col_enabled));
		((ImageView) navBar.findViewById(R.id.image)).setImageResource(R.drawable.navigation_previous_item);
       	navBar.setVisibility(View.VISIBLE);
       	navBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
       	
       	findViewById(R.id.icon_picker_use_asset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.setResult(1);
				activity.finish();
			}
		});
       	
       	imageSelector = (ViewGroup) findViewById(R.id.image_selector);
       	imageSelector.findViewById(R.id.image_take).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// take picture
				activity.setResult(3);
				activity.finish();
			}
		});
       	imageSelector.findViewById(R.id.image_choose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.setResult(2);
				activity.finish();
			}
		});
       	
       	iconGrid = (GridView) findViewById(R.id.icon_picker_grid);
       	adapter = new IconGridAdapter(activity);
       	List<Integer> icons = new ArrayList<Integer>();
     
		try {
	   		// Each item type except custom contributes the DrawableIds field named after it in
	   		// lower case, and the static field's value is the drawable id. Any failure ends the
	   		// loop, keeping the icons gathered so far.
	   		for (ItemType type : ItemType.values()) {
	   			if (type != ItemType.custom) {
	   				Field iconField = DrawableIds.class.getField(type.name().toLowerCase(Locale.getDefault()));
   					icons.add(iconField.getInt(DrawableIds.class));		   				
	   			}
			}
		} catch (Exception e) {
			Log.e("ItemEditView", "problem getting icons list" , e);
		}
		
		adapter.setIcons(icons);
		iconGrid.setAdapter(adapter);
		
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The drawable id itself becomes the result code, which ItemEditActivity's default
				// branch decodes into the icon bitmap.
				activity.setResult(adapter.iconResourceAt(position));
				activity.finish();
			}
		});

	}

}
