/*
 * Edits a secret note: a free-text content field plus one optional picture that can be taken or
 * chosen through the hosting activity and is kept in a bitmap field for getItemDetails. It follows
 * the same capture, choose and remove flow as the picture editor, with these differences: null
 * images are ignored, the picture view itself is hidden when no picture exists, no thumbnail
 * target is passed to showPictureOptions, and clearing resets the thumbnail only for custom-icon
 * notes. Validation always passes because both content and picture are optional. Removing a
 * picture with a stored URI uses the same two preferences to ask or to apply the remembered keep
 * choice.
 */
package com.ixvozo.vault.item.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.R;
import com.ixvozo.vault.images.AsyncImageLoader;
import com.ixvozo.vault.images.ImageLoadCallback;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.item2.VaultItem;

/**
 * An item view for editing secret note item type
 */
public class SecretNoteEditView extends BaseItemEditView implements ItemEditor {
    /**
     * The selector and the picture view are kept in opposite visibility states by the constructor
     * and the callbacks.
     */
    final ViewGroup imageSelector;
    final ImageView pictureView;
    CheckBox saveToGalleryCheck;
    private final EditText contentEdit;
    private SecretNote secretNote;
    /**
     * Stored into the note by getItemDetails; set in the constructor, by setPicture and by
     * pictureChanged.
     */
    private Bitmap bitmap;

