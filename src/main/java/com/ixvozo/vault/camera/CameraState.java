/*
 * Lists the camera's readiness stages, from not ready to preparing a picture.
 */
package com.ixvozo.vault.camera;

public enum CameraState {
    ECameraNotReady,
    ECameraReadyForPreview,
    ECameraReadyForPicture,
    ECameraPreparingForPicture
}
