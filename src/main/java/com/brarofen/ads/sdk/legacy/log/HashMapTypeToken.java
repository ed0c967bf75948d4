/*
 * A Gson type token for HashMap<String, String>, which lets Gson deserialize string maps despite
 * type erasure; it also keeps a LogStore reference.
 */
package com.brarofen.ads.sdk.legacy.log;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HashMapTypeToken extends TypeToken<HashMap<String, String>> {
    final LogStore logStore;

    HashMapTypeToken(LogStore logStore) {
        super();
        this.logStore = logStore;
    }
}
