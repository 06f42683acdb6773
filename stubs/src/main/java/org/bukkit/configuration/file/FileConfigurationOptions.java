/* Stand-in for Bukkit's FileConfigurationOptions: only the copyDefaults flag is read. */
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    /** Whether save also writes the defaults; nothing here turns it on. */
    public boolean copyDefaults() {
        return this.copyDefaults;
    }
}
