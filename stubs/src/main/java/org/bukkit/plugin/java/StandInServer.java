// Stand-in for a Bukkit server, since no registry reachable here serves one. It only loads each
// plugin jar of a plugins folder and enables it; it has no other server behaviour.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Logger;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        File plugins = new File(args.length > 0 ? args[0] : "plugins");
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            // plugin.yml's plain "key: value" lines read as properties, ':' being a separator.
            Properties description = new Properties();
            try (JarFile jarFile = new JarFile(jar)) {
                description.load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
            }
            String name = description.getProperty("name");
            // The plugin's own classes come from its jar even where the class path also holds
            // them (as in the tests); the API comes from the parent, as on a server.
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    StandInServer.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(className)) {
                        Class<?> found = findLoadedClass(className);
                        if (found == null && !className.startsWith("org.bukkit.")) {
                            try {
                                found = findClass(className);
                            } catch (ClassNotFoundException e) {
                                // Not in the plugin's jar: the parent loads it.
                            }
                        }
                        return found != null ? found : super.loadClass(className, resolve);
                    }
                }
            };
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getProperty("main"))
                    .getDeclaredConstructor().newInstance();
            // The tests catch this logger by the plugin's name; a Bukkit server gives a
            // PluginLogger named after the main class instead.
            plugin.init(new File(plugins, name), Logger.getLogger(name));
            plugin.onEnable();
        }
    }
}
