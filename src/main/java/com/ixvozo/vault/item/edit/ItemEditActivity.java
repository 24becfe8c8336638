/*
 * Drives the item editor screen. From the launch extras it decides whether to start a new item of
 * a given data type, resume a draft held in the wallet manager's temporary slot, or edit an
 * existing item, and hands that to an ItemEditView. While open, it reloads or closes on sync and
 * deletion broadcasts. It also runs the icon picker and turns its result into a bitmap for the
 * view's callback. On pause it saves the collected draft back to the temporary slot unless back
 * was used to discard it; the discarding flag ties onBackPressed, onPause and onResume together.
 */
package com.ixvozo.vault.item.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.DrawableIds;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.IntentHandler;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.ItemDataType;
import com.ixvozo.vault.item2.VaultItem;

import java.lang.reflect.Field;

/**
 * Activity for editing a vault item.
 */
public class ItemEditActivity extends AVGWalletActivity {
    ItemEditView itemView;
    /**
     * Set by pickIcon and cleared once the picker's outcome has been delivered, so a result
     * arriving with no pending request is ignored.
     */
    BitmapCallback iconCallback;
    ItemDataType itemType = null;
    boolean discarding = false;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final String item = getIntent().getStringExtra("item");
        final String itemAction = getIntent().getStringExtra("item_param");
        