    /**
     * Construct a new secret note view
     *
     * @param activity        The view hosting activity
     * @param thumbnailTarget The thumbnail target view
     * @param secretNote      The secret note to show
     */
    public SecretNoteEditView(final AVGWalletActivity activity, final ItemEditView thumbnailTarget,
                              SecretNote secretNote) {
        super(activity);
        // init member fields
        this.secretNote = secretNote;

        activity.getLayoutInflater().inflate(R.layout.item_edit_secret_note, this);

        contentEdit = (EditText) findViewById(R.id.content_txt_edit);
        imageSelector = (ViewGroup) findViewById(R.id.image_selector);
        saveToGalleryCheck = (CheckBox) findViewById(R.id.save_to_gallery);
        pictureView = (ImageView) findViewById(R.id.picture_img);

        // Stores the new image URI on the note; showPictureOptions receives it too.
        final UriCallback uriCallback = new UriCallback() {

            @Override
            public void onUriSelected(final Uri uri) {
                secretNote.setPictureUri(uri);
            }
        };

        final ImageCallback captureCallback = new ImageCallback() {

            @Override
            public void onImageReady(final Bitmap image, final Uri uri) {
                // A null image leaves every view as it was, unlike the picture editor, which shows
                // the selector again.
                if (image != null) {
                    setPicture(image, uri, pictureView);
                    imageSelector.setVisibility(View.GONE);
                    ((View) saveToGalleryCheck.getParent()).setVisibility(View.VISIBLE);
                    // Only when an image arrived, so a cancelled capture keeps the stored URI.
                    uriCallback.onUriSelected(uri);
                }
            }
        };

        final ImageCallback chooseCallback = new ImageCallback() {

            @Override
            public void onImageReady(final Bitmap image, final Uri uri) {
                if (image != null) {
                    setPicture(image, uri, pictureView);
                    imageSelector.setVisibility(View.GONE);
                    ((View) saveToGalleryCheck.getParent()).setVisibility(View.GONE);
                    saveToGalleryCheck.setChecked(false);
                    uriCallback.onUriSelected(uri);
                }
            }
        };

        // Set the listeners
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes null where the picture editor passes its thumbnail target, so here the
                // thumbnail is touched only by the clear listener below.
                showPictureOptions(pictureView, imageSelector, null, saveToGalleryCheck,
                        captureCallback, chooseCallback, uriCallback, new PictureClearListener() {

                    @Override
                    public void onPictureCleared() {
                        // Custom items fall back to the note icon
                        if (secretNote.getIconType() == ItemType.custom) {
                            // Notes with any other icon type keep their current thumbnail when the
                            // picture is cleared.
                            thumbnailTarget.applyImageSource(ItemType.vault_note);
                        }
                    }
                });
            }
        });
        imageSelector.findViewById(R.id.image_take).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SecretNoteEditView.this.activity.takePhoto(captureCallback);
            }
        });
        imageSelector.findViewById(R.id.image_choose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SecretNoteEditView.this.activity.pickImageFromGallery(chooseCallback);
            }
        });

        // With a null note the content stays empty and both image views keep their layout
        // visibility.
        if (secretNote != null) {
            contentEdit.setText(secretNote.getContent());

            // Set the picture bitmap and source uri
            bitmap = (this.secretNote == null) ? null : this.secretNote.getPicture();

            pictureView.setImageBitmap(
                    secretNote.getPicture());
            // Exactly one of the picture view and the selector is visible: the picture when it
            // exists, otherwise the selector.
            pictureView.setVisibility(secretNote.getPicture() == null ? View.GONE : View.VISIBLE);
            imageSelector.setVisibility(secretNote.getPicture() == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets the secret note
     *
     * @return The secret note
     */
    public SecretNote getSecretNote() {
        return secretNote;
    }

    @Override
    public VaultItem getItemDetails() {

        // The content is stored untrimmed, unlike most login fields.
        secretNote.setContent(contentEdit.getText().toString());

        // The bitmap field is wrapped in a new drawable each time this is called.
        secretNote.setPicture(new BitmapDrawable(getResources(), bitmap));

        // Return the item
        return secretNote;
    }

    @Override
    public int validate() {
        // Neither the content nor the picture is required, so a note always passes validation.
        return 0;
    }

    @Override
    void pictureChanged(ImageView view, Bitmap b) {
        bitmap = b;
    }

    @Override
    public int getHint() {
        return R.string.description_note;
    }

    @Override
    public AlertDialog createImageRemoveDialog(final AVGWalletActivity activity, final DoneCallback callback) {

        AlertDialog ret = null;
        // Only a note whose picture has a stored URI offers a keep-or-delete choice; otherwise the
        // method returns null.
        if (secretNote.getPictureUri() != null) {
            // We've got a picture on FS that we can keep, check preferences
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // These preference keys are the same ones the picture editor reads, so opting out of
            // the dialog in one editor also affects the other.
            if (pref.getBoolean("image_remove_dialog_show", true)) {
                final View view = activity.getLayoutInflater().inflate(R.layout.dialog_file_keep, null);
                ((TextView) view.findViewById(R.id.summary)).setText(R.string.image_keep_dialog_summary);
                ((CheckBox) view.findViewById(R.id.checkbox)).setText(R.string.image_keep_dialog_text);
                final CompoundButton button = (CompoundButton) view.findViewById(R.id.checkbox);

                // Create the alert dialog builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.image_keep_dialog_title);
                builder.setIcon(R.drawable.alert);
                builder.setView(view);

                builder.setPositiveButton(R.string.common_remove_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Remove deletes the file and records keep=false; a ticked box also turns
                        // the dialog off.
                        applyRemoveChoice(pref.edit(), false, button.isChecked());
                        callback.onDone();
                    }
                });

                builder.setNegativeButton(R.string.common_keep_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        applyRemoveChoice(pref.edit(), true, button.isChecked());
                        callback.onDone();
                    }
                });

                // The caller shows this dialog; callback.onDone fires only from its buttons.
                ret = builder.create();
            } else {
                // Reuses the stored keep choice, which defaults to false, so the file is deleted
                // unless Keep was remembered; no preference is written here.
                applyRemoveChoice(null, pref.getBoolean("image_remove_dialog_keep", false), true);
            }
        }
        return ret;
    }

    /**
     * A null editor means only the delete step runs. With an editor, recall=true also sets show to
     * false, and keep is always stored.
     */
    private void applyRemoveChoice(final SharedPreferences.Editor editor, final boolean keep,
                                   final boolean recall) {
        if (editor != null) {
            if (recall) {
                editor.putBoolean("image_remove_dialog_show", false);
            }
            editor.putBoolean("image_remove_dialog_keep", keep);
            editor.commit();
        }
        if (!keep) {
            // Deletes the note's picture URI, not the content.
            deleteImage(secretNote.getPictureUri());
        }
    }

    @Override
    public void saveImages() {
        // Only a ticked box triggers saving, and the box can be ticked only after a capture shows
        // its row; the note name fills both text arguments.
        if (saveToGalleryCheck.isChecked()) {
            ((AVGWalletApplication) ((Activity) getContext()).getApplication())
                    .getWalletManager().saveImageToGallery(
                            ((BitmapDrawable) pictureView.getDrawable()).getBitmap(),
                            secretNote.name,
                            secretNote.name);
        }
    }

    // Sets the new image into view
    private void setPicture(final Bitmap image, final Uri uri, final ImageView view) {

        // Unlike the picture editor, this method leaves the selector to its callers and updates no
        // thumbnail.
        if (uri != null) {
            // Load from the uri asynchronously, bounded by the larger window dimension
            final Rect bounds = new Rect();
            final Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(bounds);
            // For a 720x1280 visible frame, maxSize becomes 1280.
            int maxSize = bounds.width();
            if (maxSize < bounds.height()) {
                maxSize = bounds.height();
            }
            new AsyncImageLoader(maxSize, maxSize, view, new ImageLoadCallback() {

                @Override
                public void onImageLoaded(Bitmap img) {
                    // The picture view is revealed only after the load completes, since it may
                    // have been hidden when the note had no picture.
                    view.setVisibility(View.VISIBLE);
                }
            }).execute(uri);
        } else {
            view.setImageBitmap(image);
            view.setVisibility(View.VISIBLE);
        }
        // The field is set to the passed bitmap on both paths, while the loader fills the view
        // separately.
        bitmap = image;
    }
}
