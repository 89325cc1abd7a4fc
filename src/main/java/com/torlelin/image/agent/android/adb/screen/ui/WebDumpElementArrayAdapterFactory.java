/*
 * Gson factory that supplies a WebDumpElementArrayAdapter for WebDumpElement[] fields.
 * WebDumpElement.deserialize uses it when the children key is not a JSON array.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class WebDumpElementArrayAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        if (!WebDumpElement[].class.isAssignableFrom(type.getRawType())) {
            return null; // this class only serializes 'WebDumpElement[]' and its subtypes
        }

        // getDelegateAdapter skips this factory, so the default array adapter is obtained without
        // recursing back here. nullSafe makes a JSON null read as null.
        TypeAdapter<?> typeAdapter = gson.getDelegateAdapter(this, TypeToken.get(WebDumpElement[].class));
        TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        //noinspection unchecked
        return (TypeAdapter<T>)new WebDumpElementArrayAdapter(this, typeAdapter, elementAdapter).nullSafe();
    }

}
