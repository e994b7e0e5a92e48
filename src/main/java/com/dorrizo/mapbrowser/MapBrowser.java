package com.dorrizo.mapbrowser;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapBrowser implements ModInitializer {
	public static final String MOD_ID = "mapbrowser";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Global initializer for both client & server. Client-specific init is in
		// MapBrowserClient.
		LOGGER.info("Hello Fabric world!");
	}
}
