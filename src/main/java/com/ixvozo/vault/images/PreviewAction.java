/*
 * Viewer modes; ACTION_NONE covers a missing or unrecognised intent action.
 */
package com.ixvozo.vault.images;

enum PreviewAction {
	ACTION_NONE,
	ACTION_PREVIEW,
	ACTION_APPROVE
}
