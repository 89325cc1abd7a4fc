/*
 * Picks and shows the license notice for the active product. showLicenseStatus checks the
 * provider's product type. For SEETEST it builds an HTML message from the license status and opens
 * a LicenseStatusDialog with the license properties. For APPIUM it hands the given error message
 * to LicenseMessageDialog. Any other type shows nothing.
 */
package com.torlelin.License;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseProductType;
import com.torlelin.licenseutil.LicenseProvider;

import imagestudio.LicenseStatusDialog;
import imagestudio.app.controller.ApplicationController;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public class LicenseNotifier {


    /**
     * The error text is passed on unchanged, so a leading "width;height:" prefix sets the dialog
     * size, and showClose becomes exitOnClose.
     */
    private static void showAppiumLicense(boolean showClose, String errorMessage) {
        String msg = errorMessage;
        LicenseMessageDialog.showLicense(msg, showClose);
    }

    public static void showLicenseStatus(LicenseProvider validator, boolean showClose, String errorMessage) {
        // The two checks are independent. The SEETEST path uses the provider's own error message
        // and ignores the errorMessage argument.
        if(validator.getValidator() == LicenseProductType.SEETEST)
            showLicenseDialog(true ,showClose, validator.getProperties(), validator.getStatus(), validator.isConcurrent(), validator.isTemporary(),validator.getErrorMessage());
        if(validator.getValidator() == LicenseProductType.APPIUM)
            showAppiumLicense(showClose, errorMessage);
    }



    private static void showLicenseDialog(boolean showDialog ,boolean showClose, Properties properties,
                                          LicenseStatus licenseStatus, boolean licenseRestricted, boolean temporary, String licenseFailureReason) {
        // A null status leaves message empty, yet the dialog still opens. secondaryMessage stays
        // empty on every path.
        String message = "";
        String secondaryMessage = "";

        if(licenseStatus != null){
            if(licenseStatus.equals(LicenseStatus.Expired)){
                // An expired license gets one of three texts. A restricted license gets the
                // downgrade notice. A purchase link is shown unless manual mode and a temporary
                // license both hold, and that last case gets the manual renewal link.
                if(licenseRestricted) {
                    message = "<html><FONT FACE=\"Arial\">IMPORTANT NOTE:<br/>";
                    message += "Your license has expired and you were downgraded to a very limited version of " + StudioConfig.pname + ":<br> "
                            + "- Test created in the limited version cannot run on a licensed version<br> "
                            + "- No ability to run code exported to external frameworks<br> "
                            + "- No OCR<br>";

                    message += "To buy new license <a href=\"" + ProjectManager.getInstance().getHelpUrl("support-2/seetest-pricing-mobile/") + "\">" + ProjectManager.getInstance().getHelpUrl("support-2/seetest-pricing-mobile/") + "</a> or email " + ProjectManager.getSupportEmailFor("sales") + "</FONT></html>";
                } else if (!StudioConfig.manualMode || !temporary){
                    message = "<html><FONT FACE=\"Arial\">Your license has expired. ";
                    message += "To purchase a new license <a href=\"" + ProjectManager.getInstance().getHelpUrl("support-2/seetest-pricing-mobile/") + "\">click here</a> or email " + ProjectManager.getSupportEmailFor("sales") + "</FONT></html>";

                } else{
                    message = "<html><FONT FACE=\"Arial\">Your free SeeTestManual license should be renewed by downloading a new SeeTestManual version from our website <a href=\""
                            + ProjectManager.getInstance().getHelpUrl("download/seetestmanual/") + "\">click here</a>.";
                }

            } else if(licenseStatus.equals(LicenseStatus.Valid)){
                message = "<html><FONT FACE=\"Arial\">Your license is valid.</FONT></html>";
            } else {
                // Any status other than Expired or Valid shows the failure reason and a mailto
                // link to the default support address.
                String supportEmail = ProjectManager.getDefaultSupportEmail();
                message = "<html><FONT FACE=\"Arial\">" + licenseFailureReason + "<br></FONT>" +
                        "<a href=mailto:" +supportEmail + ">" + "Please contact " + supportEmail +" </a>" + "\t</html>";
            }
        }

        new LicenseStatusDialog(ApplicationController.getInstance().getFrame(), true, properties, message, secondaryMessage, showDialog, showClose).setVisible(true);
    }


}
