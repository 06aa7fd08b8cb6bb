package com.ralvivan;

import java.util.Set;

/**
 * What a model's power control offers its callers.
 */
public abstract class BasePowerControl
{
	public abstract Device.UartHooks getUartHooks();

	public abstract Device.PowerHooks getPowerHooks();

	/**
	 * The functions that keep devType from being obtained now; empty when none does.
	 */
	public abstract Set<Device.DeviceType> resolveConflicts(Device.DeviceType devType);
}
