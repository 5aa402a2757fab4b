/*
 * Static queries on the device's cameras through camera2: whether the camera permission is
 * granted, the list and count of camera ids, an id by its index, the first front-facing camera,
 * and a camera's characteristics. Access errors are logged and turned into an empty list or null,
 * so callers get a value instead of a CameraAccessException.
 */
package video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.core.content.ContextCompat;

import java.util.logging.Level;
import java.util.logging.Logger;

// the device's cameras, through camera2's CameraManager
public class ElectaCamera {

    public static boolean checkCamPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getCamsCount(Context context) {
        return getCamList(context).length;
    }

    public static String[] getCamList(Context context) {
        try {
            return manager(context).getCameraIdList();
        } catch (CameraAccessException ex) {
            Logger.getLogger(ElectaCamera.class.getName()).log(Level.SEVERE, null, ex);
            // An empty array makes getCamsCount return 0 when the cameras cannot be listed.
            return new String[0];
        }
    }

    public static String getCamByIndex(Context context, int index) {
        return getCamList(context)[index];
    }

    // the first camera facing the user, else the first camera
    public static String getFrontalCameraId(Context context) {
        String[] cams = getCamList(context);
        for (String id : cams) {
            Integer facing = getCamCharacteristics(context, id).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING may be absent from the characteristics, hence the null check before
            // unboxing.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) return id;
        }
        return cams[0];
    }

    public static CameraCharacteristics getCamCharacteristics(Context context, String camId) {
        try {
            return manager(context).getCameraCharacteristics(camId);
        } catch (CameraAccessException ex) {
            Logger.getLogger(ElectaCamera.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private static CameraManager manager(Context context) {
        // The CameraManager is looked up again on every call, not cached.
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
