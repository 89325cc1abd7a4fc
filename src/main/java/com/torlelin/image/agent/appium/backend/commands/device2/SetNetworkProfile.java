/*
 * Applies a named network virtualization profile for a duration. runCommand reads profileName and
 * ms, and applyProfileWithDuration validates both, resolves the name against the profiles the API
 * lists, then applies the match. After a successful apply the platform is marked initialized,
 * which QuitSessionBase checks before clearing network conditions at teardown.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.Optional;

public class SetNetworkProfile extends BaseCommand {
    public void validateProfile(String profile) {
        if (profile == null || profile.trim().isEmpty()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profile));
        }
    }

    private void validateDuration(int duration) {
        // Zero passes this check; only negative values throw.
        if (duration < 0) {
            throw new RuntimeException("Invalid duration. Duration must be greater than zero");
        }
    }

    public String resolveProfile(String profile) {
        // Matching is case-insensitive on the trimmed name and returns the API's own spelling,
        // e.g. ' lte ' matches 'LTE' and 'LTE' is applied.
        String[] profiles = (String[]) api.getNVProfiles().get("textArray");
        String cleanTargetStr = profile.trim();
        Optional<String> result = Arrays.stream(profiles)
                .filter(p -> p.equalsIgnoreCase(cleanTargetStr))
                .findFirst();
        if (!result.isPresent()) {
            throw new RuntimeException(String.format("Failed to set network virtualization profile = %s. Profile does not exist", profile));
        }

        return result.get();
    }

    private void applyConditions(String profile, int duration) {
        try {
            api.setNetworkConditions(profile, duration);
            platform.markInitialized();
        } catch (Exception e) {
            // Rethrows with only the message, so the original exception type and cause are
            // dropped.
            throw new RuntimeException(e.getMessage());
        }
    }

    public void applyProfileWithDuration(String profileName, int duration) {
        validateProfile(profileName);
        validateDuration(duration);
        String profile = resolveProfile(profileName);
        applyConditions(profile, duration);
    }

    @Override
    protected void runCommand() {
        applyProfileWithDuration(getStringParam("profileName"), getInt("ms"));
    }
}
