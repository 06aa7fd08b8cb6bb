package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/**
 * Builds an uncompressed 24-bit Windows BMP file in memory. Greyscale input is still written as
 * three equal samples per pixel.
 */
class BitmapGenerator {
	static final boolean debugOutput = false;

	/**
	 * Returns null for a null bitmap or any config other than ARGB_8888. The greyscale array has
	 * one int per pixel and the colour array has three (R, G, B), both with rows from the top
	 * down.
	 */
	public static byte[] generateBitmap (Bitmap bmp, boolean isGreyscale) {
		if (bmp == null)
			return null;
		if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
			return null;
		
		int[] data;
		int bpp, cpp;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (isGreyscale) {
			cpp = 1;
			bpp = 8 * cpp;
			data = new int[width * height * cpp];
			for (int y=0; y < height; y++) {
				int offset = y * width * cpp;
				for (int x=0; x < width; x++) { 
					// just take the green bits, since we don't have luminance
					data[offset+x] = (bmp.getPixel(x, y) >> 8) & 0x000000FF;
				}	
			}
		} else { // we'll populate as RGB8
			cpp = 3;
			bpp = 8 * cpp;
			data = new int[width * height * cpp];
			for (int y = 0; y < height; y++) {
				int offset = y * width * cpp;
				for (int x=0; x < width; x++) { 
					int pixel = bmp.getPixel(x, y);
					// ARGB_8888 packs alpha in bits 24-31, then red, green and blue. Alpha is
					// dropped.
					data[offset+0] = (pixel >> 16) & 0x000000FF;
					data[offset+1] = (pixel >>  8) & 0x000000FF;
					data[offset+2] = (pixel >>  0) & 0x000000FF;
					offset += cpp;
				}	
			}
		}
		return generateBitmap(data, 0, cpp, bpp, width, height, isGreyscale);		
	}

