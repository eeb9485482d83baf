/*
 * Gets a photo for the basic measurement activity. openCamera starts the system camera app with an
 * image-capture intent that saves to fileUri, and captureAutoPhoto shoots silently in the
 * background for auto measurement. The automatic path opens the camera on a new thread and
 * previews into an off-screen texture. From API 22 it selects the largest picture size, and then
 * it takes a JPEG. The camera field is held only until the picture callback or a failure releases
 * it, and the callback then passes the bytes to activity.autoPhotoCompleted.
 */
package com.elrotia.noellay.photopette.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.elrotia.noellay.photopette.controller.activity.basic_measurement.MeasurementActivity;

import java.io.IOException;
import java.util.List;

public class MeasurementCameraHelper{
    private Uri fileUri;
    private final MeasurementActivity activity;
    private Camera camera;

    public MeasurementCameraHelper(MeasurementActivity activity, Uri fileUri){
        this.activity = activity;
        this.fileUri = fileUri;
    }

    public MeasurementCameraHelper(MeasurementActivity activity){
        // With this constructor fileUri stays null, and openCamera passes that null as the output
        // location.
        this.activity = activity;
    }


    public void openCamera() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // The activity receives the outcome in onActivityResult with request code 1888.
            activity.startActivityForResult(cameraIntent, 1888);
    }

    //for auto measurement
    public void captureAutoPhoto(){
        // capturePhoto runs on a fresh thread without a looper, so the camera delivers its
        // callbacks on the main thread.
        Thread t = new Thread() {
            public void run() {
                capturePhoto();
            }
        };

        t.start();
    }


    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            AudioManager mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
        }
    };

    private final Camera.PictureCallback jpgCallBack = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Releasing first frees the camera before autoPhotoCompleted runs, so the next
            // automatic capture can open it.
            releaseCameraAndPreview();
            activity.autoPhotoCompleted(data);
        }
    };

    private void capturePhoto(){
        try {
                camera = Camera.open();
                // A preview must be running before takePicture, and an off-screen texture supplies
                // one with no view on screen.
                SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                camera.setPreviewTexture(mPreviewTexture);
                camera.startPreview();
                // Picture size, flash, focus and exposure are only configured on API 22 and later.
                if (Build.VERSION.SDK_INT > 21){
                    setCameraParam();
                }

                camera.takePicture(shutterCallback, null, null, jpgCallBack);
        } catch (IOException e) {
            e.printStackTrace();
            releaseCameraAndPreview();
        } catch (Exception e){
            e.printStackTrace();
            releaseCameraAndPreview();
        }


    }


    private void setCameraParam(){
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> availablePhotoSizes = parameters.getSupportedPictureSizes();
        // Keeps the size with the greatest width times height, and earlier entries win ties;
        // 4000x3000 (12,000,000 pixels) wins over 1920x1080. An empty list would fail at get(0).
        Camera.Size bestPhotoSize = availablePhotoSizes.get(0);
        for(int i=1; i<availablePhotoSizes.size(); i++) {
            if(availablePhotoSizes.get(i).width*availablePhotoSizes.get(i).height > bestPhotoSize.width*bestPhotoSize.height) {
                bestPhotoSize = availablePhotoSizes.get(i);
            }
        }

        parameters.setPictureSize(bestPhotoSize.width, bestPhotoSize.height);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setExposureCompensation(0);


        camera.setParameters(parameters);


    }

    private void releaseCameraAndPreview() {
        // Safe to call more than once; setting the field to null lets capturePhoto open a new
        // camera next time.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
