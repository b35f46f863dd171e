// Stand-in for Fabric's ModInitializer: a mod's main entrypoint, named in fabric.mod.json.
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
