/*
 * Same preset dispatch, but video layers go to ResourceVideoSourceStrategy instead.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

public class ResourcePresetSourceStrategy extends PresetSourceStrategy
{
	public ResourcePresetSourceStrategy() {
		super();
		videoSourceStrategy = new ResourceVideoSourceStrategy();
	}
}
