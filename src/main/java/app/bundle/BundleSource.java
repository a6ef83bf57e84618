package app.bundle;

import android.content.res.AssetManager;

import app.support.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files of one web bundle: an installed folder (dir) or, when dir is null, the built-in assets under web/.
 */
public final class BundleSource {
    public final File dir;
    public final AssetManager assets;

    public BundleSource(File dir, AssetManager assets) {
        this.dir = dir;
        this.assets = assets;
    }

    public final boolean exists(String path) {
        if (this.dir != null) {
            return new File(this.dir, path).isFile();
        }
        InputStream stream = open(path);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    // Null when the file is missing.
    public final String readText(String path) throws IOException {
        return CommonUtils.readAssetText(this, path);
    }

    // Null when the file is missing.
    public final InputStream open(String path) {
        try {
            if (this.dir != null) {
                File file = new File(this.dir, path);
                return file.isFile() ? new FileInputStream(file) : null;
            }
            return this.assets.open("web/" + path);
        } catch (IOException e) {
            return null;
        }
    }

    // -1 (unknown) for assets, which may be stored compressed.
    public final long length(String path) {
        if (this.dir != null) {
            File file = new File(this.dir, path);
            return file.isFile() ? file.length() : -1L;
        }
        return -1L;
    }
}
