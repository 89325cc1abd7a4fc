/*
 * Gson type adapter for WebDumpElement arrays. Writing passes straight to the wrapped array
 * adapter. Reading first loads a generic JsonElement with jsonAdapter. It then converts a real
 * JSON array directly, or takes the value's string content and parses it again as JSON array text.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

class WebDumpElementArrayAdapter
extends TypeAdapter<WebDumpElement[]> {
    final TypeAdapter arrayAdapter;
    final TypeAdapter jsonAdapter;
    final WebDumpElementArrayAdapterFactory factory;

    WebDumpElementArrayAdapter(final WebDumpElementArrayAdapterFactory factory, final TypeAdapter arrayAdapter, final TypeAdapter jsonAdapter) {
        this.factory = factory;
        this.arrayAdapter = arrayAdapter;
        this.jsonAdapter = jsonAdapter;
    }

    public void writeArray(final JsonWriter jsonWriter, final WebDumpElement[] array) throws IOException {
        this.arrayAdapter.write(jsonWriter, array);
    }

    // The array may arrive either as a JSON array or as a string that holds one
    public WebDumpElement[] readArray(final JsonReader jsonReader) throws IOException {
        final JsonElement jsonElement = (JsonElement)this.jsonAdapter.read(jsonReader);
        if (jsonElement.isJsonArray()) {
            return (WebDumpElement[])this.arrayAdapter.fromJsonTree(jsonElement);
        }
        // A string such as "[...]" is parsed a second time; in Gson, getAsString throws for
        // objects and JSON null, so only arrays and primitives get through.
        final String asString = jsonElement.getAsString();
        final JsonReader reader = new JsonReader(new StringReader(asString));
        return (WebDumpElement[])this.arrayAdapter.read(reader);
    }

    /**
     * Gson calls read and write, and each one only forwards to readArray or writeArray.
     */
    @Override
    public WebDumpElement[] read(final JsonReader jsonReader) throws IOException {
        return this.readArray(jsonReader);
    }

    @Override
    public void write(final JsonWriter jsonWriter, final WebDumpElement[] array) throws IOException {
        this.writeArray(jsonWriter, array);
    }
}
