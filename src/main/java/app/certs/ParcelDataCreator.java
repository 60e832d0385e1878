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
        // Fields absent from the parcel keep these defaults: packageName 0, versionCode -1,
        // signature null.
        int packageName = 0;
        long versionCode = -1;
        int identifier = SafeParcelReader.validateObjectHeader(parcel);
        String signature = null;
        // The header call yields the end offset of this object, and fields are read until the
        // position reaches it. Unknown field ids are skipped, not rejected.
        while (parcel.dataPosition() < identifier)
        {
            int param = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(param))
            {
                case 1:
                    signature = SafeParcelReader.createString(parcel, param);
                    break;
                case 2:
                    packageName = SafeParcelReader.readInt(parcel, param);
                    break;
                case 3:
                    versionCode = SafeParcelReader.readLong(parcel, param);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, param);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, identifier);
        return new Feature(signature, packageName, versionCode);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Feature[size];
    }
}
