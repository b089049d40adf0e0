/*
 * Holds one business card as a map from field name to text and fills it from a recognition result
 * given as business-card XML, vCard or plain lines. Parsing goes through add, which keeps the
 * first value found for each field and appends extra "Text" values as lines. The edit screen reads
 * and writes fields with get and set. sendToCrm posts all of FIELDS as a form to the configured
 * CRM URL and reports success only on HTTP 200.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The card: its fields keyed by the business-card XML field types, filled from a recognition
 * result (plain text, business-card XML or vCard) and sent to the CRM.
 */
public class CardData {
    private static final String LOG_TAG = "CardData";
    /**
     * Order matters: EditBaseActivity pairs these names by index with its form views, and
     * sendToCrm sends them in this order as lower-case form parameters.
     */
    public static final String[] FIELDS = {"Name", "Company", "Job", "Phone", "Mobile", "Fax", "Email", "Web", "Address", "Text"};

    private final Map<String, String> fields = new HashMap<String, String>();

    /** resultType: a MainBaseActivity.RecognitionResultType name ("XML", "VCARD"; anything else is plain text). */
    public CardData(String result, String resultType) {
        // A null or empty result leaves every field empty, so isEmpty() is true.
        if (TextUtils.isEmpty(result))
            return;
        // A parse error is only logged. Fields added before the error stay in the card.
        try {
            if ("XML".equals(resultType))
                parseXml(result);
            else if ("VCARD".equals(resultType))
                parseVcard(result);
            else
                parseText(result);
        } catch (Exception e) {
            Log.e(LOG_TAG, "CardData; parse " + resultType + " E: " + e.getMessage());
        }
    }

    public String get(String field) {
        String value = fields.get(field);
        // A missing field reads as "", so callers never get null.
        return value == null ? "" : value;
    }

    public void set(String field, String value) {
        // Stored values are always trimmed, and null becomes "".
        fields.put(field, value == null ? "" : value.trim());
    }

    /** Keeps the first value of a field; further "Text" values are added as lines. */
    private void add(String field, String value) {
        value = value.trim();
        if (value.isEmpty())
            return;
        String old = get(field);
        if (old.isEmpty())
            set(field, value);
        else if (field.equals("Text"))
            set(field, old + "\n" + value);
    }

    public boolean isEmpty() {
        // Only these five fields count. A card with just a job title, fax, web, address or notes
        // is still empty.
        return (get("Name") + get("Company") + get("Phone") + get("Mobile") + get("Email")).isEmpty();
    }

    private void parseXml(String xml) throws Exception {
        // Every field element anywhere in the document is read, in document order, with its type
        // attribute as the key.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("field");
        for (int i = 0; i < list.getLength(); i++) {
            Element field = (Element) list.item(i);
            NodeList value = field.getElementsByTagName("value");
            // Only the first value child is used. A field without a type attribute goes under the
            // key "".
            if (value.getLength() > 0)
                add(field.getAttribute("type"), value.item(0).getTextContent());
        }
    }

    private void parseVcard(String vcard) {
        // First joins folded lines (a line break followed by a space or tab continues the previous
        // line), then splits into logical lines.
        for (String line : vcard.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            // The property name and parameters are upper-cased for matching, while the value keeps
            // its case.
            String paramStr = line.substring(0, colon).toUpperCase();
            // Only escaped commas and "\n" are unescaped. An escaped semicolon stays as written.
            String value = line.substring(colon + 1).replace("\\,", ",").replace("\\n", "\n");
            // The part before the first ';' is the property name. Example: "TEL;TYPE=CELL:+1 555
            // 0100" matches TEL, and because the parameter text contains CELL, the value goes to
            // Mobile.
            switch (paramStr.split(";")[0]) {
                // FN uses set, so it replaces a name already built from N. N uses add, so it is
                // ignored when FN came first.
                case "FN": set("Name", value); break;
                case "N": {
                    // The limit of -1 keeps empty trailing parts. Example: "Doe;John;;;" gives
                    // "John Doe", and "Doe" alone gives "Doe".
                    String[] n = value.split(";", -1);
                    add("Name", (n.length > 1 ? n[1] + " " : "") + n[0]);
                    break;
                }
                // Organisation units, separated by ';', are joined with spaces.
                case "ORG": add("Company", value.replace(';', ' ')); break;
                case "TITLE": add("Job", value); break;
                // FAX is tested before CELL, so a TEL line whose parameters mention both goes to
                // Fax.
                case "TEL": add(paramStr.contains("FAX") ? "Fax" : paramStr.contains("CELL") ? "Mobile" : "Phone", value); break;
                case "EMAIL": add("Email", value); break;
                case "URL": add("Web", value); break;
                // Leading and trailing semicolons are dropped and runs of them collapse. Example:
                // ";;Main St 1;Town;;12345" becomes "Main St 1, Town, 12345".
                case "ADR": add("Address", TextUtils.join(", ", value.replaceAll("^;+|;+$", "").split(";+"))); break;
                case "NOTE": add("Text", value); break;
            }
        }
    }

