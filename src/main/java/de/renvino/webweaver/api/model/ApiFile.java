/*
 * A parcelable holder for a server file's name, id and its download and upload URLs. Any field
 * left unset stays null and is still written to the parcel, so a file built with only a name and a
 * download URL comes back the same way.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file on the server with the addresses to fetch it from or to put it to.
 */
public class ApiFile implements Parcelable {

    private String name;
    private String serverId;
    private String downloadUrl;
    private String uploadUrl;

    /**
     * Fields are filled through the setters; any field left unset stays null.
     */
    public ApiFile() {
    }

    /**
     * The four strings are read in the same order writeToParcel writes them: name, serverId,
     * downloadUrl, uploadUrl.
     */
    protected ApiFile(Parcel in) {
        name = in.readString();
        serverId = in.readString();
        downloadUrl = in.readString();
        uploadUrl = in.readString();
    }

    public static final Creator<ApiFile> CREATOR = new Creator<ApiFile>() {
        @Override
        public ApiFile createFromParcel(Parcel in) {
            return new ApiFile(in);
        }

        @Override
        public ApiFile[] newArray(int size) {
            return new ApiFile[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed here, and read back as null on the other side.
        dest.writeString(name);
        dest.writeString(serverId);
        dest.writeString(downloadUrl);
        dest.writeString(uploadUrl);
    }
}
