/*
 * Reads a license file through the Padlock library and checks its signature against a main public
 * key plus extra keys. It turns the result into a LicenseStatus, applying node-lock and
 * license-type rules, and serves it as both LicenseInfo and LicenseProvider. init does the work in
 * order: it resolves the config-path file through importLicenseFile, falls back to a legacy copy
 * in the working directory, imports and validates the file, and then adjusts the status. Most
 * getters go through getLicenseProperty, so before a license is loaded they return null or fixed
 * defaults. reloadLicense clears state, reruns init and then tells each registered listener.
 */
package com.torlelin.licenseutil;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.imagestudio.MachineInfo;
import com.torlelin.imagestudio.LicenseHelper;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.BrandingStrings;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.Reporter;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.padlocksoftware.license.License;
import net.padlocksoftware.license.LicenseIO;
import net.padlocksoftware.license.LicenseStatus;
import net.padlocksoftware.license.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PadlockLicense implements LicenseInfo, LicenseProvider {
  private static final Logger _log = Log4jConfigurator.getLogger(PadlockLicense.class);

  /**
   * The key is picked from StudioConfig.manualMode once, when the class loads. Changing the mode
   * later does not switch keys.
   */
  private static final String publicKey = !StudioConfig.manualMode?
	"30819f300d06092a864886f70d010101050003818d0030818902818100a8da67ff74dd67e7a160be06dad23e96e2fb807fb6ce28e1885bfdbabc366505552976d76d7e1a05d336ccca4363e7cf10fae3ff1cb578f129faabddce89fb441f3ed9e22592f558eb75fb32f8c7e7c66721e84bf4fbf2211d584a4eedb8122f15fa067a5a3c9a233c9d686e0f3d7bea49c38fb2f959c2bcc22832d1b240d0410203010001"
	   :
    "30819f300d06092a864886f70d010101050003818d00308189028181008e516c5e4b308e2dad6d959dca90efaf72c81bfbd4696582bad88008143d0d8849ea7df93b938e5d6f55ad54d77710caa5d7bb00d5d246dd22cf57d077c932a4ff5805a9abd5be67f2fc71d5ea68b85c24c125c89a39e9a303dbb9f4b5916a5fa4e98b1d816c44652b3f7ac4f157d7479db98ec94f0bc80a0a60b8c7902b235d0203010001"
	;

  // Additional public keys accepted by the validator
  private static final String[] extraLicenseStrings = new String[] {
		"44884e2232b57a9c59b2d0113d57d5eae6ebc37d6dc6d9c9198f4e12b1aa68852d6224b23f8b951c76f87e0fd6147a19d61c73729fcbe1dbd748e0df39ad44821ea29baf767692c3016208356c2a725e2f30a125c6358f46082441059ae40b87392e7ce90428ee2016ac4e8ee70fb125b431ae35dd6e1d921416036b788dc4ff",		
		"6f0be2f26afaad0425d6a9de96e7c87dbc365adbd59161816a05db0bf602d5a25c7e0f43858d6f3031121f4173482a208ee73203086fc1f3e9e2bab88db8db0375cf668e98cf0fea67780edec8da24023176116db32277e078bbbef1769479c9addbc6c074542ec0df5d34ac01e148adc4b7398abdd613680fb695344e02c733",
		"65ee67d2905c95dcd95c97725fc5f442df2b96cf0295848e1eb103ca9f585cc87edbe654dde247a35427f325a5791b12d3e9f65f9dece20d90d268249f94566e49dc584f11ba76b8f7cba7645e0787ca6cc1d1173c49a11f1db22f265c8a361a8a016fabe22244dee9c7b3134004426444a978abdb23884302934ea9b843568b",
		"7eef364b325c2b67dc56816101cdc232abd3719d214f215dc60a2a65103734cd3e251185e0edf946f86117e344ced73e3dbeb51597bf439aa995ce4509ca2dd7b332b3ddf218ba3fd78370908381568e35fdf26f69cf4ddfa49c0873de5136751bd9cce2b264c95b6e1caf0e0f6a8c96f22bebc5c0c3114031c60ff86c46e6d4",
	    "71ff52cdceb78f1ccb564170ed720d993f9967b5812d4f2b4c2aa06c67241c79432c787752fdc43bf0686ef55eeb8a4e0cc78ccd29dbbc9f976d6c8938f2ce2b8a11389b95a12298c9bea1255b28099ed66049d46ceb4be9076506a001a8017311fe062df6ec7da5d399678d6494a5a90ff20b6c7699775ee0a3e1ae8411272a",
		"931f9f27342a3fb466b5759e2c04c2b88804c32f15b353868587296baa48245015e0205ebe5cacc26446f5924535642df3eea7fed807e91743432dfb3678a175526b7ae796022794e5f9315f5b511d5fcbfad74c2f0868e0635bc3ee975973b07c1ef5b44fb7027ff1d67ce9c2b45db75492070fe75719a0bd3d97a868533189",
		"76bfa8189e12dd2f1f1d0298d55566a9b553898b707ad61535f3e6590ec2cdc246664eed4ecceb31466e9008f20a78460cfa476375b1d3a9f9ff57285c7f5d75cface1ddef0ac847272332ca6986e17f5491bb1d5ef3ae4c2daf4663df92fe5b420f0af726db466eea2500b207b43b2121b03a70ac51e806127b329c5d9d18c2",
		"074e85d3cfba0449f6bc52f464dc4f17bf1a5852ddbcca8bb2a54b388642816d036b3218016ce9c0350ff5a674c96976ab4cbb552c2e5236ae875b0794baf2ddca95e041875aa83ac9c5666b59bbd78dfe252694cf234cf9d76d81865deef7c27e5994b9aeb7fcacdf7752903332f03715a7f26d8bb8b36f831a8687c3ac6ca6",
		"38dd35b20acbcf487f8481f993fd6c0be3bdf80d05e6921243e6f9c65c5775555da3d31a34a850411e10f295762eefb80e144d69e7014590e4b100a9f6f420189ec2ee736de2da19b2a676307a5d1f0e6bb41e351f95dbd26ea63b6a01f93613476a6253d37744632519a1441edae775039ff5f666a4df95ac62e0f96ac18654",
		"49123acc74b80776ab233f6e591106b02a45fdb097e05babd80f34464063201e2035e16f78bd89b85126bf7910132bf066c3f365806ba8fa433b43fadce8854134acefcbe5c8f72ae5cc807659b264e5a90064c317056bf224a2986c474be728f329e6e3b09d7b1fc5f1e1c725fb0ecfe088f694f2911c3546280566fe956318",
		"2d152b8bda5d0656bcd00906395ab627e9a18b6801bea23ec7fe16ca5c7eca5b538de92805d4342f0b87d91e1c8919bd6cf0455b456c4fe6f152b9ca1318beb86868e291cbe8a70fee82b11d2c17d5fe6981dea6b61c6d011ffbbaafb179c865181f1a5d59d99bb4cc946b5ecb7fbdaea44abf004581ba36cca99c84363d9532",
		"7ff29e07f84c124f5c9ed7d4cc8cbb1935a1d959570fa41c413cf2e669c99bc162189417fe079fae5a3d27bd55b067bb9fafd321fcb237f50b7f078d90d6a40f99990d01c43448b0256d5bcc9a8dfd0c6bc3aae7c1ea6ca195dd51799a91e7790289e14d5799ffbb23ae7689239c5450068ba306e9001736afefab9ded1651fc",
		"519b2ed6066516669a46f52b0ca40453e78cc4eecd7e6abf66f2cd1b3dd2d1658db2750f373e1b0901eef5ce026b51970646fbd6f1124978ef41258f10d40d5cc3438cf76b769f076f50de6007873e8141c8a58cecf8bd60ff98166a0b7555178227444ba87b858fa249dc00d8db9c793acb464fe93c3d65cbeba0d0fc08e4db",
		"9fa8b28dfdc1bb118e4d8083855414a765bfc9c3c4838a1d2ace09f678b539608d89e91567798a7fb2191c7e7210df1d83e24900e3450098d219e46c0cb3c59336e1ed0051e527d6823e9640f2723e785a70cac6d5f8de05939e990dcf9c37857bed749f27a8f18e4f1b2a0bba9d75edc05404c7ad717c7098092929527dddaf",
  	    "a77cdd0258c0b11823b8016b8e9cad5165dac84c2b511a6cb4b4610b3072f0d5d526aecc82ef6655e7912ee7de1cb670d15436760a4bdd3122cec12a39a9172147bb13546374e9c908bae87c46e3307c7b83ea8d5cf9d2c68b46572cdf8a4d80cce4d1434c84907afd6617ff138c8ff4f37a3ea5ad886609cf5f20b337e4f36e",
		"5432959845da53f83dc5ad22126c5f87ed54c9f4fc053eaa4357d0571d6241ef8ba1350334a4066494680d7118666ef5f10a289f6311d293dbf93f76f385f8e29095fb40c7dfd948667fcd44a497fb82d478dbd6238bb072cdbd929b94adad1f99ff61e2bfc4667f64a4b1299fb54edd8f53882d60c59d89d44853cba5270443",
		"5783f468f596d9965dfe4978db7e88ef8d7ab14c4886c9ee28a9094d82559a48b688ca4b3c8ae94c40ee9043d53bdff7a81da65f0a8807d4cb67192861705b86427a3aa301ea991ccd89f28404c00be4136f832da72472dfc46e875159f60ca3a2aa9733907b4285820059b7218289cd2e3f8f15356c05f006248cdad5948c97"};

  /**
   * Null until init imports a file. getLicenseProperty returns null while it is null.
   */
  private License license = null;
  private boolean nodeLockFailed = false;
  /**
   * Stays null if init stops before validation. getTimeRemaining then returns -1.
   */
  private Validator validator = null;
  /**
   * Starts Invalid. init replaces it with the validator's result and may then change it by the
   * expiry, node and type rules.
   */
  private LicenseStatus status = LicenseStatus.Invalid;
  private String errorMessage = "";
  /**
   * Filled by init after validation; used only to match the node and node.2 properties against
   * this machine.
   */
  private MachineInfo licenseHelper;
  /**
   * Set to true before the file is parsed, so it stays true even if import or validation then
   * throws.
   */
  private boolean licenseFileLoaded = false;

  /**
   * Compares the license under the application base dir (f) with the one under the config location
   * (f1). The install copy replaces the config copy only when all of these hold: both files load
   * as properties, both have property_licenseType "temporary", and the install copy's
   * expirationDate is numerically larger. When they hold, the config file is backed up, deleted,
   * and the install file is renamed into its place. The config path is returned in every case,
   * whether or not a file exists there.
   */
  public static File importLicenseFile() {
    File f = new File(com.torlelin.settings.ProductSettings.getApplicationBaseDir(), "license");
    f = new File(f, "license.lic");

    File f1 = new File(ProductSettings.getConfigFile(), "license");
    f1 = new File(f1, "license.lic");

    boolean useNewLicense = false;
    // Check whether the installation directory holds a temporary license that expires later
    try (FileInputStream is = new FileInputStream(f1); FileInputStream is1 = new FileInputStream(f);) {
      Properties p = new Properties();
      p.load(is);
      Properties p1 = new Properties();
      p1.load(is1);
      // For example, a config expirationDate of 100 and an install expirationDate of 200 selects
      // the install copy. A missing or non-numeric expirationDate throws NumberFormatException,
      // which is caught, so no import happens.
      if ("temporary".equals(p.get("property_licenseType")) && "temporary".equals(p1.get("property_licenseType"))
          && Long.parseLong(p.getProperty("expirationDate")) < Long.parseLong(p1.getProperty("expirationDate"))) {
        useNewLicense = true;
      } 
    } catch (Exception e) {
      _log.warn("Attempt to import new license from installation directory.", e);
    }

    // Backing up first keeps the old config license as license.back.N.lic. renameTo moves the
    // install file away, so the next call fails to open it and only logs.
    if (useNewLicense) {
      try {
        LicenseManager3.backupLicenseFile(f1);
        f1.delete();
        f.renameTo(f1);
      } catch (Exception e) {
        _log.warn("Attempt to import new license from installation directory.", e);
      }
    }

    return f1;

  }

  /**
   * Shields every property read from a license that was never loaded.
   */
  private String getLicenseProperty(String p) {
    if (license == null) {
      return null;
    }
    return license.getProperty(p);
  }

  /**
   * Any exception in the steps below is handed to ErrorLogger. The fields then keep whatever
   * values they had reached, so status and errorMessage may not describe the failure. init does
   * not clear earlier values itself; reloadLicense does that before calling it.
   */
  public void init() {
    try {
      File licenseFile = PadlockLicense.importLicenseFile();
      try {
        // In manual mode, a license file containing either of the two fixed strings is deleted.
        // The check just below then treats it as absent. A read or delete failure is only logged.
        if (StudioConfig.manualMode) {
          if (licenseFile.exists()) {
            String s = FileUtils.readFileToString(licenseFile);
            if (s.contains("466027d925455635dc39d752651c5c9a58a0e96e4aff9c817241a09896191963205687889a5d562f1876be2cd8dda93800236e18dacddf0ab8d1b8b09783bed3bb95cf26d83020b2aa9862da434180bb395097d261df80325df2c5a16fd47e2e9c46929993ff382dab97dab41c294fc9425f03493fb9522d08d4536d9c9f265d")) {
              licenseFile.delete();
            }else if (s.contains("5f3f86be777242a8971ba59b500dae867e78fc3df031e5758835d27c963dd241ce4383c5c7ff0a8e08d940b638f91f31cb0f2f55ae756be934d5a37ecc39a42212aa33c68e9173d11e56d77f4920ec1294443902ae3b43280942de5ffc29ae8af2b3756a47b7026f6bf88f4fe6ad9abeb69ed8688a888b90b4207686e0548391")){
            	 licenseFile.delete();
             }
          }
        }
      } catch (Exception e) {
        _log.warn("Failed to delete license file", e);
      }

      // When the config-path file is missing, license/license.lic under the working directory is
      // copied there with its modification time. If that file is missing too, init stops with
      // status Invalid, licenseFileLoaded false and a message naming both paths.
      if (!licenseFile.exists()) {
        licenseFile.getParentFile().mkdirs();
        File f = new File(System.getProperty("user.dir") + File.separatorChar + "license" + File.separatorChar + "license.lic");
        if (!f.exists()) {
          errorMessage = "Could not find legacy license file in " + licenseFile + " and in " + f;
          _log.info(errorMessage);
          licenseFileLoaded = false;
          status = LicenseStatus.Invalid;
          return;
        }
        com.torlelin.imagestudio.model.FileUtils.copyFile(f, licenseFile);
        licenseFile.setLastModified(f.lastModified());
      }

      licenseFileLoaded = true;
      // importLicenseFile runs again here and returns the same config path just checked. The bytes
      // are decoded as UTF-8 before the import.
      byte[] licenseBytes = FileUtils.readFileToByteArray(importLicenseFile());
      license = LicenseIO.importLicense(new String(licenseBytes, "UTF-8"));
      List<String> otherPublicKeys = new ArrayList<String>();
      // On macOS only the main public key is passed. On other systems the fixed extra keys and the
      // strings returned by LicenseRecordStore.saveLicenses(null) are accepted as well.
      if (!Platform2.isOsx()) {
        Set<String> eprops = LicenseRecordStore.getInstance().saveLicenses(null);
        otherPublicKeys = new ArrayList<String>();
        otherPublicKeys.addAll(Arrays.asList(extraLicenseStrings));
        for (String key : eprops) {
          otherPublicKeys.add(key);
        }
      } 
      // Validate the license. The last parameter passes the additional public keys.
      validator = new Validator(license, publicKey, otherPublicKeys.toArray(new String[0]));
      status = validator.validate();
      // Collected after validation because only the node checks below use it.
      licenseHelper = LicenseHelper.collectLicenseInfo();
      // An Expired result becomes Valid again only when the "advance" property equals "false" in
      // any case and the validator still reports more than zero time left. Otherwise it stays
      // Expired, with the message "License is expired".
      if (status == LicenseStatus.Expired) {
        String advance = getLicenseProperty("advance");
        if ("false".equalsIgnoreCase(advance) && getTimeRemaining() > 0) {
          status = LicenseStatus.Valid;
        } else {
          errorMessage = "License is expired";
        }
      }

      // A valid license must pass one more check. If it has a node property, this machine must
      // match node or the optional node.2, or the status drops to Invalid as a node lock failure.
      // Without node, licenseType must be "evaluation" or "temporary". For example, an unlocked
      // license of type "full" becomes Invalid with "Unknown license type: full".
      if (status == LicenseStatus.Valid) { 
        if (getLicenseProperty("node") != null) {
          String node2 = getLicenseProperty("node.2");
          boolean ok2 = false; 
          if (node2 != null) {
            ok2 = licenseHelper.matchesNode(node2);
          }
          if (licenseHelper.matchesNode(getLicenseProperty("node"))  || ok2) {
            nodeLockFailed = false;
          } else {
            status = LicenseStatus.Invalid;
            errorMessage = "Node lock failure";
            nodeLockFailed = true;
          }
        } else {
          String lictp = getLicenseProperty("licenseType");
          _log.info("License type: " + lictp);
          // A missing licenseType gives the message "Unknown license type: null".
          if (lictp == null) {
            status = LicenseStatus.Invalid;
            errorMessage = "Unknown license type: " + lictp;
          } else if (!lictp.equals("evaluation") && !lictp.equals("temporary")) {
            Log4jConfigurator.getLogger(this.getClass()).debug("Unknown license type: " + lictp);
            status = LicenseStatus.Invalid;
            errorMessage = "Unknown license type: " + lictp;
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.getInstance().logError(e);
    }
  }
  @Override
  public void close() {
  }

  @Override
  public boolean isLicenseFileLoaded() {
    return licenseFileLoaded;
  }

  /**
   * Returns the License's property map with extra entries added. Evaluation and temporary licenses
   * get the four platform flags set to "true". Every loaded license gets EXPIRATIONDATE in
   * yyyy-MM-dd form.
   */
  @Override
  public java.util.Properties getProperties() {
    if (license == null) {
      return new java.util.Properties();
    }

    java.util.Properties props = license.getLicenseProperties();
    if (isEvaluation() || isTemporary()) {
      props.put("ANDROID", "true");
      props.put("iOS", "true");
      props.put("WP8", "true");
      props.put("BLACKBERRY", "true");
    }
    props.put("EXPIRATIONDATE", getExpirationDate());
    return props;
  }

  @Override
  public boolean isEvaluation() {
    String f = getLicenseProperty("licenseType");
    return "evaluation".equals(f);
  }

  public boolean isTemporary() {
    return "temporary".equals(getLicenseProperty("licenseType"));
  }

  /**
   * Turns the remaining milliseconds into whole days, truncating, and adds them to today. For
   * example, 216,000,000 ms (2.5 days) gives 2, so the result is today plus two. With no validator
   * the -1 result truncates to 0 days, giving today's date.
   */
  private String getExpirationDate() {
    int daysLeft = (int) (getTimeRemaining() / (1000 * 60 * 60 * 24));
    Calendar c2 = Calendar.getInstance();
    c2.add(Calendar.DATE, daysLeft);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(new Date(c2.getTimeInMillis()));
  }

  /**
   * A missing version property gives 1, and so does a non-numeric one, because the parse error is
   * caught. For example, "3" gives 3 and "v3" gives 1.
   */
  @Override
  public int getVersionNumber() {
    try {
      String v = getLicenseProperty("version");
      if (v == null) {
        return 1;
      }
      return Integer.parseInt(v);
    } catch (Throwable t) {
      return 1;
    }
  }

  /**
   * Asks the validator for the time left, measured from now; -1 means there is no validator yet.
   * If the validator throws, the agent web server is stopped (any error is ignored), an error is
   * reported, and the JVM exits with status 1. Any getter that reaches this method can therefore
   * end the process.
   */
  @Override
  public long getTimeRemaining() {
    if (validator != null) {
      try {
        return validator.getTimeRemaining(Calendar.getInstance().getTime());
      } catch (Exception ex) {
        _log.error("Could not get time left.", ex);
        try {
          AgentManager.getInstance().shutDownWebServer();
        } catch (Throwable t) {
        }
        Reporter.reportError("The license file you are using is not functional."
            + "Please contact " + BrandingStrings.getString("support") + " for a new license.", "License Error");
        System.exit(1);
      }
    }
    return -1L;
  }

  /**
   * True only while status is Expired. A license revived by the "advance" rule in init reports
   * false.
   */
  @Override
  public boolean isExpired() {
    return status == LicenseStatus.Expired;

  }

  @Override
  public LicenseStatus getStatus() {
    return this.status;
  }

  /**
   * Overwrites the config-path license with the given file. importLicenseFile may first promote an
   * install-folder license. It also records in AppConfiguration that a legacy, non-floating
   * license is in use. It does not reload the license; replaceLicense adds that step.
   */
  public void replaceLicenseFile(File newLicense) {
    com.torlelin.imagestudio.model.FileUtils.copyFile(newLicense, importLicenseFile());
    AppConfiguration.getInstance().setProperty("use.floating.license", "false");
    AppConfiguration.getInstance().setProperty("license.type", "legacy");
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String getLicenseKey() {
    return null;
  }

  /**
   * Told after every reload. Iterating over a copy lets a listener register further listeners
   * without causing a ConcurrentModificationException.
   */
  private final List<ActivationRequest> listeners = new ArrayList<ActivationRequest>();
  private final java.util.concurrent.atomic.AtomicInteger operationCount = new java.util.concurrent.atomic.AtomicInteger();

  /**
   * Loads and checks the licence file. A licence that is not valid stops the start: the caller
   * shows the licence dialog when show is set, else the program exits.
   */
  @Override
  public ValidationOutcome validateLicense(boolean show) {
    // Runs a full init on each call without clearing the fields first. If that init stops early,
    // values from an earlier load can remain.
    init();
    if (status == LicenseStatus.Valid) {
      return ValidationOutcome.OK;
    }
    return show ? ValidationOutcome.SHOW_DIALOG : ValidationOutcome.EXIT;
  }

  /**
   * Clearing first means a failed init cannot leave the previous license's data in place.
   * licenseFileLoaded and licenseHelper are not reset here.
   */
  @Override
  public void reloadLicense() {
    license = null;
    validator = null;
    status = LicenseStatus.Invalid;
    errorMessage = "";
    init();
    for (ActivationRequest listener : new ArrayList<ActivationRequest>(listeners)) {
      listener.licenseChanged(this);
    }
  }

  @Override
  public void replaceLicense(File licenseFile) {
    // The file is copied before the reload, so listeners are told about the new license.
    replaceLicenseFile(licenseFile);
    reloadLicense();
  }

  @Override
  public void addListener(ActivationRequest m) {
    listeners.add(m);
  }

  /**
   * refresh and reset both perform the same full reload.
   */
  @Override
  public void refresh() {
    reloadLicense();
  }

  @Override
  public void reset() {
    reloadLicense();
  }

  /**
   * A licence file is node-locked, never floating.
   */
  @Override
  public boolean isFloatingLicense() {
    return false;
  }

  @Override
  public void setUseFloating(boolean useFloating) {
  }

  @Override
  public String getLicenseServer() {
    return null;
  }

  /**
   * True whenever a node property exists, even when it did not match this machine.
   */
  @Override
  public boolean isNodeLocked() {
    return getLicenseProperty("node") != null;
  }

  @Override
  public boolean isConcurrent() {
    return false;
  }

  @Override
  public boolean isOffline() {
    return true;
  }

  @Override
  public String getLicenseType() {
    return getLicenseProperty("licenseType");
  }

  /**
   * Reads Implementation-Version from the package's manifest. When none is present, for example
   * when running from plain classes, it returns "1.0".
   */
  @Override
  public String getVersion() {
    String version = PadlockLicense.class.getPackage().getImplementationVersion();
    return version != null ? version : "1.0";
  }

  @Override
  public String getProductVersion() {
    return getVersion();
  }

  @Override
  public LicenseProductType getValidator() {
    return LicenseProductType.SEETEST;
  }

  /**
   * The license's node value, not an id read from this machine. Null for an unlocked license.
   */
  @Override
  public String getHostId() {
    return getLicenseProperty("node");
  }

  @Override
  public String getUser() {
    return getLicenseProperty("user");
  }

  /**
   * The "features" property of a valid licence, split at commas.
   */
  @Override
  public String[] getFeatures() {
    // Returns an empty array, never null, when the license is not valid or the property is blank.
    // Entries are not trimmed, so "A, B" yields "A" and " B".
    String features = getLicenseProperty("features");
    if (status != LicenseStatus.Valid || features == null || features.trim().isEmpty()) {
      return new String[0];
    }
    return features.split(",");
  }

  @Override
  public long getMaxUsers() {
    return 1;
  }

  /**
   * init lets an unlocked license stay Valid only as evaluation or temporary. So after a completed
   * init, only a node-locked license can count as full.
   */
  @Override
  public boolean isFullLicense() {
    return status == LicenseStatus.Valid && !isEvaluation() && !isTemporary();
  }

  /**
   * Any status other than Valid restricts, Expired included. isFeatureLocked and
   * isObjectSpyBlocked return this same value.
   */
  @Override
  public boolean isRestricted() {
    return status != LicenseStatus.Valid;
  }

  @Override
  public boolean isFeatureLocked() {
    return isRestricted();
  }

  @Override
  public boolean isObjectSpyBlocked() {
    return isRestricted();
  }

  @Override
  public boolean isOcrLicensed() {
    return status == LicenseStatus.Valid;
  }

  /**
   * A node-locked licence holds no seat to give back.
   */
  @Override
  public void releaseSeat() {
  }

  /**
   * incrementAndGet is atomic, so concurrent callers each get a distinct number, starting at 1.
   */
  @Override
  public int getOperationCount() {
    return operationCount.incrementAndGet();
  }
}
