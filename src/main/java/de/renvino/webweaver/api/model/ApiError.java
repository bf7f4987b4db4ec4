/*
 * Holds the code and message of an error the server answered with, and parcels them so the error
 * can ride on a broadcast intent.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error the server answered with; 110 means the group was not found.
 */
public class ApiError implements Parcelable {

    private final int errorCode;
    private final String message;

    public ApiError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Fields are read in the same order writeToParcel writes them, int first and then string; if
     * the two orders differ, the values come back mixed up.
     */
    protected ApiError(Parcel in) {
        errorCode = in.readInt();
        message = in.readString();
    }

    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeInt(errorCode);
        dest.writeString(message);
    }
}
