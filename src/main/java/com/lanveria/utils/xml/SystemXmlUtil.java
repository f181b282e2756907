/*
 * Converts an XML string into JSON for a Lua caller. systemXmlToJson places the pull parser on the
 * root start tag and wraps the result under the root's name. readElement recursively consumes one
 * element with all its descendants and returns either a string or a JSONObject.
 */
package com.lanveria.utils.xml;

import android.util.Xml;

import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

/**
 * XML to JSON: an element becomes an object of its attributes and child elements (repeated
 * names become arrays); an element with only text becomes its text. Replies
 * {"root tag": value}, or {} when the XML does not parse.
 */
public class SystemXmlUtil {
    public void systemXmlToJson(int key, String xml) {
        String reply = "{}";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // nextTag skips the prolog and whitespace and stops on the root START_TAG. readElement
            // needs the parser on a start tag so that it can read the attributes.
            parser.nextTag();
            JSONObject root = new JSONObject();
            root.put(parser.getName(), readElement(parser));
            reply = root.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, reply);
    }

    private Object readElement(XmlPullParser parser) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            json.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        // Each recursive call consumes up to its own END_TAG, so this loop sees only the direct
        // children's start tags and this element's own text.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The XML ends before its root element closes");
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readElement(parser);
                // For repeated names, the first child is stored as is, the second turns the value
                // into an array of both, and later ones are appended. For example,
                // <a><b>1</b><b>2</b><b>3</b></a> gives {"b":["1","2","3"]}.
                Object old = json.opt(name);
                if (old == null) {
                    json.put(name, child);
                } else if (old instanceof JSONArray) {
                    ((JSONArray) old).put(child);
                } else {
                    json.put(name, new JSONArray().put(old).put(child));
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String value = text.toString().trim();
        // An element with no attributes and no children collapses to its trimmed text. For
        // example, <name> Ann </name> gives "Ann", and an empty element gives "".
        if (json.length() == 0) {
            return value;
        }
        // Text next to attributes or children is kept under "text". For example, <a id="1">hi</a>
        // gives {"id":"1","text":"hi"}.
        if (value.length() > 0) {
            json.put("text", value);
        }
        return json;
    }
}
