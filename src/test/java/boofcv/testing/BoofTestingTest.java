/*
 * Checks that BoofTesting.convertGenericToSpecificType turns ImageInt8 into ImageUInt8 and
 * InterleavedI16 into InterleavedS16, and gives ImageFloat32 back as it is.
 */
package boofcv.testing;

import static org.junit.Assert.assertSame;

import boofcv.struct.image.ImageFloat32;
import boofcv.struct.image.ImageInt8;
import boofcv.struct.image.ImageUInt8;
import boofcv.struct.image.InterleavedI16;
import boofcv.struct.image.InterleavedS16;

import org.junit.Test;

public class BoofTestingTest {
    @Test
    public void genericTypesBecomeTheirSpecificType() {
        Class<?> gray = BoofTesting.convertGenericToSpecificType(ImageInt8.class);
        Class<?> interleaved = BoofTesting.convertGenericToSpecificType(InterleavedI16.class);
        // ImageFloat32 has no mapping in this test, so assertSame expects the very class that was
        // passed in.
        Class<?> other = BoofTesting.convertGenericToSpecificType(ImageFloat32.class);
        assertSame(ImageUInt8.class, gray);
        assertSame(InterleavedS16.class, interleaved);
        assertSame(ImageFloat32.class, other);
    }
}