	/**
	 * channelOrder must be 0 and is written as the compression field, so the output is always
	 * uncompressed. Returns null when the data does not fit the greyscale or colour layout or is
	 * too short.
	 */
	static private byte[] generateBitmap(int[] imageData, int channelOrder, int channelsPerPixel, int bitsPerChannel,
										 int width, int height, boolean isGreyscale) {
		// Validate source data array
		if (isGreyscale) {
			if (imageData == null || channelOrder != 0 || channelsPerPixel != 1 || bitsPerChannel != 8 ||
				imageData.length < width * height * channelsPerPixel) {
				return null;
			}
		} else {
			if (imageData == null || channelOrder != 0 || channelsPerPixel != 3 || bitsPerChannel != 24 ||
				imageData.length < width * height * channelsPerPixel) {
				return null;
			}
		}

		final int bgrPixelSize = 3;
		
		// lines in the bitmap are padded to four bytes
		final int lineRemainder = (bgrPixelSize * width) % 4;
		// The outer modulo keeps padding at 0 when a row is already a multiple of four. Example:
		// width 5 gives 15 bytes, remainder 3 and padding 1, so each row takes 16 bytes.
		final int linePadding = (4 - lineRemainder) % 4;

		int byteCount = 14; // BITMAPFILEHEADER
		byteCount += 40;    // BITMAPINFOHEADER
		byteCount += 4 * 0; // colortable size
		byteCount += width * height * bgrPixelSize;
		// Example: a 5x2 image needs 54 header bytes, 30 pixel bytes and 2 padding bytes, 86 in
		// total.
		byteCount += linePadding * height;

		byte[]ret = new byte[byteCount];
		int index = 0;
		ret[index++] = 'B';
		ret[index++] = 'M';
		//
		// 2-5 - File size (in bytes)
		// Always written in little endian order, no matter what the native order of the file is
		//
		byte[] fileSize = convertIntToFixedSizeByteArray(byteCount, 4, Endianness.LITTLE_ENDIAN);
		if (fileSize == null) {
			return null;
		}
		for (int i = 0; i < fileSize.length; ++i) {
			ret[index++] = fileSize[i];
		}
		//
		// 6-7 - Reserved (0)
		// 8-9- Reserved (0)
		//
		ret[index++] = 0;
		ret[index++] = 0;
		ret[index++] = 0;
		ret[index++] = 0;
		//
		// 10-13 - Offset (in bytes) from beginning of file header to beginning of bitmap data
		// Always written in little endian order, no matter what the native order of the file is
		//
		int headerSize = 14; // BITMAPFILEHEADER 
		headerSize += 4 * 10; // BITMAPINFOHEADER
		headerSize += 4 * 0; // color table size
		// 14 + 40 = 54, so pixel data starts right after the two headers.
		int iDataOffset = headerSize;
		byte[] bDataOffset = convertIntToFixedSizeByteArray(iDataOffset, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < bDataOffset.length; ++i) {
			ret[index++] = bDataOffset[i];
		}

		//
		// 14-17 Header size, 40 for BITMAPINFOHEADER
		//
		{
			byte[] headerSizeBytes = convertIntToFixedSizeByteArray(40, 4, Endianness.LITTLE_ENDIAN);
			for (int i = 0; i < headerSizeBytes.length; ++i) {
				ret[index++] = headerSizeBytes[i];
			}
		}
		
		//
		// 18-21 Width
		// bitmap width (signed)
		// or must always be written in little endian order, no matter what the native order of the file is.
		//
		byte[] aWidth = convertIntToFixedSizeByteArray(width, 4, Endianness.LITTLE_ENDIAN);
		if (aWidth == null) {
			return null;
		}
		for (int i = 0; i< aWidth.length; ++i)
			ret[index++] = aWidth[i];
		
		//
		// 22-25 Height
		// bitmap height (signed)
		// must be written in little endian order, no matter what the native order of the file is.
		//
		byte[] aHeight = convertIntToFixedSizeByteArray(height*1, 4, Endianness.LITTLE_ENDIAN);
		if (aHeight == null) {
			return null;
		}
		for (int i = 0; i< aHeight.length; ++i)
			ret[index++] = aHeight[i];
		
		//
		// 26-27 Planes
		// The bitplane count must be written in little endian order
		// The bitplane count must be set to 1.
		//
		byte[] aPlanes = convertIntToFixedSizeByteArray(1, 2, Endianness.LITTLE_ENDIAN);
		// Both two-byte values (1 and 24) fit, so no null comes back here.
		for (int i = 0; i< aPlanes.length; ++i)
			ret[index++] = aPlanes[i];
		
		//
		// 28-29 Bits per pixel
		// The bits per pixel must be written in little endian order
		// Valid values: 1, 4, 8, 16, 24, 32, or a video subformat (Windows CE)
		//
		int bitsPerPixel;
		bitsPerPixel = 24;
		byte[] aBitsPerPixel = convertIntToFixedSizeByteArray(bitsPerPixel, 2, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aBitsPerPixel.length; ++i)
			ret[index++] = aBitsPerPixel[i];		
		
		//
		// 30-33 Compression
		// The compression type
		// Most common value is 0 (uncompressed)
		//
		byte[] aCompression = convertIntToFixedSizeByteArray(channelOrder, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aCompression.length; ++i)
			ret[index++] = aCompression[i];
		
		//
		// 34-37 Size
		// The image data length in bytes
		//
		int size = byteCount - iDataOffset;
		byte[] aSize = convertIntToFixedSizeByteArray(size, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aSize.length; ++i)
			ret[index++] = aSize[i];
		
		//
		// 38-41 Horizontal resolution
		// The horizontal resolution in pixels per meter
		//
		int horzRes = 2835; //pixels per meter (72 dpi)
		byte[] aHorzRes = convertIntToFixedSizeByteArray(horzRes, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aHorzRes.length; ++i)
			ret[index++] = aHorzRes[i];
		
		//
		// 42-45 Vertical resolution
		// The vertical resolution in pixels per meter
		//
		int vertRes = 2835;
		byte[] aVertRes = convertIntToFixedSizeByteArray(vertRes, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aVertRes.length; ++i)
			ret[index++] = aVertRes[i];
		//
		// 46-49 Colors
		// The number of colors in the color palette, default = (2^n) or 0
		//
		int colors = 0;
		byte[] aColors = convertIntToFixedSizeByteArray(colors, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aColors.length; ++i)
			ret[index++] = aColors[i];

		//
		// 50-53 Important colors
		// The number of important colors used, default = 0
		//
		int importantColors = 0;
		byte[] aImportantColors = convertIntToFixedSizeByteArray(importantColors, 4, Endianness.LITTLE_ENDIAN);
		for (int i = 0; i < aImportantColors.length; i++)
			ret[index++] = aImportantColors[i];
		
		if (isGreyscale) {
			// Writes rows from the bottom source row upward to match the positive height.
			for (int line = height - 1; line >= 0; --line) {
				// write three samples per pixel
				int offset = width * line;
				for (int x = 0; x < width; ++x) {
					int grey = imageData[offset + x];
					ret[index++] = (byte) grey;
					ret[index++] = (byte) grey;
					ret[index++] = (byte) grey;
				}
				// pad line to four byte boundary
				{
					for (int i = 0; i < linePadding; ++i) {
						ret[index++] = 0;
					}
				}
			}
		} else {
			for (int line = height - 1; line >= 0; --line) {
				// write three samples per pixel
				int offset = width * channelsPerPixel * line;
				for (int samp = 0; samp < width * channelsPerPixel; samp += channelsPerPixel) {
					// windows bmp wants BGR pixel samples
					ret[index++] = (byte) imageData[offset+samp+2];
					ret[index++] = (byte) imageData[offset+samp+1];
					ret[index++] = (byte) imageData[offset+samp+0];
				}
				// pad line to four byte boundary
				{
					for (int i = 0; i < linePadding; ++i) {
						ret[index++] = 0;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * An enumeration of the different possible endianness values.
	 */
	enum Endianness {
		/**
		 * Indicates that bytes should be arranged in little endian order, with the LSB at index 0.
		 */
		LITTLE_ENDIAN,
		/**
		 * Indicates that bytes should be arranged in big endian order, with the MSB at index 0.
		 */
		BIG_ENDIAN
	}

	/**
	 * Converts an int into a byte array representation of the given length and the given endianness.
	 * @param value - The int to be represented as a byte array.
	 * @param length - The length of the byte array to be returned.
	 * @param endianness - The endianness of the array returned.
	 * @return byte[] - The byte array representation. Return null if he byte array of value is too big.
	 */
	private static byte[] convertIntToFixedSizeByteArray(int value, int length, Endianness endianness) {
		// Get the minimal two's-complement byte[] of the value
		byte[] valueArray = new byte[length];
		byte[] tempArray = BigInteger.valueOf(value).toByteArray();
		int tempArrLen = tempArray.length;
		if (tempArrLen > length) {
			return null;
		}
		// Make a new byte[] of the desired length
		// Create a byte array, pad front with 0's, and set the endianness
		if( endianness == Endianness.LITTLE_ENDIAN ) { // Little endian (LSB first, MSB last)
			int tempInd = tempArrLen - 1;
			int padLen = valueArray.length - tempArrLen;
			// Copies tempArray from its last (least significant) byte, then writes padLen zeros,
			// and stops after exactly length bytes. Example: 2835 is 0x0B13 and is written as 13
			// 0B 00 00.
			for (int i = 0; ; i++) {
				if (tempInd >= 0) {
					valueArray[i] = tempArray[tempInd];
				} else {
					valueArray[i] = 0;
				}
				if (tempInd <= -padLen) {
					break;
				}
				tempInd--;
			}
		} else { // Big endian (MSB first, LSB last)
			// Starting at -padLen writes padLen leading zeros, then the value bytes, and ends on
			// the last of them.
			int tempInd = -(valueArray.length - tempArrLen);
			int endInd = tempArrLen - 1;
			for (int i = 0; ; i++) {
				if (tempInd >= 0) {
					valueArray[i] = tempArray[tempInd];
				} else {
					valueArray[i] = 0;
				}
				if (tempInd >= endInd) {
					break;
				}
				tempInd++;
			}
		}

		return valueArray;
	}
}
