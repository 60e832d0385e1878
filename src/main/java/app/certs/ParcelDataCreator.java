package app.certs;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class ParcelDataCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Fields absent from the parcel keep these defaults: packageName 0, versionCode -1,
        // signature null.
        int packageName = 0;
        long versionCode = -1;
        int identifier = ParcelReader.validateObjectHeader(parcel);
        String signature = null;
        // The header call yields the end offset of this object, and fields are read until the
        // position reaches it. Unknown field ids are skipped, not rejected.
        while (parcel.dataPosition() < identifier)
        {
            int param = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(param))
            {
                case 1:
                    signature = ParcelReader.createString(parcel, param);
                    break;
                case 2:
                    packageName = ParcelReader.readInt(parcel, param);
                    break;
                case 3:
                    versionCode = ParcelReader.readLong(parcel, param);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, param);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, identifier);
        return new ParcelData(signature, packageName, versionCode);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new ParcelData[size];
    }
}