    /** E-mail, web and phone lines (labels Mob/Cell and Fax pick the field), the first other line the name, the rest notes. */
    private void parseText(String text) {
        // Lines are split on "\n" only; a trailing "\r" is removed by the trim.
        for (String line : text.split("\n")) {
            line = line.trim();
            String lower = line.toLowerCase();
            if (line.isEmpty())
                continue;
            // The e-mail test comes first, so a line with both an address and a phone number
            // counts only as e-mail. Only the first address on the line is kept.
            if (lower.matches(".*[\\w.+-]+@[\\w-]+\\.[\\w.-]+.*"))
                add("Email", line.replaceAll(".*?([\\w.+-]+@[\\w-]+\\.[\\w.-]+).*", "$1"));
            else if (lower.matches(".*(https?://|www\\.)\\S+.*"))
                add("Web", line.replaceAll(".*?((https?://|www\\.)\\S+).*", "$1"));
            else if (lower.replaceAll("\\D", "").length() >= 7 && lower.matches("[^0-9+]*[+(]?\\d[\\d ()./-]+"))
                add(lower.contains("fax") ? "Fax" : lower.matches(".*(mob|cell).*") ? "Mobile" : "Phone",
                        line.replaceAll("^[^0-9+(]*", ""));
            else if (get("Name").isEmpty())
                add("Name", line);
            else
                add("Text", line);
        }
    }

    /** The phone as digits with an optional leading +, or null when it is no valid phone number. */
    public static String corectMegaplanPhone(String phone) {
        // Removes spaces, parentheses, dots, slashes and hyphens. Example: "+7 (495) 123-45-67"
        // becomes "+74951234567", which has 11 digits and passes.
        String s = phone.replaceAll("[\\s()./-]", "");
        // Any remaining letters, or fewer than 7 or more than 15 digits, make it null.
        return s.matches("\\+?\\d{7,15}") ? s : null;
    }

    /**
     * Provider bcr2crm: POSTs the fields as a form (lower-case field names) to the CRM URL, with
     * HTTP basic authorization from the CRM user name and password; the CRM answers 200 and the
     * new contact's id. Runs off the UI thread.
     */
    public boolean sendToCrm(Context context) {
        // The provider is compared case-insensitively. Any other provider returns false without
        // opening a connection.
        if (!Crm.getCrmProvider(context).equalsIgnoreCase("bcr2crm")) {
            Log.e(LOG_TAG, "sendToCrm; unknown provider " + Crm.getCrmProvider(context));
            return false;
        }
        try {
            Uri.Builder form = new Uri.Builder();
            // Every field is sent, empty ones as empty values, so the body always has ten
            // parameters.
            for (String field : FIELDS)
                form.appendQueryParameter(field.toLowerCase(), get(field));
            // getEncodedQuery yields the URL-encoded "name=...&company=..." text, which matches
            // the form content type set below.
            byte[] body = form.build().getEncodedQuery().getBytes("UTF-8");
            String auth = Crm.getCrmUserName(context) + ":" + Crm.getCrmPassword(context);
            HttpURLConnection con = (HttpURLConnection) new URL(Crm.getCrmUrl(context)).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // NO_WRAP keeps the encoded credentials on one line. A line break inside a header
            // value would corrupt the request.
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            // Reading the response code sends the request. Only 200 counts as success, so even
            // another 2xx code returns false.
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "sendToCrm; code " + code);
                return false;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                // Only the first line of the reply is read, and it is used only for the log.
                Log.d(LOG_TAG, "sendToCrm; contact id " + in.readLine());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendToCrm E: " + e.getMessage());
            return false;
        }
    }
}
