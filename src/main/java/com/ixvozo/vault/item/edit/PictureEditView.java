/*
 * Lets the user take or choose one image for a picture item through the hosting activity, shows it
 * in the picture view and the thumbnail target, and keeps the chosen bitmap in a field that
 * getItemDetails writes into the item. The capture and gallery callbacks share setPicture and the
 * URI callback, but only a captured photo offers the save-to-gallery option. When the image is
 * removed and the item has a stored URI, two shared preferences decide whether to ask the user or
 * reuse the remembered keep-or-delete choice. saveImages copies the displayed bitmap to the
 * gallery only when that option is ticked.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.R;
import com.ixvozo.vault.images.AsyncImageLoader;
import com.ixvozo.vault.images.ImageLoadCallback;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.PictureItem;
import com.ixvozo.vault.item2.VaultItem;

/**
 * An item view for editing picture item type
 */
public class PictureEditView extends BaseItemEditView implements ItemEditor {
    /**
     * The displayed image, which validate inspects and saveImages reads its bitmap from.
     */
    final ImageView pictureView;
    PictureItem picture; // Picture item
    CheckBox saveToGalleryCheck; // The save to gallery check
    ViewGroup imageSelector; // The image selector
    /**
     * Set from the item in the constructor, then by setPicture and pictureChanged; getItemDetails
     * stores this value in the item.
     */
    private Bitmap bitmap; // The current picture bitmap

