/*
 * Stand-in for Bukkit's PluginManager: the plug-ins by name and their listeners. callEvent calls
 * each @EventHandler method whose one parameter takes the event; an exception there is printed and
 * the event goes on, as on a server.
 */
package org.bukkit.plugin;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final PrintStream out;

    public PluginManager(PrintStream out) {
        this.out = out;
    }

    public void addPlugin(String name, Plugin plugin) {
        this.plugins.put(name, plugin);
    }

    public Plugin getPlugin(String name) {
        return this.plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        this.listeners.add(listener);
    }

    public void callEvent(Event event) {
        for (Listener listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        this.out.println("[Server] SEVERE: Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
