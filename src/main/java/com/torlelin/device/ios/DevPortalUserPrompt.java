/*
 * Answers developer-portal account questions by asking the user through Reporter dialogs. A
 * password stored in the account manager is used before any prompt. A certificate problem becomes
 * a yes/no revoke question, mapped to REVOKE or CANCEL. Adding a device is approved without asking
 * only for free-provisioning teams.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.device.ios.profile.devportal.api.AccountResolver;
import com.torlelin.device.ios.profile.devportal.api.CertError;
import com.torlelin.device.ios.profile.devportal.api.ResolveAction;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountCertificate;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;
import com.torlelin.utils.Reporter;

import org.apache.log4j.Logger;

import utils.Pair;

public class DevPortalUserPrompt implements AccountResolver {
	private static final Logger log = Logger.getLogger(DevPortalUserPrompt.class);	

	@Override
	public String resolvePassword(AppleAccount account, String message) {
		// A saved password wins; the user is prompted only when the account manager returns null,
		// and whatever the prompt returns is passed back unchanged.
		String password = ProvisioningProfiles.getInstance().getAccountManager().getPassword(account);
		if (password == null) {
			password = 
					Reporter.formatReport(message, "iOS Developer Account - Login Required", true);
			log.info("Got password from user");
		}
		return password;
	}

	@Override
	public Pair<ResolveAction, Object> resolveAccount(AppleAccount account, AccountCertificate certificate, CertError error, String message) {
		String title = "iOS Developer Account";
		// The question is appended directly to the caller's message with no separator, so a
		// message ending in ". " reads as two sentences; the certificate appears through its
		// toString.
		message += "do you want to revoke the certificate (" + certificate + ")? \n"
				 + "Note: applications that are signed with this certificate might not run anymore if you choose to revoke.";
		boolean result =
				Reporter.isReported(message, title);
		String str = "Got respond from the user - chosen " + ((result) ? "to" : "not to") + " revoke the cert " + certificate;
		log.debug(str); 
		// The Object half of the pair is null in both outcomes; only the action carries meaning.
		return result ? new Pair<ResolveAction, Object>(ResolveAction.REVOKE, null) : new Pair<ResolveAction, Object>(ResolveAction.CANCEL, null);
	}

	@Override
	public boolean canAddAccount(AppleAccount account, DeviceEntry device) {
		// free stays false when the account has no team, so an account without a team always goes
		// through the prompt.
		boolean free = false;
		if (account.getTeam() != null){
			free = account.getTeam().isFreeProvisioningProgram();
			log.debug("addDeviceRequest for device:" + device + "the account " + account + " is Free Provisioning Program will add it automaticly");
		}
		boolean result = true;
		// For a free-provisioning team, result stays true and no dialog appears; otherwise the
		// user's yes or no decides.
		if (!free) {
			String message = "For signing Apps for device:" + device + " need to add it to iOS Developer Account.\n" + "Do you want to add to account: " + account + "?";
			String title = "iOS Developer Account - Add Device Request";
			result =
					Reporter.isReported(message, title);
			
			String str = "addDeviceRequest for device:" + device + "for the account " + account + "  got respond from the user" + ((result) ? "  " : " not ") + "add the device";
			log.debug(str);
		}
		return result;
	}
}
