package com.ralvivan;

import android.os.Build;

import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * The handheld this runs on: its model, and the power control that drives its peripherals.
 */
public final class Device
{
	private static final Device INSTANCE = new Device();

	public static Device instance()
	{
		return INSTANCE;
	}

	private BasePowerControl powerControl;

	private Device()
	{
	}

	/**
	 * The model read from Build.MODEL. A model that is not one of the known handhelds is Unknown.
	 */
	public DeviceType getDeviceType()
	{
		switch (Build.MODEL)
		{
			case "ST317":
				return DeviceType.ST317;
			case "ST306B":
				return DeviceType.ST306B;
			case "ST907":
				return DeviceType.ST907;
			case "ST307":
				return DeviceType.ST307;
			case "ST908":
				return DeviceType.ST908;
			case "ST327":
				return DeviceType.ST327;
			case "ST917":
				return DeviceType.ST917;
			default:
				return DeviceType.Unknown;
		}
	}

	/**
	 * The power control is created on the first call and the same one is handed on afterwards.
	 */
	public synchronized BasePowerControl getPowerControl()
	{
		if (powerControl == null)
		{
			powerControl = new PowerControl();
		}
		return powerControl;
	}

	/**
	 * Device models first, then the peripheral functions that the power control switches.
	 */
	public enum DeviceType
	{
		ST317, ST306B, ST907, ST307, ST908, ST327, ST917, Unknown,

		Barcode, FingerPrint, Printer, Uhf, Lf, FarIr
	}

	public interface UartHooks
	{
		String getPath();

		void enterScanMode();

		void exitScanMode();

		void stopUart1();

		void startUart1();

		/**
		 * Empty when the function is now held; otherwise the functions that block it.
		 */
		Set<DeviceType> obtain();

		boolean isLocked();

		void release();

		int getBaudRate();
	}

	public interface PowerHooks
	{
		PowerLockHooks getPowerLock();

		LfHooks getLf();

		SerialHooks getSerial();

		ToggleHooks getToggle();

		interface PowerLockHooks
		{
			String getPath();

			void powerOn();

			void powerOff();

			Set<DeviceType> obtain();

			void release();

			boolean isLocked();
		}

		interface LfHooks
		{
			String getPath();

			void startListening(LfListener lfListener);

			void stopListening();

			Set<DeviceType> obtain();

			void release();

			boolean isLocked();

			interface LfListener
			{
			}
		}

		interface SerialHooks
		{
			SerialPort.Attribution getAttribution();

			void powerOn();

			void powerOff();

			Set<DeviceType> obtain();

			void release();

			boolean isLocked();
		}

		interface ToggleHooks
		{
			void powerOn();

			void powerOff();

			SerialPort.Attribution getAttribution();
		}
	}
}