    /**
     * Construct a new picture edit view
     *
     * @param activity        The activity hosting this view
     * @param thumbnailTarget The view where to put the thumbnail image
     * @param picture         The required picture item
     */
    public PictureEditView(final AVGWalletActivity activity, final ItemEditView thumbnailTarget,
                           PictureItem picture) {
        super(activity);
        bitmap = null;

        // init member fields
        this.picture = picture;
        activity.getLayoutInflater().inflate(R.layout.item_edit_picture, this);

        // Records the URI of each newly obtained image on the item. It is also handed to
        // showPictureOptions, so the options menu can update the URI too.
        final UriCallback uriCallback = new UriCallback() {
            @Override
            public void onUriSelected(final Uri uri) {
                PictureEditView.this.picture.setUri(uri);
            }
        };

        // Take picture callback
        final ImageCallback captureCallback = new ImageCallback() {

            @Override
            public void onImageReady(final Bitmap image, final Uri uri) {
                // With no image, the selector is shown again so the user can retry.
                if (image == null) {
                    imageSelector.setVisibility(VISIBLE);
                } else {
                    setPicture(image, uri, thumbnailTarget);
                    ((View) saveToGalleryCheck.getParent()).setVisibility(VISIBLE);
                    uriCallback.onUriSelected(uri);
                }
            }
        };

        final ImageCallback chooseCallback = new ImageCallback() {

            @Override
            public void onImageReady(final Bitmap image, final Uri uri) {
                if (image == null) {
                    imageSelector.setVisibility(VISIBLE);
                } else {
                    setPicture(image, uri, thumbnailTarget);
                    // The box is unticked before its row is hidden, because saveImages reads only
                    // isChecked; otherwise an image picked from the gallery could be saved back to
                    // it.
                    saveToGalleryCheck.setChecked(false);
                    ((View) saveToGalleryCheck.getParent()).setVisibility(GONE);
                    uriCallback.onUriSelected(uri);
                }
            }
        };

        // Init fields
        this.saveToGalleryCheck = (CheckBox) findViewById(R.id.save_to_gallery);
        this.imageSelector = (ViewGroup) findViewById(R.id.image_selector);
        this.imageSelector.findViewById(R.id.image_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back asynchronously through captureCallback, not from this
                // call.
                PictureEditView.this.activity.takePhoto(captureCallback);
            }
        });
        this.imageSelector.findViewById(R.id.image_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureEditView.this.activity.pickImageFromGallery(chooseCallback);
            }
        });

        pictureView = (ImageView) findViewById(R.id.picture_img);
        pictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Passes the same views and callbacks the constructor built, so options chosen
                // from the menu update the item and thumbnail the same way.
                showPictureOptions(pictureView, imageSelector, thumbnailTarget,
                        saveToGalleryCheck, captureCallback, chooseCallback, uriCallback, new PictureClearListener() {

                            @Override
                            public void onPictureCleared() {
                                // Once the picture is cleared, the thumbnail falls back to the
                                // default image for the picture item type.
                                thumbnailTarget.applyImageSource(ItemType.vault_picture);
                            }
                        });
            }
        });

        // Initialise from input item
        this.bitmap = (this.picture == null) ? null : this.picture.getBitmap();
        this.pictureView.setImageBitmap((this.picture != null) ? this.picture.getBitmap() : bitmap);
        // The selector is hidden only when an existing bitmap is shown; a null item or a
        // bitmap-less item starts with the selector visible.
        if (this.picture != null && this.picture.getBitmap() != null) {
            imageSelector.setVisibility(GONE);
        } else {
            imageSelector.setVisibility(VISIBLE);
        }
    }

    /**
     * Get the picture item
     *
     * @return The item
     */
    public PictureItem getPicture() {
        return picture;
    }

    @Override
    public VaultItem getItemDetails() {
        // Update the picture with bitmap data
        picture.setBitmap(new BitmapDrawable(getResources(), bitmap));
        return picture;
    }

    @Override
    public int validate() {
        // Checks the drawable actually displayed, not the bitmap field. A missing drawable, a
        // non-bitmap drawable or a bitmap drawable without a bitmap all fail, and the error string
        // id doubles as the returned error code.
        if (pictureView.getDrawable() == null || !(pictureView.getDrawable() instanceof BitmapDrawable)
                || ((BitmapDrawable) pictureView.getDrawable()).getBitmap() == null) {
            Toast.makeText(getContext(), R.string.item_picture_invalid, Toast.LENGTH_SHORT).show();
            return R.string.item_picture_invalid;
        }
        return 0; // ok
    }

    @Override
    void pictureChanged(ImageView view, Bitmap b) {
        // Keeps the bitmap field in step with whatever bitmap is reported through this hook.
        bitmap = b;
    }

    @Override
    public int getHint() {
        return R.string.description_picture;
    }

    @Override
    public AlertDialog createImageRemoveDialog(final AVGWalletActivity activity, final DoneCallback callback) {

        AlertDialog ret = null;
        // Only an item with a stored URI has a file to keep or delete; otherwise the method
        // returns null and deletes nothing.
        if (picture.getUriString() != null) {
            // We've got a picture on FS that we can keep, check preferences
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // Defaults to true, so the dialog is shown until the user opts out through its
            // checkbox.
            if (pref.getBoolean("image_remove_dialog_show", true)) {
                final View view = activity.getLayoutInflater().inflate(R.layout.dialog_file_keep, null);
                ((TextView) view.findViewById(R.id.summary)).setText(R.string.image_keep_dialog_summary);
                ((CheckBox) view.findViewById(R.id.checkbox)).setText(R.string.image_keep_dialog_text);
                // The checkbox state becomes the recall argument: a ticked box stops the dialog
                // from appearing next time.
                final CompoundButton button = (CompoundButton) view.findViewById(R.id.checkbox);

                // Create the alert dialog builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.image_keep_dialog_title);
                builder.setIcon(R.drawable.alert);
                builder.setView(view);

                builder.setPositiveButton(R.string.common_remove_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Remove passes keep=false, so the stored file at the item URI is deleted,
                        // and the preference records "don't keep" as the remembered choice.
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

                // The dialog is returned without being shown; callback.onDone runs only after one
                // of its buttons is pressed.
                ret = builder.create();
            } else {
                // With the dialog turned off, the remembered choice is applied directly and
                // defaults to deleting. No editor is passed, so nothing is written, and callback
                // is not invoked on this path.
                applyRemoveChoice(null, pref.getBoolean("image_remove_dialog_keep", false), true);
            }
        }
        return ret;
    }

    /**
     * Writes preferences only when an editor is given, then deletes the image unless it is kept.
     * For example, pressing Keep with the box ticked stores show=false and keep=true, so later
     * removals skip the dialog and keep the file.
     */
    private void applyRemoveChoice(final SharedPreferences.Editor editor, final boolean keep,
                                   final boolean recall) {
        if (editor != null) {
            if (recall) {
                editor.putBoolean("image_remove_dialog_show", false);
            }
            editor.putBoolean("image_remove_dialog_keep", keep);
            // commit writes synchronously, so the next call to createImageRemoveDialog sees the
            // new values.
            editor.commit();
        }
        if (!keep) {
            deleteImage(picture.getUriString());
        }
    }

    @Override
    public void saveImages() {
        // The bitmap is taken from the displayed drawable, and the item name is passed for both
        // text arguments of saveImageToGallery.
        if (saveToGalleryCheck.isChecked()) {
            ((AVGWalletApplication) ((Activity) getContext()).getApplication())
                    .getWalletManager().saveImageToGallery(
                            ((BitmapDrawable) pictureView.getDrawable()).getBitmap(),
                            picture.name,
                            picture.name);
        }
    }

    // Sets the new image into view
    private void setPicture(final Bitmap image, final Uri uri, final ItemEditView thumbnailTarget) {

        // The selector is hidden before loading, so it does not reappear while an asynchronous
        // load is running.
        imageSelector.setVisibility(GONE);
        if (uri != null) {
            // Load from the uri asynchronously, bounded by the larger window dimension
            final Rect bounds = new Rect();
            final Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(bounds);
            int maxSize = bounds.width();
            if (maxSize < bounds.height()) {
                maxSize = bounds.height();
            }
            new AsyncImageLoader(maxSize, maxSize, pictureView, new ImageLoadCallback() {
                @Override
                public void onImageLoaded(Bitmap thumbnailImage) {
                    // The thumbnail is updated only after the loader finishes, and a null target
                    // skips it.
                    if (thumbnailTarget != null) {
                        thumbnailTarget.setThumbnail(thumbnailImage);
                    }
                }
            }).execute(uri);
        } else {
            // Without a URI, the given bitmap is shown directly and used as the thumbnail.
            pictureView.setImageBitmap(image);
            if (thumbnailTarget != null) {
                thumbnailTarget.setThumbnail(image);
            }
        }
        // The field takes the passed bitmap on both paths, including the URI path, where
        // pictureView is filled by the loader instead.
        bitmap = image;
    }
}
