// Stand-in for Firebase Remote Config's FirebaseRemoteConfig. The app sets no defaults and fetches
// nothing, so no parameter has a value on this device and every key reads as the static default "".
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    @NonNull
    public String getString(@NonNull String key) {
        return "";
    }
}
