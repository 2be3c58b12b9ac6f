package boofcv.testing;

import boofcv.struct.image.ImageInt16;
import boofcv.struct.image.ImageInt8;
import boofcv.struct.image.ImageSInt16;
import boofcv.struct.image.ImageUInt8;
import boofcv.struct.image.InterleavedI16;
import boofcv.struct.image.InterleavedI8;
import boofcv.struct.image.InterleavedS16;
import boofcv.struct.image.InterleavedU8;

public class BoofTesting
{

	/**
	 * Converts a generic image type into a specific one, e.g. ImageInt8 into ImageUInt8.
	 * Other types are returned unchanged.
	 *
	 * @param inputType Generic image type
	 * @return Analogous concrete type
	 */
	public static <T> T convertGenericToSpecificType(Class<?> inputType) {
		// The 8-bit generic types map to the unsigned concrete type and the 16-bit ones to the
		// signed type, for both single-band and interleaved images.
		if (inputType == ImageInt8.class)
			inputType = ImageUInt8.class;
		else if (inputType == ImageInt16.class)
			inputType = ImageSInt16.class;
		else if (inputType == InterleavedI8.class)
			inputType = InterleavedU8.class;
		else if (inputType == InterleavedI16.class)
			inputType = InterleavedS16.class;

		// Unchecked cast. T is whatever the caller assigns to, so a mismatch only fails later, as
		// a ClassCastException at the caller.
		return (T) inputType;
	}
}
