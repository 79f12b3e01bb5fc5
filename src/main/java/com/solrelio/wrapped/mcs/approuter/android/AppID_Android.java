/*
 * Makes an app identifier transferable over Android binder calls by writing its number and name to
 * a parcel and rebuilding it from them.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wrapped.mcs.approuter.AppID;

public class AppID_Android extends AppID implements Parcelable
{
	public static final Parcelable.Creator<AppID_Android> CREATOR = new Parcelable.Creator<AppID_Android>()
	{
		public AppID_Android createFromParcel(Parcel in)
		{
			// Reads in the same order writeToParcel writes: the long number first, then the name.
			return new AppID_Android(in.readLong(), in.readString());
		}

		public AppID_Android[] newArray(int size)
		{
			return new AppID_Android[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	public AppID_Android(long _id, String _name)
	{
		super(_id, _name);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(appNumber);
		dest.writeString(appName);
	}

	public AppID_Android(AppID id)
	{
		super(id.appNumber, id.appName);
	}
}
