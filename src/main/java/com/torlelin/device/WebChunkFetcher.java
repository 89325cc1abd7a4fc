/*
 * Runnable that fetches one chunk of web element values from a device and records them in a shared
 * MissingWebValues. It reads the chunk into a StringHolder through
 * HybridWebElement.fetchWebEntryChunk. A further fetchMissingWebChunk starts when the raw output
 * contains a marker key or the parsed JSON sets that key true. It then walks the array c: valid
 * entries store their value under their id, and invalid ones remove their stub. Errors are logged,
 * not thrown, and finally decrements the fetching thread count in every case.
 */
package com.torlelin.device;

import com.torlelin.logging.assertions.Assertions;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.utils.StringHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

final class WebChunkFetcher implements Runnable {
    final Device device;
    final ValueReader reader;
    final boolean useCache;
    final MissingWebValues missingValues;

    WebChunkFetcher(Device device, ValueReader reader, boolean useCache, MissingWebValues missingValues) {
        this.device = device;
        this.reader = reader;
        this.useCache = useCache;
        this.missingValues = missingValues;
    }

    public void run() {
        try {
            StringHolder output = new StringHolder();
            HybridWebElement.fetchWebEntryChunk(-1, device, reader, useCache, output, null);
            String str = output.toString();
            // A plain text search comes first: if the marker appears anywhere in the output, the
            // further fetch starts before any parsing.
            boolean fetched = str.contains("some_t_H_i_N_g_L_e_f_t__");
            if (fetched) {
                HybridWebElement.fetchMissingWebChunk(device, reader, useCache, missingValues);
            }

            JsonReader jsonReader = new JsonReader(new StringReader(str));
            // The output must parse as a JSON object; anything else throws and is logged by the
            // outer catch.
            JsonObject jo = new JsonParser().parse(jsonReader).getAsJsonObject();
            // The parsed key is checked only when the text search missed, so one chunk never
            // starts the further fetch twice.
            if (!fetched) {
                JsonElement stubFetching = null;
                try {
                    stubFetching = jo.get("some_t_H_i_N_g_L_e_f_t__");
                    if (stubFetching != null && stubFetching.getAsBoolean()) {
                        HybridWebElement.fetchMissingWebChunk(device, reader, useCache, missingValues);
                    }
                } catch (Throwable t) {
                    // A failure in this check is only logged, and the entries of c are still
                    // processed.
                    HybridWebElement.log.error("Error while parsing 'some_t_H_i_N_g_L_e_f_t__': ", t);
                }
            }
            JsonElement ar = jo.get("c");
            if (ar != null) {
                final JsonArray array = ar.getAsJsonArray();
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // Each entry has its own try, so one malformed entry is logged and skipped
                        // while later entries are still read.
                        try {
                            JsonElement tmp = array.get(i);
                            if (tmp == null) {
                                continue;
                            }
                            JsonObject stub = tmp.getAsJsonObject();
                            // Entries without isValid are skipped.
                            if (stub == null || stub.get("isValid") == null) {
                                continue;
                            }
                            if (stub.get("isValid").getAsBoolean()) {
                                JsonElement idObj = stub.get("id");
                                JsonElement valueObj = stub.get("value");
                                String value = null;
                                if (valueObj != null) {
                                    // A string value is read as its text; other values use their
                                    // JSON form.
                                    value = (valueObj.isJsonPrimitive() && valueObj.getAsJsonPrimitive().isString() ? valueObj.getAsString() : valueObj.toString()).trim();
                                    if (value.startsWith("{") && value.endsWith("}")) {
                                        // Strips exactly one outer pair of braces.
                                        value = value.substring(1, value.length() - 1);
                                    } else {
                                        Assertions.report("Unrolled value for id " + idObj.getAsInt() + "is '" + value + "' is not inside {}", HybridWebElement.log);
                                    }
                                }
                                if (idObj != null && value != null) {
                                    // Stored only when both id and value exist; a valid entry
                                    // without a value leaves its stub untouched.
                                    missingValues.setStubValue(idObj.getAsInt(), value);
                                }
                            } else {
                                // Invalid entries remove their stub by the id read as a string,
                                // whereas valid ones use it as an int.
                                missingValues.removeStub(stub.get("id").getAsString());
                            }
                        } catch (Throwable t) {
                            HybridWebElement.log.error("Error while parsing array element #" + i + ": ", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            boolean renamed = false;
            try {
                renamed = WebDumpElement.class.getField("c") == null;
            } catch (Exception e) {
            }
            if (renamed) {
                HybridWebElement.log.error("Field c of class " + WebDumpElement.class.getSimpleName() + " has probably been renamed", t);
            } else {
                HybridWebElement.log.error("Error while parsing a chunk: ", t);
            }
        } finally {
            // Runs after success and after any caught Throwable, so each run decrements the count
            // exactly once.
            missingValues.decFetchingThreads();
        }
    }
}
