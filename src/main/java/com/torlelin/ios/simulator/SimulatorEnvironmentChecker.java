/*
 * Checks that the host can run iOS simulators and builds the list of usable ones from simctl
 * output. checkEnvironment runs its checks in order: macOS, then the Xcode version from
 * xcodebuild, then a non-empty simulator list. It returns the first failure message or a success
 * pair. getSimulators parses one simctl JSON dump into devices, runtimes and device types and
 * keeps available iOS devices whose runtime meets the minimum. It then fills in model,
 * architecture and screen data from plist files under the simulator home and developer
 * directories. Boot and shutdown shell out and report true without checking the output.
 */
package com.torlelin.ios.simulator;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.Architecture;
import com.torlelin.ios.simulator.json.ParsedSimInfo;
import com.torlelin.ios.simulator.json.ParsedSimRuntime;
import com.torlelin.ios.simulator.json.ParsedSimType;
import com.torlelin.ios.simulator.json.SimJsonParser;
import com.torlelin.utils.CompiledRegex;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.ShellCommands;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

class SimulatorEnvironmentChecker implements SimulatorManager {
    private static final Logger log = Logger.getLogger(SimulatorEnvironmentChecker.class);

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Minimum Xcode version; the comparison in checkEnvironment and its error messages both read
     * it from here.
     */
    public String getMinXcodeVersion() {
        return "8.0";
    }

    @Override
    public String getMinRuntimeVersion() {
        // Minimum runtime version; getSimulators drops devices whose runtime is older than this.
        return "10.0";
    }

    @Override
    public Pair<Boolean, String> checkEnvironment() {
        if (Platform2.isNotOsx()) {
            return Pair.of(false, "iOS Simulators are only supported in macOS.");
        }

        final String xcodeVersion;
        try {
             // Only the line starting with Xcode is kept, and a failure to run the command returns
             // a message instead of throwing.
             xcodeVersion = ShellCommands.run("xcodebuild -version | grep \"^Xcode\"");
        } catch (IOException e) {
            return Pair.of(false, "Cannot check Xcode version. Please verify you have Xcode " + getMinXcodeVersion() + " or later installed.");
        }

        // Group 1 is the full version and groups 2 and 3 are the major and minor parts; for 'Xcode
        // 9.4.1' they are 9.4.1, 9 and 4.
        final Matcher xcodeMatcher = CompiledRegex.of("^Xcode (([0-9]+)\\.([0-9]+).*)$").getPattern().matcher(xcodeVersion);
        if (!xcodeMatcher.find()) {
            return Pair.of(false, "Cannot verify Xcode version larger then " + getMinXcodeVersion() + ". Got: '" + xcodeVersion + "'");
        }

        final int[] minVersion = VersionUtils.parseVersion(getMinXcodeVersion());
        // A lower major fails, and an equal major fails only on a lower minor; when the minimum
        // parses to 8 and 0, versions 9.4 and 8.0 pass and 7.3 fails.
        if (Integer.parseInt(xcodeMatcher.group(2)) < minVersion[0] ||
            (Integer.parseInt(xcodeMatcher.group(2)) == minVersion[0] &&
             Integer.parseInt(xcodeMatcher.group(3)) < minVersion[1])) {
            return Pair.of(false, "Xcode version must be at least " + getMinXcodeVersion() + ". You have " + xcodeMatcher.group(1) + ".\nPlease install newer version or use xcode-select.");
        }

        try {
            // Any exception while listing, not just an empty list, is turned into a failure pair.
            if (getSimulators().isEmpty()) {
               return Pair.of(false, "Simulator list is empty. Do you have installed simulators?");
            }
        } catch (Exception e) {
            return Pair.of(false, "Could not get simulator list for some reason.");
        }

        return Pair.of(true, "Everything looks fine. Your Xcode version is " + xcodeMatcher.group(1));
    }
    
