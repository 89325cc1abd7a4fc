/*
 * Gathers host details into a MachineInfo: network adapters from the Java network API, and the
 * user and domain from environment variables. When Platform2 reports a non-OSX system, it also
 * adds adapters parsed from ipconfig /all output and the C: volume serial read from vol.
 * runCommand runs each shell command and returns its standard output as text. Shell command
 * failures are logged through ErrorLogger and leave those details unset, while a failure to list
 * interfaces is rethrown as a RuntimeException.
 */
package com.torlelin.imagestudio;

import com.torlelin.utils.Platform2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseHelper
{
    
    public static MachineInfo collectLicenseInfo()
    {
        
        Enumeration <NetworkInterface> ifaces;
        try
        {
            ifaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e1)
        {
            throw new RuntimeException(e1);
        }
        
        MachineInfo info = new MachineInfo();
        
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = ifaces.nextElement();
            try
            {
                // If the loopback or point-to-point check throws, the interface is not skipped and
                // is still added.
                if(iface.isLoopback() || iface.isPointToPoint())
                    continue;
            }
            catch(Exception e)
            {
            }
            NetworkInfo netInfo = new NetworkInfo();            
            netInfo.load(iface);
            info.getNetworks().add(netInfo);
        }
        
        if(Platform2.isNotOsx())
        {
            try
            {
                String comp = runCommand(new String[]{"cmd.exe", "/C", "ipconfig", "/all"});
                
                // each adapter block is parsed from its "description" line onwards
                int index = 0;
                // Each pass finds the next description at or after index and requires a dhcp after
                // it. It then moves index to that dhcp, so the next pass searches past this block.
                // The loop ends when either word is missing.
                while (index >= 0)
                {
                    int start = comp.toLowerCase().indexOf("description", index);
                    if(start < 0)
                        break;
                    
                    index = comp.toLowerCase().indexOf("dhcp", start);
                    if(index < 0)
                        break;
                    
                    // The substring runs to the end of the output, not just to the next block, so
                    // NetworkInfo.parse also receives the text of every later adapter.
                    String options = comp.substring(start);
                    
                    NetworkInfo netInfo = NetworkInfo.parse(options);
                    
                    // A null result from parse adds nothing.
                    if(netInfo != null)
                        info.getNetworks().add(netInfo);
                }
            }
            catch(IOException e)
            {
                ErrorLogger.getInstance().logError(e);
            }
        }
        try
        {
            // getenv returns null for an unset variable, so the user or domain may be null.
            info.setUser(System.getenv("USERNAME"));
            info.setDomain(System.getenv("USERDOMAIN"));
            
            if(Platform2.isNotOsx())
            {
                String com = runCommand(new String[]{"cmd.exe", "/C", "vol", "c:"});
                // Takes the first run of four non-whitespace characters, a hyphen and four more;
                // with no match the volume serial stays unset.
                Matcher m = Pattern.compile("(\\S\\S\\S\\S\\-\\S\\S\\S\\S)").matcher(com);
                if(m.find())
                {
                    info.setVolumeSerial(m.group(1));
                }
            }
        }
        catch(IOException e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        
        return info;
    }

    public static String runCommand(String[] command) throws IOException
    {
        // Only standard output is read, and the method returns once that stream ends.
        Process p = Runtime.getRuntime().exec(command);
        StringBuffer buff = new StringBuffer();
        InputStream in = p.getInputStream();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line;
            while((line = reader.readLine()) != null)
            {
                // Lines are rejoined with CRLF, whatever line break the command used.
                buff.append(line).append("\r\n");
            }
        }
        finally
        {
            in.close();
        }
        return buff.toString();
    }

    /**
     * Prints the key built for a hand-made NetworkInfo with a fixed volume serial.
     */
    public static void main(String... args)
    {
        NetworkInfo inf = new NetworkInfo();
        inf.setDescription("VMware Accelerated AMD PCNet Adapter");
        inf.setMacAddress("00-00-5E-00-53-01");
        
        System.out.println(inf.buildKey("7061-D9EF"));
    }
}
