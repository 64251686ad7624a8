/*
 * Identifiers 1 to 6 for pinpad configuration settings; each constant names a setting, not the
 * value it holds.
 */
package com.mirivo.pinpad;

public interface PinpadSetting {
	static final int SETTING_MENU_ONLY_WHEN_STARTUP      = 1;
	static final int SETTING_BATTERY_WARNING_LEVEL       = 2;
	static final int SETTING_AUTO_OFF_TIME               = 3;
	static final int SETTING_BACKLIGHT_DEFAULT_ON        = 4;
	static final int SETTING_INVERT_DISPLAY              = 5;
	static final int SETTING_APPLE_CHARGING_CURRENT      = 6;
}
