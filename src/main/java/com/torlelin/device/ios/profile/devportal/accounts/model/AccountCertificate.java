/*
 * Wraps an ADPCertificate and exposes its machine id and machine name, plus a short label for logs
 * built from the certificate name and certificate id.
 */
package com.torlelin.device.ios.profile.devportal.accounts.model;

import xign.client.entity.certificate.ADPCertificate;

public class AccountCertificate {

	/**
	 * Set once in the constructor; every getter reads through it, so a null certificate fails on
	 * first use.
	 */
	private final ADPCertificate certificate;

	public AccountCertificate(ADPCertificate certificate) {
		this.certificate = certificate;
	}

	public String getMachineId() {
		return certificate.machineId;
	}

	public String getMachineName() {
		return certificate.machineName;
	}

	public ADPCertificate getCertificate() {
		return certificate;
	}

	@Override
	public String toString() {
		return "Name:" + certificate.name + ", CertificateId:" + certificate.certificateId;
	}
}
