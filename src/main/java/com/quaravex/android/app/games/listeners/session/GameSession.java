/*
 * Carries a session id and an active flag across IPC. Both fields are set by the constructor or by
 * readFromParcel. The boolean travels in the Parcel as the int 1 or 0, after the id string.
 */
package com.quaravex.android.app.games.listeners.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.games.model.BaseParcelable;

/**
 * Data transport object for Sessions over IPC.
 */
public class GameSession extends BaseParcelable {
    private String sessionId;
    private boolean active;

    public String getSessionId() {
        return sessionId;
    }

    public boolean getActive() {
        return active;
    }

    public GameSession(String sessionId, boolean active) {
        super();
        this.sessionId = sessionId;
        this.active = active;
    }

    /**
     * Used only by CREATOR, and unlike the public constructor it fills the fields from the Parcel.
     */
    private GameSession(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        sessionId = in.readString();
        // Only the value 1 reads as true. Any other int, such as 0 or 2, gives false.
        active = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Written after the id string, to match the read order in readFromParcel.
        dest.writeInt(active ? 1: 0);
    }

    public static final Parcelable.Creator<GameSession> CREATOR = new Parcelable.Creator<GameSession>() {
        @Override
        public GameSession createFromParcel(Parcel in) {
            return new GameSession(in);
        }

        @Override
        public GameSession[] newArray(int size) {
            return new GameSession[size];
        }
    };
}
