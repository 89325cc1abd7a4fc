package com.torlelin.imagestudio;

import java.util.ArrayList;
import java.util.List;

/**
 * This machine as a licence's node lock sees it: its network adapters, user, domain and the
 * serial of volume C:.
 */
public class MachineInfo {
  private final List<NetworkInfo> networks = new ArrayList<>();
  private String user;
  private String domain;
  private String volumeSerial;

  public List<NetworkInfo> getNetworks() {
    // This is the live list, and callers fill it by adding adapters.
    return networks;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomain() {
    return domain;
  }

  public void setVolumeSerial(String volumeSerial) {
    this.volumeSerial = volumeSerial;
  }

  /**
   * True when the node key equals the key of one of this machine's adapters.
   */
  public boolean matchesNode(String node) {
    for (NetworkInfo network : networks) {
      String key = network.buildKey(volumeSerial);
      // The node is trimmed and compared ignoring case. Adapters without a MAC give no key, and no
      // adapters means no match.
      if (key != null && key.equalsIgnoreCase(node.trim())) {
        return true;
      }
    }
    return false;
  }
}
