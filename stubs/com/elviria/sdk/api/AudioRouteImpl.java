// Stand-in for the video-call SDK's audio route: a named output with an id and an active flag.
package com.elviria.sdk.api;

import com.elviria.sdk.interfaces.AudioRoute;

class AudioRouteImpl implements AudioRoute {
    private final AudioRouteControllerImpl.AudioRouteId id;
    private String name;
    private boolean active;

    AudioRouteImpl(String name, AudioRouteControllerImpl.AudioRouteId id) {
        this.name = name;
        this.id = id;
    }

    AudioRouteControllerImpl.AudioRouteId getId() {
        return id;
    }

    @Override
    public int getRouteId() {
        return id.value;
    }

    boolean getSpeakerOnFlag() {
        return id == AudioRouteControllerImpl.AudioRouteId.Speaker;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + (active ? " (active)" : "");
    }
}
