/*
 * Client-only Fabric entry point that writes one startup line to a shared logger when the client
 * initializes.
 */
package com.dorrizo.mapbrowser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class MapBrowserClient implements ClientModInitializer {
	/**
	 * Public and static, so any class can log under this name.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("MapBrowser");

	@Override
	public void onInitializeClient() {
		LOGGER.info("Map Browser mod initialized!");
	}
}
