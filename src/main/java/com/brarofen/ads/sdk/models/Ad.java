/*
 * Ad record that Gson fills from JSON and that Android passes between components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel go through the fields in one fixed order using typed
 * Proxy codecs. Each proxy writes a presence byte (0 for null, 1 for a value) before the value, so
 * boxed fields and arrays can be null. Both methods must list the same fields, in the same order,
 * with the same proxy; otherwise every later read goes out of step.
 */
package com.brarofen.ads.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.brarofen.ads.sdk.Ads;

public class Ad implements Parcelable {

    public Integer bidId;
    public String title;
    public String editorComment;
    public String tagline;
    public String installedCountStr;
    public String[] screenshots;
    public Integer appsize;
    public String packageName;
    public String[] creatives;
    public Boolean isSuperior;
    public String versionName;
    public String[] banner;
    public String description;
    public String imprUrl;
    public String downloadUrl;
    public String iconPath;
    public Integer rank;
    public String md5;

    /**
     * Under Gson's Expose-based exclusion these four fields are skipped in JSON in both
     * directions. They are still written to and read from the parcel.
     */
    @Expose(serialize = false, deserialize = false)
    public String tag;
    @Expose(serialize = false, deserialize = false)
    public String category;
    @Expose(serialize = false, deserialize = false)
    public Ads.AdFormat adFormat;
    @Expose(serialize = false, deserialize = false)
    public int posInList;

    public static Creator<Ad> CREATOR = new Creator<Ad>() {

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }

        @Override
        public Ad createFromParcel(Parcel source) {
            Ad ad = new Ad();
            // The read order must match writeToParcel exactly. For example, swapping title and
            // tagline here would silently exchange their values.
            ad.bidId = intProxy.read(source);
            ad.appsize = intProxy.read(source);
            ad.title = stringProxy.read(source);
            ad.tagline = stringProxy.read(source);
            ad.downloadUrl = stringProxy.read(source);
            ad.iconPath = stringProxy.read(source);
            ad.description = stringProxy.read(source);
            ad.editorComment = stringProxy.read(source);
            ad.installedCountStr = stringProxy.read(source);
            ad.packageName = stringProxy.read(source);
            ad.imprUrl = stringProxy.read(source);
            ad.isSuperior = booleanProxy.read(source);
            ad.versionName = stringProxy.read(source);
            ad.rank = intProxy.read(source);
            ad.md5 = stringProxy.read(source);
            ad.screenshots = stringArrayProxy.read(source);
            ad.creatives = stringArrayProxy.read(source);
            ad.banner = stringArrayProxy.read(source);
            ad.tag = stringProxy.read(source);
            ad.category = stringProxy.read(source);
            ad.adFormat = adFormatProxy.read(source);
            // posInList is autoboxed when written, so its flag is always 1, and the value is
            // unboxed again on read.
            ad.posInList = intProxy.read(source);
            return ad;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout. For example, a null bidId writes a
        // single 0 byte, and the next byte is already appsize's flag.
        intProxy.write(dest, bidId);
        intProxy.write(dest, appsize);
        stringProxy.write(dest, title);
        stringProxy.write(dest, tagline);
        stringProxy.write(dest, downloadUrl);
        stringProxy.write(dest, iconPath);
        stringProxy.write(dest, description);
        stringProxy.write(dest, editorComment);
        stringProxy.write(dest, installedCountStr);
        stringProxy.write(dest, packageName);
        stringProxy.write(dest, imprUrl);
        booleanProxy.write(dest, isSuperior);
        stringProxy.write(dest, versionName);
        intProxy.write(dest, rank);
        stringProxy.write(dest, md5);
        stringArrayProxy.write(dest, screenshots);
        stringArrayProxy.write(dest, creatives);
        stringArrayProxy.write(dest, banner);
        stringProxy.write(dest, tag);
        stringProxy.write(dest, category);
        adFormatProxy.write(dest, adFormat);
        intProxy.write(dest, posInList);
    }

    static final Proxy<Integer> intProxy = new Proxy<Integer>() {

        @Override
        protected Integer readValue(Parcel parcel) {
            return parcel.readInt();
        }

        @Override
        protected void writeValue(Parcel parcel, Integer value) {
            // Only called with a non-null value, because Proxy.write handles null before
            // delegating here.
            parcel.writeInt(value);
        }
    };

    static final Proxy<String> stringProxy = new Proxy<String>() {

        @Override
        protected String readValue(Parcel parcel) {
            return parcel.readString();
        }

        @Override
        protected void writeValue(Parcel parcel, String value) {
            parcel.writeString(value);
        }
    };

    static final Proxy<Boolean> booleanProxy = new Proxy<Boolean>() {
        @Override
        protected Boolean readValue(Parcel parcel) {
            // Only byte 1 reads as true; 0 or any other byte reads as false.
            return parcel.readByte() == 1;
        }

        @Override
        protected void writeValue(Parcel parcel, Boolean value) {
            parcel.writeByte((byte) (value ? 1 : 0));
        }
    };

    static final Proxy<String[]> stringArrayProxy = new Proxy<String[]>() {

        @Override
        protected String[] readValue(Parcel parcel) {
            // The length written ahead of the array sizes the buffer that readStringArray then
            // fills.
            String[] ss = new String[parcel.readInt()];
            parcel.readStringArray(ss);
            return ss;
        }

        @Override
        protected void writeValue(Parcel parcel, String[] value) {
            // writeStringArray records its own length as well, so the length appears twice. The
            // extra copy lets readValue allocate the array before reading it.
            parcel.writeInt(value.length);
            parcel.writeStringArray(value);
        }
    };

    static final Proxy<Ads.AdFormat> adFormatProxy = new Proxy<Ads.AdFormat>() {
        @Override
        protected Ads.AdFormat readValue(Parcel parcel) {
            // A non-null format is stored as the outer Proxy flag 1, then this inner flag 1, then
            // the enum name. valueOf throws IllegalArgumentException if the name no longer matches
            // a constant.
            return (parcel.readByte() == 1) ? Ads.AdFormat.valueOf(parcel.readString()) : null;
        }

        @Override
        protected void writeValue(Parcel parcel, Ads.AdFormat value) {
            if (value == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                parcel.writeString(value.name());
            }
        }
    };

    /**
     * Base for the parcel field codecs. write and read handle the null flag and pass the value
     * itself to writeValue and readValue, which never receive null.
     */
    static abstract class Proxy<T> {

        public void write(Parcel parcel, T value) {
            if (value == null) {
                parcel.writeByte((byte) 0);
            } else {
                parcel.writeByte((byte) 1);
                writeValue(parcel, value);
            }
        }

        protected abstract void writeValue(Parcel parcel, T value);

        public T read(Parcel parcel) {
            T ret = null;

            // Any flag other than 0 or 1 means the stream is misaligned, and reading stops with a
            // RuntimeException.
            switch (parcel.readByte()) {
                case 0:
                    ret = null;
                    break;
                case 1:
                    ret = readValue(parcel);
                    break;
                default:
                    throw new RuntimeException("unknown state!");
            }

            return ret;
        }

        protected abstract T readValue(Parcel parcel);

    }
}
