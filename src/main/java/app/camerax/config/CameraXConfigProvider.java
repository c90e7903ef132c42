package app.camerax.config;

import androidx.camera.core.CameraXConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;

/**
 * Hands back the config passed at construction, after first giving the same instance to ProcessCameraProvider.configureInstance.
 */
public final class CameraXConfigProvider implements CameraXConfig.Provider {

    public final CameraXConfig config;

    public CameraXConfigProvider(CameraXConfig config) {
        this.config = config;
    }

    @Override
    public final CameraXConfig getCameraXConfig() {
        ProcessCameraProvider.configureInstance(config);
        return config;
    }
}
