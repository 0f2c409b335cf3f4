package tasks;

import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.helpers.FileUtils;
import com.valsaro.tmojis.main.TMobileApplication;

import java.io.File;

/**
 * Start-up work that needs no config: makes sure the packs folder exists and clears the copies
 * made for earlier shares.
 */
public class StartupTask extends Thread {

    @Override
    public void run() {
        TMobileApplication app = TMobileApplication.getInstance();
        new File(ImagePacksManager.getPacksDirectory(app), "imagePacks").mkdirs();
        for (String folder : new String[]{"share", "resized"}) {
            File[] files = FileUtils.getCacheFile(app, folder).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
