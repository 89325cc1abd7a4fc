package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;
import com.torlelin.device.ios.profile.devportal.api.AccountResolver;
import com.torlelin.device.ios.profile.devportal.api.Credentials;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.certificate.CertificateProvider;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;

/**
 * The portal operations of the provisioning CLI: teams of an Apple ID, a p12 for a team, and a
 * provisioning profile.
 */
public class DeveloperPortal extends DevPortalManager {

    public DeveloperPortal(AccountResolver resolver) {
        super(resolver);
    }

    @SneakyThrows
    public List<ADPTeam> getTeams(String appleId, String password, boolean filterFreeProvisioningProgram) {
        // Only lists teams; no team is selected on this client.
        List<ADPTeam> teams = AppleDeveloperPortalClient.create(appleId, password).getProvider(TeamProvider.class).listTeams();
        if (filterFreeProvisioningProgram) {
            // With the filter, teams of the free provisioning program are dropped.
            teams = teams.stream().filter(t -> !t.isFreeProvisioningProgram()).collect(Collectors.toList());
        }
        return teams;
    }

    /**
     * Makes a key pair, has the portal sign a development certificate for it and stores both as the
     * team's p12, under the credentials' p12 password when one is given.
     */
    @SneakyThrows
    public AppleAccount createP12(Credentials credentials) {
        AppleDeveloperPortalClient client = login(credentials);
        String teamId = client.getSelectedTeam().teamId;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The new key is a 2048-bit RSA key.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The request carries only the public key, with subject CN set to the Apple ID and OU to
        // the team id, and is signed with SHA256withRSA by the new private key.
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + credentials.getAppleId() + ", OU=" + teamId), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // The local host name goes along with the request.
        ADPCertificate issued = client.getProvider(CertificateProvider.class).submitDevelopmentCSR(csr, InetAddress.getLocalHost().getHostName());
        // The portal's certificate bytes are parsed as X.509 to pair them with the private key.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(issued.certContent));
        // Without a p12 password, the account is stored by addAccount; with one, by
        // addAccountWithPassword.
        AppleAccount account = credentials.getP12Pwd() == null
                ? accountManager.addAccount(credentials.getAppleId(), teamId, certificate, keys.getPrivate())
                : accountManager.addAccountWithPassword(credentials.getAppleId(), teamId, certificate, keys.getPrivate(), credentials.getP12Pwd());
        // The team is set on the returned account so the caller sees the team the certificate is
        // for.
        account.setTeam(client.getSelectedTeam());
        return account;
    }

    public ADPProfile createProfile(Credentials credentials, List<DeviceEntry> devices) {
        // Each call uses a new ProfileCreator with the same resolver.
        return new ProfileCreator(resolver).createProfile(credentials, devices);
    }
}
