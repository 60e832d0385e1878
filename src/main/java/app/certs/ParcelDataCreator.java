/*
 * Rebuilds a Feature from a parcel in SafeParcel layout: field 1 is read as the name, field 2 as
 * an int version and field 3 as a long version, and any other field id is skipped.
 */
package app.certs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelDataCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Fields absent from the parcel keep these defaults: oldVersion 0, version -1,
        // name null.
        int oldVersion = 0;
        long version = -1;
        // validateObjectHeader returns the end position of the object, which bounds the loop
        // below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    oldVersion = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at that end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, oldVersion, version);
    }

    @Override
    public final Object[] newArray(int size)
    {
        // Array creation required by the Parcelable creator contract, typed as Feature.
        return new Feature[size];
    }
}
