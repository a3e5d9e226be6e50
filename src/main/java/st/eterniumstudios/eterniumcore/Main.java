/*
 * Plugin entry point whose enable step hands itself to YAMLUpdater and runs updateYAMLs.
 */
package st.eterniumstudios.eterniumcore;

import org.bukkit.plugin.java.JavaPlugin;

import st.eterniumstudios.eterniumcore.utils.YAMLUpdater;

public class Main extends JavaPlugin {

    @Override
    public void onEnable() {
        new YAMLUpdater(this).updateYAMLs();
    }
}
