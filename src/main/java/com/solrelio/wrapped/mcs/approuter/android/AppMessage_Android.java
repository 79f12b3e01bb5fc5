/*
 * Wraps a router message so it can cross process boundaries. writeToParcel flattens the source,
 * destination, payload, type and flags, then the urgent and persistent booleans. The CREATOR reads
 * the fields back in exactly that order, so any change to one side must be mirrored on the other.
 */
package com.solrelio.wrapped.mcs.approuter.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wrapped.mcs.approuter.AppMessage;

public class AppMessage_Android extends AppMessage implements Parcelable
{
	public static final Parcelable.Creator<AppMessage_Android> CREATOR = new Parcelable.Creator<AppMessage_Android>()
	{
		public AppMessage_Android createFromParcel(Parcel in)
		{
			AppMessage_Android msg = new AppMessage_Android(
					in.readString(), in.readString(), in.createByteArray(), in
							.readInt(), in.readInt());

			// The two booleans travel as a two-element array written last, so the array must be
			// sized 2 to match what writeToParcel wrote.
			boolean[] flags = new boolean[2];
			in.readBooleanArray(flags);

			msg.urgent = flags[0];
			msg.persistent = flags[1];

			return msg;
		}

		public AppMessage_Android[] newArray(int size)
		{
			return new AppMessage_Android[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	public AppMessage_Android(AppMessage msg)
	{
		super(msg.source, msg.destination, msg.data, msg.type, msg.flags);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(source);
		dest.writeString(destination);
		dest.writeByteArray(data);
		dest.writeInt(type);
		// this.flags is needed because the parameter named flags shadows the message field.
		dest.writeInt(this.flags);

		dest.writeBooleanArray(new boolean[] { urgent, persistent });
	}

	public AppMessage_Android(String _source, String _destination,
			byte[] _data, int _type, int _flags)
	{
		super(_source, _destination, _data, _type, _flags);
	}

}
