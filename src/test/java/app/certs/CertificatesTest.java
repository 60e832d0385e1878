package app.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import com.google.android.gms.common.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    @Test
    public void comparesCertificatesByHashAndBytes() {
        byte[] bytes = new byte[40];
        Arrays.fill(bytes, (byte) 7);
        byte[] otherTail = bytes.clone();
        otherTail[30] = 1;
        byte[] otherHead = bytes.clone();
        otherHead[0] = 1;

        ByteCertificate cert = new ByteCertificate(bytes);
        assertEquals(cert, new ByteCertificate(bytes.clone()));
        assertEquals(cert.hashCode(), new ByteCertificate(otherTail).hashCode());
        assertNotEquals(cert, new ByteCertificate(otherTail));
        assertNotEquals(cert, new ByteCertificate(otherHead));
        assertNotEquals(cert, bytes);
    }

    @Test
    public void parcelDataCreatorReadsWhatSafeParcelWriterWrote() {
        Feature feature = new Feature("cast", 2, 9L);
        Parcel parcel = Parcel.obtain();
        feature.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Feature read = (Feature) new ParcelDataCreator().createFromParcel(parcel);
        parcel.recycle();
        assertEquals("cast", read.getName());
        assertEquals(9L, read.getVersion());
        assertEquals(feature, read);
    }
}
