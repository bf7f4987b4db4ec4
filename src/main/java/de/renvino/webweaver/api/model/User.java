/*
 * A portal user with login and display name, parcelable so that profile requests can put one on a
 * result intent, and shown by its name when displayed as a string.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A portal user; shown by name.
 */
public class User implements Parcelable {

    private String login;
    private String name;

    public User() {
    }

    /**
     * The read order of login, then name, must match writeToParcel.
     */
    protected User(Parcel in) {
        login = in.readString();
        name = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives null for a user whose name was never set.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(login);
        dest.writeString(name);
    }
}
