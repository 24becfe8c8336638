package com.ixvozo.vault.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.item2.VaultItem;

/**
 * The launcher: routes a first run through the EULA, PIN and account screens, else shows the board.
 */
public class MainActivity extends AVGWalletActivity {

	private WalletMainView view;

	/**
	 * Any action besides the two named here is taken as an item change and must carry the item id
	 * extra. The filter below registers only item_changed for that case.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("CLOUD_SYNC_FINISHED".equals(intent.getAction())) {
				view.decryptAllItems();
			} else if ("item_deleted".equals(intent.getAction())) {
				for (VaultItem item : view.boardView.getItems()) {
					// Items are matched by lookupKey against the file name of the deleted item.
					if (item.lookupKey.equals(intent.getStringExtra("item_deleted_filename"))) {
						view.boardView.removeItem(item);
					}
				}
			} else {
				view.decryptItem(intent.getStringExtra("com.ixvozo.wallet.item.edit.item_id"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WalletController wallet = ((AVGWalletApplication) getApplication()).getWalletManager();
		// A locked key store is sent to the lock screen by the base onResume.
		if (!wallet.isEulaAccepted() || !wallet.keyStoreExists() || !wallet.isSignedIntoAvg()) {
			// The first missing step decides the screen, in the order EULA, then PIN, then
			// account.
			if (!wallet.isEulaAccepted()) {
				openEula();
			} else if (!wallet.keyStoreExists()) {
				openDefinePin();
			} else {
				openServerRegister(null, false);
			}
			// The launcher finishes, so Back from the first-run screen does not return to it.
			finish();
			return;
		}
		view = new WalletMainView(this);
		setContentView(view);
		view.startExecutor();
		IntentFilter filter = new IntentFilter("CLOUD_SYNC_FINISHED");
		filter.addAction("item_deleted");
		filter.addAction("com.ixvozo.wallet.item.edit.item_changed");
		registerReceiver(refreshReceiver, filter);
		// Items are decrypted only when the key store is ready. The first-time tips wait for the
		// same condition.
		if (wallet.isKeyStoreReady()) {
			view.decryptAllItems();
			if (wallet.isMainFirstTime()) {
				view.showFirstTimeTips();
				wallet.setMainFirstTime(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// view is null only when onCreate left early for a first-run screen. The receiver was
		// never registered then, and unregistering it would throw.
		if (view != null) {
			unregisterReceiver(refreshReceiver);
			view.release();
		}
		super.onDestroy();
	}
}
