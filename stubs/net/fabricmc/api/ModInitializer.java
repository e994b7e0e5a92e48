// Stand-in for the Fabric loader's API (not rebuilt here): the "main" entrypoint type.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
