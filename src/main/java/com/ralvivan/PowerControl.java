/*
 * Drives the power and UART-select pins of attached peripherals by writing "1" or "0" into sysfs
 * files through a shell echo. Each hardware function holds its own statement lock, and that lock
 * must be obtained before powerOn or powerOff will run. The hook objects handed to callers
 * delegate to those functions or write single pins directly. All functions share one lock,
 * powerFlagLock. A persisted UHF build mode, stored at byte offset 512 of a property partition,
 * decides which of two UHF pin layouts a Uhf device maps to.
 */
package com.ralvivan;

import android.text.TextUtils;
import android.util.Log;

import com.ralvivan.Device.DeviceType;
import com.ralvivan.GpioControl.PinControl;
import com.ralvivan.GpioControl.PinControl.PinMode;
import com.ralvivan.support.util.ByteUtils;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialOptions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.ShellCommand;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PowerControl extends BasePowerControl {
	private static final String LOG_TAG = "SystemCtlMsm8916St908";
	/**
	 * Shared by every PowerFunction and by serial powerOff; held around each statement-lock read
	 * or change and each pin-sequence write, so these steps do not interleave across functions.
	 */
	private static final FlagLock powerFlagLock = FlagLock.create("FunctionPowerStatementFlag");

	PowerControl() {
	}

	/**
	 * UART hooks for the barcode function on ttyHSL1; the lock methods delegate to
	 * PowerFunction.Barcode.
	 */
	private Device.UartHooks uartHooks = new Device.UartHooks() {

		@Override
		public String getPath() {
			return TtyPort.ttyHSL1.getPath();
		}

		// Both UART-select pins are driven low before xt_scan_en goes high, so the select lines
		// are settled before scanning is enabled.
		@Override
		public void enterScanMode() {
			PowerPinId.xt_uart_a.setState(false);
			PowerPinId.xt_uart_b.setState(false);
			PowerPinId.xt_scan_en.setState(true);

		}

		@Override
		public void exitScanMode() {
			PowerPinId.xt_scan_en.setState(false);

		}

		@Override
		public void stopUart1() {
			PowerPinId.xt_uart1_start.setState(false);

		}

		@Override
		public void startUart1() {
			PowerPinId.xt_uart1_start.setState(true);

		}

		// Returns an empty set when the lock was taken or was already held here; a non-empty set
		// names the device types that blocked it.
		@Override
		public Set<DeviceType> obtain() {
			return PowerFunction.Barcode.obtain();
		}

		@Override
		public boolean isLocked() {
			return PowerFunction.Barcode.isLocked();
		}

		@Override
		public void release() {
			// Release is skipped when this process does not hold the lock.
			if (PowerFunction.Barcode.isLocked()) {
				PowerFunction.Barcode.release();
			}

		}

		@Override
		public int getBaudRate() {
			// Fixed rate for the barcode link, independent of the serial attribution below.
			return 9600;
		}
	};

	@Override
	public Device.UartHooks getUartHooks() {
		return uartHooks;
	}

	private final Device.PowerHooks powerHooks = new Device.PowerHooks() {
		// Each call resolves the Uhf function again from the stored build mode, so obtain, power
		// and release calls act on the same function only while that mode does not change between
		// them.
		private final Device.PowerHooks.PowerLockHooks powerLockHooks = new Device.PowerHooks.PowerLockHooks() {
			@Override
			public String getPath() {
				return TtyPort.ttyHSL1.getPath();
			}

			@Override
			public synchronized void powerOn() {
				PowerFunction.fromDevice(DeviceType.Uhf).powerOn();
			}

			@Override
			public synchronized void powerOff() {
				PowerFunction.fromDevice(DeviceType.Uhf).powerOff();

			}

			@Override
			public synchronized Set<DeviceType> obtain() {
				return PowerFunction.fromDevice(DeviceType.Uhf).obtain();
			}

			@Override
			public synchronized void release() {
				PowerFunction myPower = PowerFunction.fromDevice(DeviceType.Uhf);
				if (myPower.isLocked())
					myPower.release();
			}

			@Override
			public synchronized boolean isLocked() {
				return PowerFunction.fromDevice(DeviceType.Uhf).isLocked();
			}
		};

		@Override
		public Device.PowerHooks.PowerLockHooks getPowerLock() {
			return powerLockHooks;
		}

		private final Device.PowerHooks.LfHooks lfHooks = new Device.PowerHooks.LfHooks() {

			private Device.PowerHooks.LfHooks.LfListener listener;

			@Override
			public String getPath() {
				return TtyPort.ttyHSL1.getPath();
			}

			// Only drives xt_lf_en high; the given listener is not kept or called.
			@Override
			public synchronized void startListening(LfListener lfListener) {
				PowerPinId.xt_lf_en.setState(true);
			}

			@Override
			public synchronized void stopListening() {
				PowerPinId.xt_lf_en.setState(false);
			}

			@Override
			public synchronized Set<DeviceType> obtain() {
				return PowerFunction.Lf.obtain();
			}

			@Override
			public synchronized void release() {
				if (PowerFunction.Lf.isLocked())
					PowerFunction.Lf.release();
			}

			@Override
			public synchronized boolean isLocked() {
				return PowerFunction.Lf.isLocked();
			}
		};

		@Override
		public Device.PowerHooks.LfHooks getLf() {
			return lfHooks;
		}

		// Locking goes through the FarIr function, while power is switched on the xt_lf_en pin.
		private final Device.PowerHooks.SerialHooks serialHooks = new Device.PowerHooks.SerialHooks() {
			@Override
			public SerialPort.Attribution getAttribution() {
				// Port ttyHSL1 at 1200 baud, 8 data bits and 1 stop bit, with the flags value and
				// the parity option passed through as given.
				return SerialPort.Attribution.newInstanceOf(TtyPort.ttyHSL1.getPath(), 1200, 0b0110000010, SerialOptions.Format.CharSize.CSize8, SerialOptions.Format.Parity.Event, SerialOptions.Format.StopBits.StopBits1);
			}

			@Override
			public synchronized void powerOn() {
				PowerPinId.xt_lf_en.setState(true);
			}

			@Override
			public synchronized void powerOff() {
				// Unlike powerOn, the pin write is wrapped in the shared lock, and the finally
				// block releases it even if the write throws.
				powerFlagLock.lock();
				try {
					PowerPinId.xt_lf_en.setState(false);
				} finally {
					powerFlagLock.release();
				}

			}

			@Override
			public synchronized Set<DeviceType> obtain() {
				return PowerFunction.FarIr.obtain();
			}

			@Override
			public synchronized void release() {
				if (PowerFunction.FarIr.isLocked())
					PowerFunction.FarIr.release();
			}

			@Override
			public synchronized boolean isLocked() {
				return PowerFunction.FarIr.isLocked();

			}
		};

		@Override
		public Device.PowerHooks.SerialHooks getSerial() {
			return serialHooks;
		}

		// Toggles xt_lf_en directly with no function lock; getAttribution returns null, so it
		// provides no serial settings.
		private final Device.PowerHooks.ToggleHooks toggleHooks = new Device.PowerHooks.ToggleHooks() {
			@Override
			public synchronized void powerOn() {
				PowerPinId.xt_lf_en.setState(true);
			}

			@Override
			public synchronized void powerOff() {
				PowerPinId.xt_lf_en.setState(false);
			}

			@Override
			public SerialPort.Attribution getAttribution() {
				return null;
			}
		};

		@Override
		public Device.PowerHooks.ToggleHooks getToggle() {
			return toggleHooks;
		}
	};

	@Override
	public Device.PowerHooks getPowerHooks() {
		return powerHooks;
	}

	/**
	 * Maps each conflicting PowerFunction to its DeviceType; an empty set means the device's
	 * function can be obtained, or is already held.
	 */
	@Override
	public Set<Device.DeviceType> resolveConflicts(Device.DeviceType devType) {
		HashSet<Device.DeviceType> r = new HashSet<Device.DeviceType>();
		for (PowerFunction p : PowerFunction.powersFor(devType)) {
			r.add(p.device);
		}
		return Collections.unmodifiableSet(r);
	}

	/**
	 * Serial device nodes; every hook in this class uses ttyHSL1.
	 */
	private enum TtyPort {
		ttyHSL1("/dev/ttyHSL1");
		private final String path;

		public final String getPath() {
			return path;
		}

		TtyPort(String path) {
			this.path = path;
		}
	}

	/**
	 * Persists small integer settings in the property partition from CONFIG_OFFSET on: 16 marker
	 * bytes, a 4-byte version that must be 1, then 4-byte slots of key, config high byte, config
	 * low byte and checksum, the slot for a key being chosen by key times 4.
	 */
	public static class UhfConfigStore {
		private static final int CONFIG_OFFSET = 512;

		private enum ConfigKey {
			uhfConfiguration;
			public enum UhfBuildMode {
				Normal_BuildOut, Configuartion1_BuildIn;
			}
		}

		/**
		 * A missing cache, a missing key or a stored 0 give Normal_BuildOut, and 1 gives
		 * Configuartion1_BuildIn.
		 */
		public static ConfigKey.UhfBuildMode getBuildMode() {
			if (cachedConfig == null)
				return ConfigKey.UhfBuildMode.Normal_BuildOut;

			Integer r = cachedConfig.get(ConfigKey.uhfConfiguration.ordinal());
			if (r == null)
				return ConfigKey.UhfBuildMode.Normal_BuildOut;
			if (r == 0)
				return ConfigKey.UhfBuildMode.Normal_BuildOut;
			if (r == 1)
				return ConfigKey.UhfBuildMode.Configuartion1_BuildIn;
			// Any other stored value yields null, which fromDevice treats like the built-in mode
			// and maps to UhfInner.
			return null;
		}

		/**
		 * Writes the slot and then rereads the whole table, so the next fromDevice(Uhf) call
		 * already sees the new mode.
		 */
		public static void setBuildMode(ConfigKey.UhfBuildMode buildMode) throws IOException {
			if (buildMode == null)
				throw new NullPointerException();
			if (buildMode == ConfigKey.UhfBuildMode.Normal_BuildOut) {
				writeEntry((byte) ConfigKey.uhfConfiguration.ordinal(), 0);
			} else if (buildMode == ConfigKey.UhfBuildMode.Configuartion1_BuildIn) {
				writeEntry((byte) ConfigKey.uhfConfiguration.ordinal(), 1);
			} else
				throw new IllegalArgumentException();

			reloadConfig();
		}

		/**
		 * Opens the partition read-write, writes a fresh header if the marker is absent, checks
		 * the version, then overwrites only this key's 4-byte slot.
		 */
		private static void writeEntry(byte key, int config) throws IOException {
			RandomAccessFile f = new RandomAccessFile(GpsModeFile.DEVICE_PATH, "rw");

			try {
				f.seek(CONFIG_OFFSET);
				byte[] magicWords = new byte[MAGIC_BYTES.length];
				boolean needReset = false;
				// A short read, for example end of file before 16 bytes, aborts with
				// UnsupportedOperationException instead of writing a header.
				if ((f.read(magicWords)) != magicWords.length) {
					throw new UnsupportedOperationException();
				}
				needReset = !Arrays.equals(magicWords, MAGIC_BYTES);
				// Rewrites the marker and version 1 and zero-fills the rest of the region, so old
				// bytes there cannot pass as table entries.
				if (needReset) {
					f.seek(CONFIG_OFFSET);
					f.write(MAGIC_BYTES);
					f.write(ByteUtils.Codec.toBytes(1L, 4));// version 1,整数，4字节表示
					final int oldPosition = (int) f.getFilePointer();
					// After the 16-byte marker and the 4-byte version the pointer is at 532, so
					// 1024 - 532 = 492 zero bytes fill the region up to offset 1024.
					int i = CONFIG_OFFSET * 2 - oldPosition;
					byte[] unused = new byte[i];
					f.write(unused);
				}
				f.seek(CONFIG_OFFSET + MAGIC_BYTES.length);
				byte[] version = new byte[4];

				if ((f.read(version)) != version.length) {
					throw new UnsupportedOperationException();
				} else {
					int v = ByteUtils.Codec.toInt(version);
					if (v != 1)
						throw new UnsupportedOperationException();
				}

				int position = CONFIG_OFFSET + MAGIC_BYTES.length + 4/* version */;

				// For uhfConfiguration, whose ordinal is 0, the slot starts at 512 + 16 + 4 + 0 *
				// 4 = 532.
				f.seek(position + key * 4);
				// Example: key 0 and config 1 give high = 0 + 0 + (1 << 4) = 16, so the tag is ~16
				// & 0xff = 239, and the entry bytes are 0, 0, 1, 239.
				final byte tag = checksum3(key, (byte) (config >> 8), (byte) (config));
				final byte[] entry = new byte[]{key, (byte) (config >> 8), (byte) (config), tag};

				f.write(entry);
			} finally {
				f.close();
			}

		}

		private static void reloadConfig() {
			cachedConfig = readConfigMap();
		}

		/**
		 * Set only by reloadConfig; it stays null when the partition is short, unreadable or lacks
		 * the marker, and getBuildMode then reports Normal_BuildOut.
		 */
		private static Map<Integer, Integer> cachedConfig;

		/**
		 * Reads at most 1024 bytes in a single read, checks the marker and version at
		 * CONFIG_OFFSET, and decodes every slot whose checksum matches into key-to-config pairs.
		 */
		private static HashMap<Integer, Integer> readConfigMap() {
			byte[] fileContent = null;
			try {
				byte[] buff = new byte[1024];
				FileInputStream fin = new FileInputStream(GpsModeFile.DEVICE_PATH);
				int bytes;
				try {
					bytes = fin.read(buff);
				} finally {
					fin.close();
				}
				// At least 512 + 16 + 4 = 532 bytes must arrive, or no table is returned.
				if (bytes < MAGIC_BYTES.length + CONFIG_OFFSET + 4)
					return null;
				fileContent = Arrays.copyOfRange(buff, CONFIG_OFFSET, bytes);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			byte[] fileVerify = Arrays.copyOfRange(fileContent, 0, MAGIC_BYTES.length);

			if (!Arrays.equals(MAGIC_BYTES, fileVerify))
				return null;
			int version = ByteUtils.Codec.toInt(Arrays.copyOfRange(fileContent, MAGIC_BYTES.length, MAGIC_BYTES.length + 4));
			byte[] configTableBytes = Arrays.copyOfRange(fileContent, MAGIC_BYTES.length + 4, fileContent.length);

			switch (version) {
				case 1:
					break;
				default:
					// Any version other than 1 throws; during the class's static initialisation
					// that makes the class fail to initialise.
					throw new UnsupportedOperationException();
			}

			// load content of the table
			HashMap<Integer, Integer> r = new HashMap<Integer, Integer>();
			int i = 0;
			// A read of 1024 bytes leaves 1024 - 532 = 492 table bytes, which is 123 slots; a
			// final partial slot is padded with zeros by copyOfRange.
			while (i < configTableBytes.length) {
				byte[] entryBytes = Arrays.copyOfRange(configTableBytes, i, i + 4);
				i += 4;
				final byte tag = checksum3(entryBytes[0], entryBytes[1], entryBytes[2]);
				// A slot of four zero bytes is skipped, because checksum3(0, 0, 0) is 0xff, not 0.
				if (entryBytes[3] != tag)
					continue;
				final int key = unsignedByte(entryBytes[0]);
				final int config = unsignedPair(entryBytes[1], entryBytes[2]);
				// If several valid slots carry the same key, the later slot wins.
				r.put(key, config);
			}
			return r;
		}

		/**
		 * Header marker compared byte for byte by both readConfigMap and writeEntry.
		 */
		private static final byte[] MAGIC_BYTES;

		static {
			MAGIC_BYTES = new byte[16];
			MAGIC_BYTES[0] = 0x00;
			MAGIC_BYTES[1] = 0x01;
			MAGIC_BYTES[2] = 0x02;
			MAGIC_BYTES[3] = 0x03;
			MAGIC_BYTES[4] = 0x04;
			MAGIC_BYTES[5] = 0x05;
			MAGIC_BYTES[6] = 0x06;
			MAGIC_BYTES[7] = 0x07;
			MAGIC_BYTES[8] = 0x07;
			MAGIC_BYTES[9] = 0x06;
			MAGIC_BYTES[10] = 0x05;
			MAGIC_BYTES[11] = 0x04;
			MAGIC_BYTES[12] = 0x03;
			MAGIC_BYTES[13] = 0x02;
			MAGIC_BYTES[14] = 0x01;
			MAGIC_BYTES[15] = 0x00;
		}

		static {
			// This block must come after the one filling MAGIC_BYTES, because static blocks run in
			// textual order and readConfigMap reads MAGIC_BYTES.length.
			reloadConfig();
		}

		protected static int unsignedByte(byte b) {
			return b & 0xff;
		}

		/**
		 * Big-endian 16-bit value; for example, high 0x01 and low 0x02 give 256 + 2 = 258.
		 */
		protected static int unsignedPair(byte high, byte lower) {
			return ((high & 0xff) << 8) + (lower & 0xff);
		}

		/**
		 * Weights the three bytes by 1, 4 and 16, then keeps the low 8 bits of the bitwise
		 * complement, so any sum whose low byte is 0 gives 0xff.
		 */
		protected static byte checksum3(byte b1, byte b2, byte b3) {
			final int high = (b1 & 0xff) + ((b2 & 0xff) << 2) + ((b3 & 0xff) << 4);
			return (byte) (~high & 0xff);
		}

		/**
		 * Text-based gps_mode access to the same partition, at its start, while UhfConfigStore
		 * keeps its binary table from offset 512 on.
		 */
		private static final class GpsModeFile {
			private static String DEVICE_PATH = "/dev/block/platform/7824900.sdhci/by-name/property";
			private static String GPS_KEY = "gps_mode";
			private static String KEY_SEPARATOR = ":";
			private static String ENTRY_SEPARATOR = ";";
			private static int BUFFER_SIZE = 1024;

			/**
			 * For example, gpsMode 2 writes the 11 characters "gps_mode:2;"; write failures are
			 * only printed, not thrown.
			 */
			public static void writeGpsMode(int gpsMode) {
				String gpsModeStr = GPS_KEY + KEY_SEPARATOR + gpsMode + ENTRY_SEPARATOR;
				SenterLog.logDebug(LOG_TAG, "writeFile filePath:" + DEVICE_PATH + ",content:" + gpsModeStr);
				Writer fileWriter = null;
				try {
					fileWriter = new FileWriter(DEVICE_PATH);
					fileWriter.write(gpsModeStr);
					fileWriter.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			/**
			 * 读取“gps_mode”字段值
			 *
			 * @return 未配置或无法解析时，返回null
			 */
			public static Integer readGpsMode() {
				// If the file cannot be opened, the content stays "", the first entry is empty,
				// and null is returned.
				char[] gpsModeChar = new char[BUFFER_SIZE];
				String gpsModeStr = "";
				try {
					Reader reader = new FileReader(DEVICE_PATH);
					BufferedReader bufferedReader = new BufferedReader(reader);

					try {
						// A single read of up to 1024 chars; the characters that are not filled
						// stay '\0' and become part of the string built next.
						bufferedReader.read(gpsModeChar);
					} catch (IOException e) {
						e.printStackTrace();
					}
					gpsModeStr = new String(gpsModeChar);
					SenterLog.logDebug(LOG_TAG, "file content:" + gpsModeStr);
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Only the text before the first ";" is parsed; for example, "gps_mode:2;" gives
				// the entry "gps_mode:2", then "2", then 2.
				String[] entries = gpsModeStr.split(ENTRY_SEPARATOR);
				String firstEntry = entries[0];
				if (TextUtils.isEmpty(firstEntry)) {
					return null;
				}
				// The ":" check covers the whole content, while the value is taken from the first
				// entry only.
				String[] splitsArray = gpsModeStr.split(KEY_SEPARATOR);
				if (splitsArray.length < 2) {
					return null;
				}

				String gpsModeStrTemp = firstEntry.split(KEY_SEPARATOR)[1];
				Integer gps_mode = null;
				try {
					gps_mode = Integer.parseInt(gpsModeStrTemp);
					Log.e(LOG_TAG, "gps_mode:" + gps_mode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				return gps_mode;
			}
		}
	}

	/**
	 * Each constant pairs a DeviceType with a pin setting for each of eleven pins and a named
	 * statement lock; a null setting marks a function whose pins cannot be switched.
	 */
	private enum PowerFunction {

		/**
		 * Arguments run in order: scan_en, dc_in_en, uhf_en, lf_en, rfid_5v_en, io_3v3_en,
		 * print_io, rfid_io1, rfid_io2, uart_a, uart_b. Barcode therefore powers on with
		 * xt_scan_en at 1 and both UART pins at 0.
		 */
		Barcode(DeviceType.Barcode, PinMode.HIGH, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.IGNORE, PinMode.LOW, PinMode.LOW, "Barcode"), FingerPrint(DeviceType.FingerPrint, null, null, null, null, null, null, null, null, null, PinMode.HIGH, PinMode.LOW, "FingerPrint"), Printer(DeviceType.Printer, null, null, null, null, null, null, null, null, null, PinMode.HIGH, PinMode.LOW, "Printer"), UhfOuter(DeviceType.Uhf, PinMode.IGNORE, // xt_scan_en
				PinMode.IGNORE, // xt_dc_in_en
				PinMode.HIGH, // xt_uhf_en
				PinMode.IGNORE, // xt_lf_en
				PinMode.IGNORE, // xt_rfid_5v_en
				PinMode.IGNORE, // xt_io_3v3_en
				PinMode.IGNORE, // xt_print_io
				PinMode.IGNORE, // xt_rfid_io1
				PinMode.IGNORE, // xt_rfid_io2
				PinMode.LOW, PinMode.HIGH, "UhfOuter"), UhfInner(DeviceType.Uhf, null, null, null, null, null, null, null, null, null, PinMode.HIGH, PinMode.HIGH, "UhfInner"), Lf(DeviceType.Lf, PinMode.IGNORE, // xt_scan_en
				PinMode.IGNORE, // xt_dc_in_en
				PinMode.IGNORE, // xt_uhf_en
				PinMode.IGNORE, // xt_lf_en
				PinMode.IGNORE, // xt_rfid_5v_en
				PinMode.IGNORE, // xt_io_3v3_en
				PinMode.IGNORE, // xt_print_io
				PinMode.IGNORE, // xt_rfid_io1
				PinMode.IGNORE, // xt_rfid_io2
				PinMode.HIGH, PinMode.HIGH, "Lf"), FarIr(DeviceType.FarIr, null, null, null, null, null, null, null, null, null, PinMode.HIGH, PinMode.HIGH, "FarIr");

		/**
		 * Reads the statement lock under the shared lock, like isPowered below.
		 */
		public synchronized boolean isEnabled() {
			powerFlagLock.lock();
			try {
				return statementLock.isEnabled();
			} finally {
				powerFlagLock.release();
			}
		}

		public synchronized boolean isPowered() {
			powerFlagLock.lock();
			try {
				return statementLock.isPowered();
			} finally {
				powerFlagLock.release();
			}
		}

		/**
		 * Each row names an owner and the functions grouped with it; a pair marked true is not
		 * counted as conflicting.
		 */
		private enum CollisionTable {
			P1(Barcode), P2(FarIr), P3(FingerPrint), P4(Lf), P5(Printer), P6(UhfInner), P7(UhfOuter),;

			private final PowerFunction owner;
			private final PowerFunction[] conflicts;

			CollisionTable(PowerFunction owner, PowerFunction... conflicts) {
				this.owner = owner;
				this.conflicts = conflicts;
			}

			public static final Map<PowerFunction, Map<PowerFunction, Boolean>> TABLE;

			static {
				HashMap<PowerFunction, Map<PowerFunction, Boolean>> table = new HashMap<PowerFunction, Map<PowerFunction, Boolean>>();
				for (PowerFunction t : PowerFunction.values()) {
					HashMap<PowerFunction, Boolean> m = new HashMap<PowerFunction, Boolean>();
					for (PowerFunction p : PowerFunction.values()) {
						m.put(p, false);
					}
					table.put(t, m);
				}

				// No row lists any grouped functions, so every pair, including a function with
				// itself, stays false.
				for (CollisionTable t : CollisionTable.values()) {
					PowerFunction owner = t.owner;
					PowerFunction[] conflicts = t.conflicts;
					for (int i = 0; i < conflicts.length; i++) {// 与自己同组，标为true
						table.get(owner).put(conflicts[i], true);
						table.get(conflicts[i]).put(owner, true);
					}
				}

				for (PowerFunction t : PowerFunction.values()) {
					table.put(t, Collections.unmodifiableMap(table.get(t)));
				}

				TABLE = Collections.unmodifiableMap(table);
			}

			public static final synchronized Map<PowerFunction, Map<PowerFunction, Boolean>> getTable() {
				return TABLE;
			}

		}

		private final DeviceType device;
		private final FlagLock statementLock;
		private final Map<PowerPinId, PinControl.PinMode> pinMap;

		/**
		 * Uhf is the only device whose function depends on stored state; any DeviceType outside
		 * these six cases throws IllegalArgumentException.
		 */
		public static PowerFunction fromDevice(DeviceType device) {
			switch (device) {
				case Barcode:
					return Barcode;
				case FingerPrint:
					return FingerPrint;
				case Lf:
					return Lf;
				case Uhf: {
					final UhfConfigStore.ConfigKey.UhfBuildMode buildMode = UhfConfigStore.getBuildMode();
					// Only Normal_BuildOut selects UhfOuter; the built-in mode or a null mode both
					// select UhfInner.
					return buildMode == UhfConfigStore.ConfigKey.UhfBuildMode.Normal_BuildOut ? UhfOuter : UhfInner;
				}
				case FarIr:
					return FarIr;
				case Printer:
					return Printer;
				default:
					throw new IllegalArgumentException();
			}
		}

		public static synchronized Set<PowerFunction> powersFor(DeviceType device) {
			final PowerFunction p = fromDevice(device);
			return conflictingFunctions(p);
		}

		/**
		 * Lists every function whose pair is false in the table and whose statement lock reports
		 * enabled; with the current table, that means any such function.
		 */
		public static Set<PowerFunction> conflictingFunctions(PowerFunction powerFunction) {
			// Holding the lock counts as no conflict. The statement locks are read directly, since
			// obtain calls this holding powerFlagLock and no monitor may be taken after it.
			if (powerFunction.statementLock.isLocked())
				return Collections.unmodifiableSet(new HashSet<PowerFunction>());
			Set<PowerFunction> extList = new HashSet<PowerFunction>();
			try {
				powerFlagLock.lock();
				Map<PowerFunction, Boolean> behaviors = new HashMap<PowerFunction, Boolean>();
				behaviors.putAll(CollisionTable.getTable().get(powerFunction));
				// The row is copied into a HashMap before iterating, so the order of the result is
				// unspecified.
				for (PowerFunction t : behaviors.keySet()) {
					if (behaviors.get(t) == null)
						continue;
					if (behaviors.get(t) == true)
						continue;
					if (t.statementLock.isEnabled()) {
						extList.add(t);
					}
				}
			} finally {
				powerFlagLock.release();
			}
			return Collections.unmodifiableSet(extList);
		}

		/**
		 * Every pin gets an entry, even a null one, so powerOn and powerOff visit all eleven pins
		 * and detect functions that cannot be switched.
		 */
		PowerFunction(DeviceType device, PinMode scanEn, PinMode dcInEn, PinMode uhfEn, PinMode lfEn, PinMode rfid5vEn, PinMode io3v3En, PinMode printIo, PinMode rfidIo1, PinMode rfidIo2, PinMode uartA,
					  PinMode uartB, String statementLockName) {
			this.device = device;
			Map<PowerPinId, PinControl.PinMode> pinMap = new HashMap<PowerPinId, PinControl.PinMode>();
			pinMap.put(PowerPinId.xt_scan_en, scanEn);
			pinMap.put(PowerPinId.xt_dc_in_en, dcInEn);
			pinMap.put(PowerPinId.xt_uhf_en, uhfEn);
			pinMap.put(PowerPinId.xt_lf_en, lfEn);
			pinMap.put(PowerPinId.xt_rfid_5v_en, rfid5vEn);
			pinMap.put(PowerPinId.xt_io_3v3_en, io3v3En);
			pinMap.put(PowerPinId.xt_print_io, printIo);
			pinMap.put(PowerPinId.xt_rfid_io1, rfidIo1);
			pinMap.put(PowerPinId.xt_rfid_io2, rfidIo2);
			pinMap.put(PowerPinId.xt_uart_a, uartA);
			pinMap.put(PowerPinId.xt_uart_b, uartB);
			this.pinMap = Collections.unmodifiableMap(pinMap);
			// The lock name is built from the last argument, for example
			// "FunctionPowerStatementFlag.Barcode".
			this.statementLock = FlagLock.createNamed("FunctionPowerStatementFlag." + statementLockName);
		}

		/**
		 * Takes this function's statement lock only when conflictingFunctions finds nothing; on a
		 * collision the lock stays free, and the blocking device types are returned.
		 */
		public Set<DeviceType> obtain() {
			powerFlagLock.lock();
			try {
				if (statementLock.isLocked()) {
					SenterLog.logDebug(LOG_TAG, "obtain:" + this.device.name() + " is locked here");
					// already obtained , ignore;
					return new HashSet<DeviceType>();
				} else {
					// first trial to obtain, try add another lock;
					Set<PowerFunction> conflictSet = conflictingFunctions(this);
					if (conflictSet.size() > 0) {
						StringBuilder sb = new StringBuilder();
						Iterator<PowerFunction> iterator = conflictSet.iterator();
						while (iterator.hasNext()) {
							sb.append(" " + iterator.next().name());
						}
						SenterLog.logDebug(LOG_TAG, "obtain:" + this.device.name() + " failed with collision :" + sb.toString());
						Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
						for (PowerFunction p : conflictSet) {
							deviceTypes.add(p.device);
						}
						return Collections.unmodifiableSet(deviceTypes);
					} else {
						SenterLog.logVerbose(LOG_TAG, "obtain:" + this.device.name() + " is not locked here");
						// can be added here, add a lock
						this.statementLock.lock();
						SenterLog.logDebug(LOG_TAG, "obtain:" + this.device.name() + " relock success? true");
						return new HashSet<DeviceType>();
					}
				}
			} finally {
				powerFlagLock.release();
			}
		}

		public synchronized boolean isLocked() {
			powerFlagLock.lock();
			try {
				return statementLock.isLocked();
			} finally {
				powerFlagLock.release();
			}
		}

		/**
		 * Releases the statement lock without checking that it is held; the hooks check isLocked
		 * first.
		 */
		public synchronized void release() {
			powerFlagLock.lock();
			try {
				this.statementLock.release();
			} finally {
				powerFlagLock.release();
			}
		}

		/**
		 * Throws unless obtain succeeded earlier. HIGH pins are written 1, LOW pins 0, and IGNORE
		 * pins are left as they are; for example, Lf writes 1 to both xt_uart_a and xt_uart_b.
		 */
		public synchronized void powerOn() {
			powerFlagLock.lock();
			try {
				if (!this.isLocked())
					throw new IllegalStateException("Obtain the function first please");
				for (PowerPinId powerPinId : pinMap.keySet()) {
					PinControl.PinMode mode = pinMap.get(powerPinId);
					// Pins are visited in HashMap order, so pins visited before a null entry may
					// already be written when this throws.
					if (mode == null)
						throw new IllegalStateException("This function has not been implemented");
					switch (mode) {
						case HIGH:
							powerPinId.setState(true);
							break;
						case LOW:
							powerPinId.setState(false);
							break;
						case IGNORE:
							break;
						default:
							throw new IllegalArgumentException();
					}
				}
			} finally {
				powerFlagLock.release();
			}
		}

		/**
		 * Only pins that powerOn drove HIGH are written 0; for example, Barcode switches off
		 * xt_scan_en only and leaves both UART pins low.
		 */
		public synchronized void powerOff() {
			powerFlagLock.lock();
			try {
				if (!this.isLocked())
					throw new IllegalStateException("Obtain the function first please");
				for (PowerPinId powerPinId : pinMap.keySet()) {
					PinControl.PinMode mode = pinMap.get(powerPinId);
					if (mode == null)
						throw new IllegalStateException("This function has not been implemented");
					switch (mode) {
						// LOW pins are left at 0 rather than being restored to any earlier state.
						case HIGH:
							powerPinId.setState(false);
							break;
						case LOW:
							break;
						case IGNORE:
							break;
						default:
							throw new IllegalArgumentException();
					}
				}
			} finally {
				powerFlagLock.release();
			}
		}
	}

	/**
	 * Each constant is one sysfs control file, addressed by joining its base directory and its
	 * file name.
	 */
	private static enum PowerPinId implements PinControl {
		@Deprecated xt_gps_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_gps_3v3_en"), xt_dc_in_en("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"), xt_lf_en("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"), xt_rfid_5v_en(
			"/sys/devices/soc.0/xt_dev.68/", "xt_rfid_5v_en"), xt_uhf_en("/sys/devices/soc.0/xt_dev.68/", "xt_uhf_en"), xt_io_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_io_3v3_en"), xt_print_io(
			"/sys/devices/soc.0/xt_dev.68/", "xt_print_io"), xt_rfid_io1("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io1"), xt_rfid_io2("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io2"),

		xt_scan_en("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"), xt_uart1_start("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),

		xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"), xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b");

		private static final String BASE_PATH = "/sys/devices/soc.0/xt_dev.68/";
		private final String fullPath;
		private final String fileName;

		PowerPinId(String basePath, String fileName) {
			fullPath = basePath + fileName;
			this.fileName = fileName;
		}

		@Override
		public synchronized String getPath() {
			return fullPath;
		}

		/**
		 * Runs "echo 1 > path" or "echo 0 > path" through ShellCommand; each constant's monitor
		 * keeps writes to the same pin in sequence.
		 */
		@Override
		public synchronized void setState(boolean enabled) {
			if (enabled) {
				ShellCommand.execShellSh("echo 1 > " + this.getPath(), null);
			} else {
				ShellCommand.execShellSh("echo 0 > " + this.getPath(), null);
			}
		}

		/**
		 * Pin state cannot be read back through this enum; callers get
		 * UnsupportedOperationException.
		 */
		@Override
		public Boolean readState() {
			throw new UnsupportedOperationException();
		}
	}
}
