package app.camerax.config;

import androidx.camera.core.CameraX;
import androidx.camera.core.CameraXConfig;

/**
 * Hands back the config passed at construction, after first giving the same instance to CameraX.i.
 */
public final class CameraXConfigProvider implements CameraXConfig.Provider {

    public final CameraXConfig config;

    public CameraXConfigProvider(CameraXConfig config) {
        this.config = config;
    }

    @Override
    public final CameraXConfig getCameraXConfig() {
        CameraXConfig config = this.config;
        CameraX.i(config);
        return config;
    }
}
