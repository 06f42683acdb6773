/* Stand-in for Bukkit's MaterialData: every stack has one, so getData() is never null. */
package org.bukkit.material;

public class MaterialData {
}