    @Override
    public List<Simulator> getSimulators() {
        // stderr is discarded so only JSON reaches the parser, and the same text is parsed once
        // for each object kind.
        final String json = ShellCommands.runCommand("xcrun simctl list -j 2>/dev/null");
        
        final List<ParsedSimInfo> siminfos = SimJsonParser.parseObjects(json, ParsedSimInfo.class);
        final List<ParsedSimRuntime> simruntimes = SimJsonParser.parseObjects(json, ParsedSimRuntime.class);
        final List<ParsedSimType> simdevicetypes = SimJsonParser.parseObjects(json, ParsedSimType.class);
        
        // devices are grouped under the runtime name, so runtimes are looked up by name
        final ImmutableMap<String, ParsedSimRuntime> runtimeMapping = Maps.uniqueIndex(simruntimes, input -> input.getName());
        // Device types are keyed by identifier, the value that device.plist stores as deviceType;
        // Guava's uniqueIndex throws if two entries share a key.
        final ImmutableMap<String, ParsedSimType> deviceTypeMapping = Maps.uniqueIndex(simdevicetypes, input -> input.getIdentifier()); 
        
        final List<Simulator> result =
            siminfos.stream()
                    .filter(input -> input.availability.equals("(available)"))
                    .filter(input -> {
                            // Each device carries the runtime group key set by the parser, so this
                            // finds its runtime entry.
                            final ParsedSimRuntime match = runtimeMapping.get(input.runtimeIdentifier);
                            // A device is kept only if its runtime exists, is an iOS one, has a
                            // version and meets the minimum. The assignment in the middle copies
                            // that version into the device as a side effect, so it is set only for
                            // devices that reach that check.
                            if (match == null || !match.getName().startsWith("iOS") || 
                                Strings.isNullOrEmpty(input.runtimeVersion = match.version) || 
                                !VersionUtils.isAtLeast(match.version, getMinRuntimeVersion())) {
                                return false;
                            }
                            
                            return true;
                          })
                    .map(input -> new Simulator(input, runtimeMapping.get(input.runtimeIdentifier)))
                    .collect(Collectors.toList());
        
        // Extra properties are best-effort: a missing plist, unknown type or absent key is logged,
        // and the simulator is still returned without them.
        result.forEach(sim -> {
            final File launchd = new File(IosSimulatorControl.HOME_DIR, sim.getSerialNumber() + "/data/var/run/launchd_bootstrap.plist");
            final File deviceInfo = new File(IosSimulatorControl.HOME_DIR, sim.getSerialNumber() + "/device.plist");
            
            try {
                // device.plist names the device type identifier, which maps to the type whose name
                // locates its profile.plist in the developer directory.
                final ParsedSimType type = deviceTypeMapping.get(String.valueOf(((NSDictionary)PropertyListParser.parse(deviceInfo)).objectForKey("deviceType")));
                
                final NSDictionary profileProperty = (NSDictionary)PropertyListParser.parse(
                        new File(IosSimulatorControl.getDeveloperDir() + "/Platforms/iPhoneSimulator.platform/Developer/Library/CoreSimulator/Profiles/DeviceTypes/" + type.name + ".simdevicetype" +
                        "/Contents/Resources/profile.plist"));
                
                sim.modelIdentifier = String.valueOf(profileProperty.objectForKey("modelIdentifier"));
                // Each supported architecture string is mapped to an Architecture and collected
                // into a set, so duplicates collapse.
                sim.architectures = Arrays.
                    stream(((NSArray)profileProperty.objectForKey("supportedArchs")).getArray()).
                    map(input -> String.valueOf(input)).
                    map(input -> Architecture.fromValue(input)).
                    collect(Collectors.toSet());
                
                // Arguments are passed as width, height, height DPI, width DPI and scale.
                sim.screenLayout = new ScreenBounds(
                    ((NSNumber)profileProperty.objectForKey("mainScreenWidth")).intValue(),
                    ((NSNumber)profileProperty.objectForKey("mainScreenHeight")).intValue(),
                    ((NSNumber)profileProperty.objectForKey("mainScreenHeightDPI")).intValue(),
                    ((NSNumber)profileProperty.objectForKey("mainScreenWidthDPI")).intValue(),
                    ((NSNumber)profileProperty.objectForKey("mainScreenScale")).doubleValue());
            } catch (Exception e) {
                log.warn("Could not get extra simulator properties for: " + sim, e);
            }
        });
        return result;
    }
    
    @Override
    public boolean boot(Simulator simulator, Map<String, String> env, boolean headless) {
        // Environment and headless requests are not honoured here, only logged.
        if (!env.isEmpty()) {
            log.warn("this implementation of bootSimulator does not support passing environment to simulator.");
        }

        if (headless) {
            log.warn("this implementation of bootSimulator does not support hiding simulator UI.");
        }
        
        // Booting is delegated to instruments -w with the serial, and true is returned whatever
        // the command printed.
        ShellCommands.runCommand("xcrun instruments -w " + simulator.getSerialNumber());
        return true;
    }

    @Override
    public boolean shutdown(Simulator simulator) {
        // Returns true whatever simctl prints.
        ShellCommands.runCommand("xcrun simctl shutdown " + simulator.getSerialNumber());
        return true;
    }
}
