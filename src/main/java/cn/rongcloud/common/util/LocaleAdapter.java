/*
 * Gson adapter that writes a Locale as its BCP-47 language-tag string and a null Locale as JSON
 * null. Reading reverses this.
 */
package cn.rongcloud.common.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * 用于Locale 序列化
 */
public class LocaleAdapter extends TypeAdapter<Locale> {

    @Override
    public void write(JsonWriter out, Locale value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toLanguageTag());
        }
    }

    @Override
    public Locale read(JsonReader in) throws IOException {
        // An explicit JSON null is consumed so the reader moves past it before returning null.
        // Otherwise the next string is taken as a tag, so "en-US" reads back as Locale en_US.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String languageTag = in.nextString();
        if (languageTag == null) {
            return null;
        } else {
            return Locale.forLanguageTag(languageTag);
        }
    }
}
