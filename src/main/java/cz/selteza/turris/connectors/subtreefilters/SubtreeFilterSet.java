package cz.selteza.turris.connectors.subtreefilters;

import android.os.Parcel;
import android.os.Parcelable;

import cz.selteza.netconf.yuma.YANGCapability;

/**
 * Set of filter and parameters used with the filter.
 */
public class SubtreeFilterSet implements Parcelable {

    /**
     * Parcelable contract: Android finds this static CREATOR field by name to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator<SubtreeFilterSet> CREATOR = new Parcelable.Creator<SubtreeFilterSet>() {
        @Override
        public SubtreeFilterSet createFromParcel(Parcel in) {
            return new SubtreeFilterSet(in);
        }

        @Override
        public SubtreeFilterSet[] newArray(int size) {
            return new SubtreeFilterSet[size];
        }
    };
    private String[] capability;
    private String filter;
    private String[] filterParam;

    protected SubtreeFilterSet(Parcel in) {
        // Reads must mirror writeToParcel exactly. The order is the capability array, then the
        // filter, then the parameter count, then the parameters. The four slots match the fixed
        // layout set in setCapability.
        capability = new String[4];
        in.readStringArray(capability);
        filter = in.readString();
        // The count written ahead of the array sizes the destination, because readStringArray
        // fills an array whose length must equal the written one.
        filterParam = new String[in.readInt()];
        in.readStringArray(filterParam);
    }

    public SubtreeFilterSet(YANGCapability capability, String filter, String[] filterParams) {
        setCapability(capability);
        this.filter = filter;
        this.filterParam = filterParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public YANGCapability getCapability() {
        // A new YANGCapability is built on every call from slots 0..3, in the order setCapability
        // stores them.
        return new YANGCapability(capability[0], capability[1], capability[2], capability[3]);
    }

    public String getFilter() {
        return filter;
    }

    public String[] getFilterParam() {
        return filterParam;
    }

    public void setCapability(YANGCapability capability) {
        // Slot order is base URI, namespace, prefix, module name. getCapability and the parcel
        // constructor both depend on it.
        this.capability = new String[4];
        this.capability[0] = capability.getCapabilityBaseURI();
        this.capability[1] = capability.getNamespaceURI();
        this.capability[2] = capability.getPrefix();
        this.capability[3] = capability.getModuleName();
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setFilterParam(String[] filterParam) {
        this.filterParam = filterParam;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(capability);
        dest.writeString(filter);
        // filterParam must be non-null here, since its length is written before the array itself.
        dest.writeInt(filterParam.length);
        dest.writeStringArray(filterParam);
    }
}
