package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics v4 hit builders: each builds the map of its hit's fields. */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public EventBuilder setCategory(String category) { map.put("&ec", category); return this; }
        public EventBuilder setAction(String action) { map.put("&ea", action); return this; }
        public EventBuilder setLabel(String label) { map.put("&el", label); return this; }
        public EventBuilder setValue(long value) { map.put("&ev", Long.toString(value)); return this; }
        public Map<String, String> build() { map.put("&t", "event"); return map; }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> map = new HashMap<String, String>();
        private int products = 0;

        public ScreenViewBuilder addProduct(Product product) {
            map.putAll(product.build("&pr" + (++products)));
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            map.putAll(action.build());
            return this;
        }

        public Map<String, String> build() { map.put("&t", "screenview"); return map; }
    }
}
