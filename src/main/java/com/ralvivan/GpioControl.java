package com.ralvivan;

/**
 * Control of the device's GPIO pins.
 */
public final class GpioControl
{
	private GpioControl()
	{
	}

	public interface PinControl
	{
		/**
		 * What a function does with a pin when it powers on: drive it high, drive it low, or
		 * leave it as it is.
		 */
		enum PinMode
		{
			HIGH, LOW, IGNORE
		}

		String getPath();

		void setState(boolean enabled);

		Boolean readState();
	}
}
