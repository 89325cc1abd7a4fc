/*
 * Captures the screen through the API, which reports an output file, and returns that image as a
 * Base64 PNG string. PNG files are read as raw bytes, and other formats are decoded and re-encoded
 * to PNG first. A failed capture and an unreadable file both surface as UNABLE_TO_CAPTURE_SCREEN.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.PngEncoder;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class TakeScreenshot extends BaseCommand {
    @Override
    protected void runCommand() {
        Map<String, ?> response = api.capture("Get Screenshot");
        Object status = response.get("status");
        Object path = response.get("outFile");
        // Status must read exactly true as a string; null or anything else, e.g. false, counts as
        // a failed capture.
        if (status == null || !String.valueOf(status).equals("true")) {
            throw new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN);
        }
        String imagePath = String.valueOf(path);
        byte[] imageData;

        try {
            File imageFile = new File(imagePath);
            // Only the path suffix is checked, ignoring case, e.g. shot.PNG is read as raw bytes
            // without decoding.
            if (imagePath.toLowerCase().endsWith("png")) {
                imageData = FileUtils.readFileToByteArray(imageFile);
            } else {
                BufferedImage image = ImageIO.read(imageFile);

                imageData = new PngEncoder(image).pngEncode();
            }
            String encodedImage = Base64.getEncoder().encodeToString(imageData);
            setResult(encodedImage);
        } catch (IOException e) {
            // Read and encode errors are logged with the path and reported as the same capture
            // error as a failed status.
            _log.error("Could not read image " + imagePath, e);
            throw new STAppiumException(ErrorCode.UNABLE_TO_CAPTURE_SCREEN);
        }
    }
}
