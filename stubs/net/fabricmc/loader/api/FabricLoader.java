// Stand-in for the Fabric loader's API (not rebuilt here): the loader the mod asks for its game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return KnotClient.INSTANCE;
    }

    Path getGameDir();
}
