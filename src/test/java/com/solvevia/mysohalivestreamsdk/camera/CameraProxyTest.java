/*
 * Checks CameraProxy against Robolectric's ShadowCamera, whose camera list each test fills through
 * addCamera. The first test shows a proxy opens only a camera with the asked facing, uses that
 * camera's id, and reports released and not opened after release. The second shows that flash
 * control follows the supported flash modes in the parameters and fails after release.
 */
package com.solvevia.mysohalivestreamsdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraProxyTest {

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheCameraWithTheAskedFacingOnly() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Only a front camera exists, so asking for the back one opens nothing.
        assertFalse(new CameraProxy(Camera.CameraInfo.CAMERA_FACING_BACK).isOpened());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraProxy back = new CameraProxy(Camera.CameraInfo.CAMERA_FACING_BACK);
        assertTrue(back.isOpened());
        // Id 1, the back camera, rather than the first camera added.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        back.release();
        assertTrue(back.isReleased());
        assertFalse(back.isOpened());
    }

    @Test
    public void flashAnswersFollowTheTorchSupport() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraProxy camera = new CameraProxy(Camera.CameraInfo.CAMERA_FACING_BACK);
        // No supported flash modes are set yet, so turning the torch on fails.
        assertFalse(camera.turnFlashOn());

        // Shadow.extract reaches the shadow behind the returned Parameters to set its supported
        // modes, and the proxy's later calls see them.
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        assertTrue(camera.turnFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(camera.turnFlashOff());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        camera.release();
        // After release, turnFlashOn answers false even though the torch is supported.
        assertFalse(camera.turnFlashOn());
    }
}
