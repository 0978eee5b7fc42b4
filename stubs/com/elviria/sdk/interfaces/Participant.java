// Stand-in for the video-call SDK's Participant: a remote party of a conference.
package com.elviria.sdk.interfaces;

public interface Participant {
    String getID();
}