        VaultItem cachedItem = null;
        boolean creating = false;
        // No item extra means a new item or a cached draft; an item extra means editing that
        // existing item.
        if (item == null){
        	// creating new item not existing yet in cache
        	
        	// A new item's screen rebuilt by the system (e.g. after a trip to the camera) restores
        	// its draft from the cache instead of starting a blank item.
        	Intent intent = savedInstanceState == null ? getIntent() : new Intent();
        	if (intent.hasExtra("new_item_picture")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_PICTURE), -1);
        		itemType = ItemDataType.PICTURE; 
        		creating = true;
        	}
        	else if (intent.hasExtra("new_item_secret_note")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_SECURENOTE), -1);
        		itemType = ItemDataType.NOTE; 
        		creating = true;
        	}
        	else if (intent.hasExtra("new_item_login_item")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_LOGIN), -1);
        		itemType = ItemDataType.LOGIN; 
        		creating = true;
        	}
        	else if (intent.hasExtra("new_item_credit_card")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_CREDITCARD), -1);
        		itemType = ItemDataType.CREDITCARD; 
        		creating = true;
        	}
        	else if (intent.hasExtra("new_item_other_item")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_OTHER), -1);
        		itemType = ItemDataType.OTHER; 
        		creating = true;
        	}
        	else if (intent.hasExtra("new_item_id")){
        		trackEvent(R.string.GA_ACTION_E_ITEMADD, getString(R.string.GA_LABEL_ID), -1);
        		itemType = ItemDataType.ID; 
        		creating = true;
        	}
        	else { // item that is kept in the cache
        		// Without a draft saved by onPause there is nothing to edit, so the screen closes
        		// at once.
        		cachedItem = ((AVGWalletApplication) getApplication()).getWalletManager().loadTemporaryItem();
        		if (cachedItem == null){
        			finish();
        			return;
        		}
        		itemType = cachedItem.getDataType();
        		// A draft with no lookup key falls back to its own item id.
        		if (cachedItem.lookupKey == null){
        			cachedItem.lookupKey = cachedItem.itemId;
        		}
        		//we do not need this anymore
        		((AVGWalletApplication) getApplication()).getWalletManager().setTemporaryItem(null);
        	}
        }
        else { // editing existing item
        	trackEvent(R.string.GA_ACTION_E_ITEMEDIT, null, -1);
        }  
        
        // if we want to focus on the note
        final boolean focusNotes = "param_focus_note".equals(itemAction);
       
        itemView = new ItemEditView(this, creating, itemType);
        itemView.loadItem(item, focusNotes);
        // Captured once, after loadItem but before createItem or setItem, and compared with the
        // ids carried by the broadcasts below; TextUtils.equals also counts two nulls as equal.
        final String itemId = (itemView.getItem() == null)? null : itemView.getItem().itemId;
        
        setContentView(itemView);
        
        /*
         * Register for data sync events
         */
        registerIntentHandler("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED", new IntentHandler() {
    		
    		@Override
    		public void handleIntent(Context context, Intent intent) {
    			//	Only refresh if the item synced is my item
    			if (TextUtils.equals(
    					intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_ID"), itemId)) {
    				// Reloads from the file name sent with the broadcast, keeping the note focus
    				// request from the launch.
    				itemView.loadItem(intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_FILE_NAME"), focusNotes);       				  
    			}
    		}
    	});	
        
        /*
         * Listen for item deletion broadcasts. If the deleted item
         * is the item currently on this activity, finish this activity. 
         */
        registerIntentHandler("item_deleted", new IntentHandler() {
        	@Override
			public void handleIntent(Context context, Intent intent) {
				if (TextUtils.equals(intent.getStringExtra("item_deleted_filename"), itemId)){
					hideKeyboardAndFinish();
				}
			}
		});
        
        // Grid position for a new item, passed to createItem here and again by onBackPressed; each
        // defaults to 0 when absent.
        int screen = getIntent().getIntExtra("screen", 0);
        int column = getIntent().getIntExtra("column", 0);
        int row = getIntent().getIntExtra("row", 0);
        
        try {
			// New items get a fresh item of itemType at that position, while drafts are restored
			// as they were. A failure is only printed, leaving whatever the view already shows.
			if (cachedItem == null){
				itemView.createItem(itemType, screen, column, row);
			}
			else {
				itemView.setItem(cachedItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }
    
    @Override
	protected void onDestroy() {
    	// Runs before super.onDestroy so the view clears its details while the activity is still
    	// alive; there is no view when onCreate finished early.
    	if (itemView != null) {
    		itemView.clearDetails();
    	}
		super.onDestroy();
	}
    
    /**
     * Hide the keyboard and finish activity.
     */
    @Override  
    public void hideKeyboardAndFinish(){
        // The keyboard is hidden through the focused view's window token; with nothing focused,
        // the activity just finishes.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {  
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        finish();
    }
    
    @Override
    protected void close() {
    	hideKeyboardAndFinish();
    }
    
    public void pickIcon(BitmapCallback callback) {
		// Only one icon request is pending at a time, so a second call replaces the callback
		// before the first result arrives.
		iconCallback = callback;
		Intent intent = new Intent(this, IconPickerActivity.class);
		// request code of the icon picker
		startActivityForResult(intent, 24565367);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the icon picker's request code is handled here; every other request goes to the
    	// base activity.
    	switch (requestCode) {
		case 24565367: 
			switch (resultCode) {
			// Uses the bitmap already shown in whichever picture view exists. Anything other than
			// a BitmapDrawable yields a null bitmap, which is still passed on.
			case 1: // use the current picture
				if (iconCallback != null) {
			        View imgView = findViewById(R.id.picture_img) ;
			        if (imgView == null) {
			        	imgView = findViewById(R.id.picture2_img);
			        }
			        ImageView img = (ImageView) imgView;
					Bitmap bitmap = null;
			        if (img != null && img.getDrawable() != null &&
			                img.getDrawable() instanceof BitmapDrawable) {
			            bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
			        }
					iconCallback.onBitmapReady(bitmap);
					iconCallback = null;
				}
				break;
			case 2: // choose picture
				if (iconCallback != null) {
					// The callback stays pending until the gallery helper answers; a null bitmap
					// is not forwarded but still clears the request.
					pickImageFromGallery(new ImageCallback() {
						
						@Override
						public void onImageReady(Bitmap bitmap, Uri uri) {
							if (bitmap != null) {
								iconCallback.onBitmapReady(bitmap);
							}
							iconCallback = null;
						}
					});
				}
				break;
			case 3: // take a picture
				if (iconCallback != null) {
					// As with the gallery, the request stays pending until the photo arrives, and
					// a null photo only clears it.
					takePhoto(new ImageCallback() {
						
						@Override
						public void onImageReady(Bitmap bitmap, Uri uri) {
							if (bitmap != null) {
								iconCallback.onBitmapReady(bitmap);
							}
							iconCallback = null;
						}
					});
				}
				break;
			// Any other positive code is a drawable id from the picker grid. A cancelled picker
			// returns 0, which skips decoding and just drops the callback.
			default:
				if (iconCallback != null) {
					if (resultCode > 0) {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resultCode);
						iconCallback.onBitmapReady(bitmap);
						// Maps the id back to the DrawableIds field holding it, then to the
						// ItemType whose name matches that field ignoring case, and sets the
						// item's icon from that type.
						for (Field f : DrawableIds.class.getFields()) {
							try {
								if (resultCode == f.getInt(DrawableIds.class)) {
									String fName = f.getName();
									for (ItemType t : ItemType.values()) {
										if (t.toString().equalsIgnoreCase(fName)) {
											itemView.getItem().setIcon(((AVGWalletApplication) getApplication()), t, null);
										}
									}
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
					iconCallback = null;
				}
				break;
			}
			break;
        default:
       		super.onActivityResult(requestCode, resultCode, data);
			break;
		}    	
    	
    }

    @Override
    public void onBackPressed() {
    	// cancel editing the item
    	((AVGWalletApplication) getApplication()).getWalletManager().setTemporaryItem(null);
    	// Keeps onPause from writing the draft back into the slot that was just cleared.
    	discarding = true;
    	// For an OTHER item, back resets the screen to a new blank item at the same grid position
    	// instead of leaving; every other type leaves normally.
    	if (itemType == ItemDataType.OTHER){
            int screen = getIntent().getIntExtra("screen", 0);
            int column = getIntent().getIntExtra("column", 0);
            int row = getIntent().getIntExtra("row", 0);

            try {
    			itemView.createItem(itemType, screen, column, row);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// A discarded edit is kept out of the cache only until the screen is back, e.g. with the
    	// blank OTHER item that back recreates.
    	discarding = false;
    }

    @Override
    public void onPause() {
    	// keep unsaved changes in the cache unless the edit was discarded
    	VaultItem draft = null;
    	if (!discarding) {
    	    // collectItem(true) may return null, in which case nothing is written to the temporary
    	    // slot.
    	    draft = itemView.collectItem(true);
    	}
    	if (draft !=  null)
    		((AVGWalletApplication) getApplication()).getWalletManager().setTemporaryItem(draft);
    	
    	super.onPause();
    }
}
