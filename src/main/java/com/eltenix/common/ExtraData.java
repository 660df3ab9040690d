/*
 * Carries string key/value pairs in one Bundle. The Bundle crosses binder calls as a Parcelable
 * and finally lands as extras on an Intent. put returns this so calls chain, the parcel round trip
 * writes and reads that single Bundle, and toString prints the pairs for logs.
 */
package com.eltenix.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key/value pairs a client hands on with a page or a prompt; they reach the page as intent extras.
 */
public class ExtraData implements Parcelable {
	private Bundle mData;

	public ExtraData() {
		mData = new Bundle();
	}

	private ExtraData(Parcel in) {
		// Reads with this class's loader so the bundle's contents can be unparceled on the
		// receiving side.
		mData = in.readBundle(ExtraData.class.getClassLoader());
	}

	public ExtraData put(String key, String value) {
		mData.putString(key, value);
		return this;
	}

	public Intent fillIntent(Intent intent, int flag) {
		// putExtras copies every pair into the intent and returns the same intent, so the call can
		// be chained.
		return intent.putExtras(mData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mData);
	}

	public static final Creator<ExtraData> CREATOR = new Creator<ExtraData>() {
		@Override
		public ExtraData createFromParcel(Parcel in) {
			return new ExtraData(in);
		}

		@Override
		public ExtraData[] newArray(int size) {
			return new ExtraData[size];
		}
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (String key : mData.keySet()) {
			// The separator is added only after the first pair, since sb holds just "{" until
			// then, giving e.g. {a=1, b=2}.
			sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(mData.get(key));
		}
		return sb.append('}').toString();
	}
}
