/*
 * Starts loader.exe through cmd /c with this JVM's process id, a download or run command, and the
 * version formatted by Settings.getVersion with the pattern %d%d%d.
 */
package components;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import polygon.Settings;

public class UpdateManager {
   
    public static void askLoaderForCheckAndDownloadUpdate(){
        try {
            // The process id is the part of the runtime name before the '@'.
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            String command = "cmd /c loader.exe -pid:"+pid+" -cmd:download -ver:"+Settings.getVersion("%d%d%d");
            // exec does not wait for the loader, and an IOException is ignored.
            Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
        }
    }
    
    public static void askLoaderForRunUpdate(){
        try {
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            String command = "cmd /c loader.exe -pid:"+pid+" -cmd:run -ver:"+Settings.getVersion("%d%d%d");
            Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
        }
    }
}
