/*
 * Finds the highest .NET Framework version from the names of version directories under
 * WINDIR\Microsoft.Net\Framework. It returns -1 when that directory is missing or holds no
 * matching name.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DotNetVersionDetector
{

    /**
     * Get highest installed .net version.
     *
     * @return the highest version found, or -1 if none is found
     */
    public static float getDotNetVersion()
    {
        float ret = -1f;
        File dotNetFrameworkDir = new File(System.getenv("WINDIR") + "\\Microsoft.Net\\Framework");
        if (!dotNetFrameworkDir.exists())
        {
            return ret;
        }
        File[] versions = dotNetFrameworkDir.listFiles(new DotNetVersionDirFilter());
        // Only major.minor is parsed: directories v3.5 and v4.0.30319 give 3.5 and 4.0, so 4.0 is
        // returned.
        Pattern versionPattern = Pattern.compile("v(\\d+\\.\\d+)");
        for (File version : versions)
        {
            Matcher matcher = versionPattern.matcher(version.getName());
            if (matcher.find())
            {
                float vn = Float.parseFloat(matcher.group(1));
                if (vn > ret)
                {
                    ret = vn;
                }
            }
        }
        return ret;
    }

}
